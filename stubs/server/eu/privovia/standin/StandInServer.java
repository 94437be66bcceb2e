/*
 * Stand-in for the central server and its storage workers, which can't be had here. Accounts and
 * storages come from a plain-text file; nodes, file records and uploads are kept in memory. One
 * object answers as login_server, as channelManager and as every user's channel.
 */
package eu.privovia.standin;

import com.google.code.gsonrmi.annotations.RMI;
import com.google.code.gsonrmi.transport.Transport;

import eu.privovia.export.dao.Login_Token;
import eu.privovia.export.dao.NodeFilter;
import eu.privovia.export.dao.PrivoviaFile;
import eu.privovia.export.dao.PrivoviaNode;
import eu.privovia.export.dao.SchemaBean;
import eu.privovia.export.dao.Users;
import eu.privovia.export.utils.Enums;
import eu.privovia.export.utils.Utils;
import eu.privovia.filetransfer.FileTransferClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	private record Storage(SchemaBean bean, List<String> writers, Map<Long, PrivoviaNode> nodes,
			List<PrivoviaFile> files) {
	}

	private final String host;
	private final Map<String, Users> users = new HashMap<>();
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, Storage> storages = new HashMap<>(); // by escaped long name
	private final Map<String, Users> tokens = new ConcurrentHashMap<>();
	private final Map<String, byte[]> uploads = new ConcurrentHashMap<>(); // by schema/checksum
	private final AtomicLong ids = new AtomicLong();

	/** Usage: accounts-file [port, default 33333] [host, default 127.0.0.1] */
	public static void main(String[] args) throws Exception {
		int port = start(args[0], args.length > 2 ? args[2] : "127.0.0.1",
				args.length > 1 ? Integer.parseInt(args[1]) : 33333);
		System.out.println("Stand-in server on port " + port + ", file transfers on " + FileTransferClient.PORT);
		Thread.sleep(Long.MAX_VALUE);
	}

	/** Starts the server on host and port (0: a free one) and returns the port. */
	public static int start(String accountsFile, String host, int port) throws IOException, GeneralSecurityException {
		StandInServer server = new StandInServer(host);
		Transport transport = new Transport();
		port = transport.listen(host, port);
		transport.register("login_server", server);
		transport.register("channelManager", server);
		for (String line : Files.readAllLines(Path.of(accountsFile))) {
			String[] f = line.split("\\|");
			if (f[0].equals("user")) {
				Users user = new Users();
				user.setLogin_name(f[1]);
				user.setId(Long.valueOf(f[3]));
				server.users.put(f[1], user);
				server.passwords.put(f[1], f[2]);
			} else if (f[0].equals("storage")) {
				SchemaBean bean = new SchemaBean();
				bean.setLongName(f[1]);
				bean.setOwner_email(f[2]);
				bean.setIp(host);
				bean.setPort(port);
				Storage storage = new Storage(bean, List.of(f[3].split(",")), new ConcurrentHashMap<>(),
						new CopyOnWriteArrayList<>());
				storage.nodes.put(0L, new PrivoviaNode()); // the root, parent of the top nodes
				server.storages.put(Utils.escapeForSchema(f[1]), storage);
			}
		}
		// Its own SSL context, so that the client's keystore settings in the same JVM still apply.
		char[] password = "<keystore-password>".toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File("mySrvKeystore"), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		ServerSocket files = ssl.getServerSocketFactory().createServerSocket(FileTransferClient.PORT, 50,
				InetAddress.getByName(host));
		Thread thread = new Thread(() -> {
			while (true)
				try (Socket socket = files.accept()) {
					server.transfer(socket);
				} catch (IOException e) {
					e.printStackTrace();
				}
		});
		thread.setDaemon(true);
		thread.start();
		return port;
	}

	private StandInServer(String host) {
		this.host = host;
	}

	private void transfer(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		boolean upload = in.readUTF().equals("UPLOAD_TO_SERVER");
		String schema = in.readUTF(), checksum = in.readUTF(), key = schema + "/" + checksum;
		if (upload) {
			byte[] data = in.readNBytes((int) in.readLong());
			boolean intact = checksum.equals(sha1(data));
			if (intact)
				uploads.put(key, data);
			out.writeBoolean(intact);
		} else {
			byte[] data = uploads.get(key);
			out.writeLong(data == null ? -1 : data.length);
			if (data != null)
				out.write(data);
		}
		out.flush();
	}

	private static String sha1(byte[] data) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ***************************** login_server *****************************

	@RMI
	public Login_Token getLoginByNamePass(String login, String password) {
		if (!password.equals(passwords.get(login)))
			return null;
		Login_Token token = new Login_Token();
		token.setToken(UUID.randomUUID().toString());
		tokens.put(token.getToken(), users.get(login));
		return token;
	}

	@RMI
	public List<SchemaBean> getAllSchemaForUser(Login_Token token) {
		String login = tokens.get(token.getToken()).getLogin_name();
		return storages.values().stream().filter(s -> s.writers.contains(login)).map(Storage::bean).toList();
	}

	// ***************************** channelManager *****************************

	@RMI
	public Users getUserByLoginToken(Login_Token token, String schema) {
		Users user = tokens.get(token.getToken());
		return user != null && storage(schema, user.getId()) != null ? user : null;
	}

	@RMI
	public Integer openChannel(Users user, String schema) throws IOException {
		Transport channel = new Transport();
		int port = channel.listen(host, 0);
		channel.register(Utils.buildChannelName(user.getLogin_name(), port, "server_"), this);
		return port;
	}

	// ***************************** a user's channel *****************************

	@RMI
	public Boolean keepAlive(String clientName, Long userId) {
		return users.values().stream().anyMatch(user -> user.getId().equals(userId));
	}

	@RMI
	public synchronized Long exportPrivoviaNode(Long id_parent, String title, Long userId, String schema) {
		Storage storage = storage(schema, userId);
		if (storage == null || !storage.nodes.containsKey(id_parent))
			return null;
		for (PrivoviaNode node : storage.nodes.values())
			if (id_parent.equals(node.getId_parent()) && title.equals(node.getTitle()))
				return node.getId();
		PrivoviaNode node = new PrivoviaNode();
		node.setId(ids.incrementAndGet());
		node.setId_parent(id_parent);
		node.setTitle(title);
		storage.nodes.put(node.getId(), node);
		return node.getId();
	}

	@RMI
	public Boolean exportPrivoviaDescription(Long id_node, String description, Long userId, String schema) {
		PrivoviaNode node = node(id_node, userId, schema);
		if (node != null)
			node.setDescription(description);
		return node != null;
	}

	@RMI
	public synchronized Boolean exportPrivoviaTags(Long id_node, Map<String, List<String>> tags, boolean replaceOld,
			Long userId, String schema) {
		PrivoviaNode node = node(id_node, userId, schema);
		if (node != null)
			node.setTags(merge(replaceOld ? null : node.getTags(), tags));
		return node != null;
	}

	@RMI
	public synchronized Boolean exportPrivoviaMicrosheets(Long id_node, Map<String, List<Map<String, String>>> data,
			boolean replaceOld, Long userId, String schema) {
		PrivoviaNode node = node(id_node, userId, schema);
		if (node != null)
			node.setMicrosheet(merge(replaceOld ? null : node.getMicrosheet(), data));
		return node != null;
	}

	@RMI
	public Boolean exportPrivoviaFile(Long id_node, String filename, String checksum, Long size,
			Enums.FileUsage usage, Long userId, String schema) {
		Storage storage = storage(schema, userId);
		if (storage == null || !storage.nodes.containsKey(id_node))
			return false;
		PrivoviaFile file = new PrivoviaFile();
		file.setId(ids.incrementAndGet());
		file.setId_node(id_node);
		file.setFilename(filename);
		file.setChecksum(checksum);
		file.setSize(size);
		file.setUsage(usage);
		storage.files.add(file);
		return true;
	}

	@RMI
	public List<PrivoviaNode> getChildrenNodesAPI(Long id_parent, NodeFilter filter, Long userId, String schema) {
		Storage storage = storage(schema, userId);
		if (storage == null)
			return null;
		return storage.nodes.values().stream().filter(node -> id_parent.equals(node.getId_parent()))
				.filter(node -> filter == null
						|| matches(node.getTags(), filter.getIncludeTags(), true)
								&& matches(node.getTags(), filter.getExcludeTags(), false))
				.toList();
	}

	@RMI
	public List<PrivoviaFile> getPrivoviaFilesAPI(Long id_node, Long userId, String schema) {
		Storage storage = storage(schema, userId);
		if (storage == null)
			return null;
		return storage.files.stream().filter(file -> id_node.equals(file.getId_node())).toList();
	}

	/** The storage named schema, if the user may write to it. */
	private Storage storage(String schema, Long userId) {
		Storage storage = storages.get(schema);
		return storage != null && users.values().stream().anyMatch(
				user -> user.getId().equals(userId) && storage.writers.contains(user.getLogin_name())) ? storage : null;
	}

	private PrivoviaNode node(Long id, Long userId, String schema) {
		Storage storage = storage(schema, userId);
		return storage == null ? null : storage.nodes.get(id);
	}

	/** Include: a tag of each category must be on the node; exclude: none of the tags may be. */
	private static boolean matches(Map<String, List<String>> tags, Map<String, List<String>> filter,
			boolean include) {
		if (filter == null)
			return true;
		for (Map.Entry<String, List<String>> entry : filter.entrySet())
			if (Collections.disjoint(tags == null ? List.of() : tags.getOrDefault(entry.getKey(), List.of()),
					entry.getValue()) == include)
				return false;
		return true;
	}

	private static <T> Map<String, List<T>> merge(Map<String, List<T>> old, Map<String, List<T>> added) {
		Map<String, List<T>> merged = new HashMap<>();
		if (old != null)
			old.forEach((key, values) -> merged.put(key, new ArrayList<>(values)));
		added.forEach((key, values) -> merged.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values));
		return merged;
	}
}
