/*
 * Client side of a JSON remote-call link, first to a login server and then to a storage worker. A
 * single instance holds the route (url, serverName, clientName), and static fields hold the
 * session state (token, schema name and ip, user). Calls must come in this order:
 * getFirstInstance, then login for a token and schema list, then connectServer, which moves the
 * route to the worker's main port, fetches the user, opens a per-user channel and moves the route
 * again. Every remote call goes through doServerJob, which blocks until an @RMI callback stores
 * the value and wakes it.
 */
package eu.privovia.export.main;

import com.google.code.gsonrmi.RpcError;
import com.google.code.gsonrmi.annotations.RMI;
import com.google.code.gsonrmi.annotations.Session;
import com.google.code.gsonrmi.transport.Route;
import com.google.code.gsonrmi.transport.rmi.Call;

import eu.privovia.export.dao.Login_Token;
import eu.privovia.export.dao.PrivoviaFile;
import eu.privovia.export.dao.PrivoviaNode;
import eu.privovia.export.dao.NodeFilter;
import eu.privovia.export.dao.SchemaBean;
import eu.privovia.export.dao.Users;
import eu.privovia.export.utils.Enums;
import eu.privovia.export.utils.Utils;
import eu.privovia.filetransfer.FileTransferClient;
import eu.privovia.filetransfer.FileTransferJob;
import eu.privovia.filetransfer.FileTransferStatusListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ExportGsonClient extends GSONEntity {
	/**
	 * The instance and these statics are shared by all callers, and getFirstInstance overwrites
	 * the instance each time it is called.
	 */
	private static ExportGsonClient instance;
	private static Login_Token token;
	private static String schemaLongName;
	private static String schemaIP;
	private static Users user = null;

	private ExportGsonClient(String url, String serverName, String clientName, Integer listeningPort)
			throws InvocationTargetException, URISyntaxException {
		super(url, serverName, clientName, listeningPort);
	}

	/**
	 * Sets the SSL keystore and truststore as JVM-wide system properties before building, so they
	 * apply to later SSL connections in the whole process. If construction throws, the exception
	 * is printed and the previous instance, possibly null, is returned.
	 */
	protected static ExportGsonClient getFirstInstance(String url, String serverName, String clientName,
			Integer listeningPort) {
		try {
			System.out.println("Starting connection to worker on ip: " + url);
			System.setProperty("javax.net.ssl.keyStore", "mySrvKeystore");
			System.setProperty("javax.net.ssl.keyStorePassword", "<keystore-password>");

			System.setProperty("javax.net.ssl.trustStore", "mySrvKeystore");
			System.setProperty("javax.net.ssl.trustStorePassword", "<keystore-password>");

			instance = new ExportGsonClient(url, serverName, clientName, listeningPort);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return instance;
	}

	protected void connectToWorkerMainPort(SchemaBean schema) throws URISyntaxException {
		// schemaLongName is escaped once here and sent as the last argument of most later server
		// calls.
		schemaLongName = Utils.escapeForSchema(schema.getLongName());
		schemaIP = schema.getIp();

		/* MAIN CHANNEL */

		serverName = "rmi:channelManager"; // Name of the worker
		clientName = "rmi:TestClient"; // Name of the client
		url = "tcp://" + schema.getIp() + ":" + schema.getPort(); // Use
																	// worker
																	// ip
		rebuildGSON("TestClient");
	}

	/**
	 * Reads the static user, so it only works after getUserFromWorker returned one. Channel names
	 * come from the login name and opened port with "server_" and "client_" prefixes, and the url
	 * switches from the schema's port to the port the worker returned.
	 */
	private void connectToWorkerUserPort(SchemaBean schemaBean, Integer port) throws URISyntaxException {
		String user = ExportGsonClient.user.getLogin_name();
		serverName = "rmi:" + Utils.buildChannelName(user, port, "server_"); // Name of
																					// the
																					// worker
		String clientChannelName = Utils.buildChannelName(user, port, "client_");
		clientName = "rmi:" + clientChannelName; // Name of the client
		url = "tcp://" + schemaBean.getIp() + ":" + port; // Use worker ip
		rebuildGSON(clientChannelName);
	}

	protected static synchronized ExportGsonClient getInstance() {
		return instance;
	}

	protected String getSchemaLongName() {
		return schemaLongName;
	}

	protected String getSchemaIP() {
		return schemaIP;
	}

	/**
	 * A null token means failed authentication or a timeout, in which case the schema list is not
	 * requested.
	 */
	protected List<SchemaBean> login(String user, String password) {
		token = getLoginToken(user, password);
		if (token == null)
			return null;
		return ExportGsonClient.getInstance().getSchemaForUser();
	}

	/**
	 * getUserFromWorker relies on the route and schemaLongName set just before, and openChannel
	 * relies on the user. If either returns null the result is false and the route stays on the
	 * main port; a null user also makes keepAlive report false.
	 */
	protected boolean connectServer(SchemaBean schema) throws URISyntaxException {
		connectToWorkerMainPort(schema);
		user = getUserFromWorker();
		if (user != null) {
			Integer port = openChannel(user, schemaLongName);
			if (port != null) {
				connectToWorkerUserPort(schema, port);
				return true;
			}
		}
		return false;
	}

	/**
	 * Throws for a missing path or a directory. The name, checksum and size are first registered
	 * on the server for the node; only a TRUE reply queues the upload job, so a refusal or timeout
	 * returns false with nothing sent. True means the job was queued, not that the transfer
	 * finished.
	 */
	protected boolean exportFileForNode(File file, Long key, FileTransferStatusListener listener)
			throws FileNotFoundException {
		if (!file.exists() || !file.isFile())
			throw new FileNotFoundException();
		String checksum = Utils.getSha1Checksum(file);
		Long size = file.length();

		System.out.println("Checksum: " + checksum);
		Boolean isExported = savePrivoviaFile(key, file.getName(), checksum, size, Enums.FileUsage.Attach);

		if (Boolean.TRUE.equals(isExported)) {
			FileTransferClient.getInstance().addJob(new FileTransferJob(FileTransferJob.CommandType.UPLOAD_TO_SERVER,
					file.getPath(), schemaLongName, listener, checksum));
			return true;
		}
		return false;
	}

	/**
	 * Only rejects a null or empty checksum. The download is queued with the listener and this
	 * method returns before the transfer runs.
	 */
	protected void downloadFile(PrivoviaFile file, File destinationFile, FileTransferStatusListener listener)
			throws Exception {
		String checksum = file.getChecksum();
		if (checksum == null || checksum.equals(""))
			throw new Exception("Invalid checksum for PrivoviaFile.");

		FileTransferClient.getInstance()
				.addJob(new FileTransferJob(FileTransferJob.CommandType.DOWNLOAD_FROM_SERVER,
						destinationFile.getAbsolutePath(), schemaLongName, listener, checksum));
	}

	/*
	 * ********************************* API
	 *******************************************
	 */

	private Login_Token getLoginToken(String username, String password) {
		// Each API method names the server method and the callback to run; the callback name must
		// match one of the @RMI methods below whose parameter type fits the result.
		return (Login_Token) doServerJob("getLoginByNamePass", "returnLoginToken", username, password);
	}

	@SuppressWarnings("unchecked")
	protected List<SchemaBean> getSchemaForUser() {
		return (List<SchemaBean>) doServerJob("getAllSchemaForUser", "returnSchemaList", token);
	}

	protected Users getUserFromWorker() {
		return (Users) doServerJob("getUserByLoginToken", "returnUser", token, schemaLongName);
	}

	private Integer openChannel(Users user, String schema) {
		return (Integer) doServerJob("openChannel", "returnInteger", user, schema);
	}

	protected Boolean keepAlive() {
		// After connectServer, clientName is the per-user channel name. user is null before
		// connectServer and after one that got no user: keepAlive then reports false, and the
		// save/get calls below need a successful connectServer.
		if (user == null)
			return false;
		return (Boolean) doServerJob("keepAlive", "returnBoolean", clientName, user.getId());
	}

	protected Long savePrivoviaNode(Long id_parent, String node_title) {
		return (Long) doServerJob("exportPrivoviaNode", "returnLong", id_parent, node_title, user.getId(),
				schemaLongName);
	}

	protected Boolean savePrivoviaDescription(Long id_parent, String description) {
		return (Boolean) doServerJob("exportPrivoviaDescription", "returnBoolean", id_parent, description, user.getId(),
				schemaLongName);
	}

	protected Boolean savePrivoviaTags(Long id_node, Map<String, List<String>> tags, boolean replaceOld) {
		return (Boolean) doServerJob("exportPrivoviaTags", "returnBoolean", id_node, tags, replaceOld, user.getId(),
				schemaLongName);
	}

	protected Boolean savePrivoviaMicrosheet(Long node_id, Map<String, List<Map<String, String>>> data,
			boolean replaceOld) {
		return (Boolean) doServerJob("exportPrivoviaMicrosheets", "returnBoolean", node_id, data, replaceOld,
				user.getId(), schemaLongName);
	}

	protected Boolean savePrivoviaFile(Long node_id, String filename, String checksum, Long size,
			Enums.FileUsage usage) {
		return (Boolean) doServerJob("exportPrivoviaFile", "returnBoolean", node_id, filename, checksum, size, usage,
				user.getId(), schemaLongName);
	}

	/*
	 * ********************************* END API
	 * *******************************************
	 */

	/*
	 * ********************** API for download ****************************
	 */

	@SuppressWarnings("unchecked")
	protected List<PrivoviaNode> getChildrenNodes(Long node_id, NodeFilter filter) {
		return (List<PrivoviaNode>) doServerJob("getChildrenNodesAPI", "returnPrivoviaNodeList", node_id, filter,
				user.getId(), schemaLongName);
	}

	/*
	 * @param node_id Id of PrivoviaNode
	 * 
	 * @return PrivoviaFile List
	 */
	@SuppressWarnings("unchecked")
	protected List<PrivoviaFile> getPrivoviaFiles(Long node_id) {
		return (List<PrivoviaFile>) doServerJob("getPrivoviaFilesAPI", "returnPrivoviaFileList", node_id, user.getId(),
				schemaLongName);
	}

	/**
	 * Callbacks ignore rpcError and hand the value to processResult, which wakes the thread
	 * waiting in doServerJob.
	 */
	@RMI
	public void returnLoginToken(Login_Token value, @Session GSONSession session, RpcError rpcError) {
		processResult(value, session);
	}

	@RMI
	public void returnSchemaList(List<SchemaBean> value, @Session GSONSession session, RpcError rpcError) {
		processResult(value, session);
	}

	@RMI
	public void returnPrivoviaNodeList(List<PrivoviaNode> value, @Session GSONSession session, RpcError rpcError) {
		processResult(value, session);
	}

	@RMI
	public void returnPrivoviaFileList(List<PrivoviaFile> value, @Session GSONSession session, RpcError rpcError) {
		processResult(value, session);
	}

	// ******************** PRIMITIVE RETURN*****************************

	@RMI
	public void returnBoolean(Boolean value, @Session GSONSession session, RpcError rpcError) {
		processResult(value, session);
	}

	@RMI
	public void returnUser(Users value, @Session GSONSession session, RpcError rpcError) {
		processResult(value, session);
	}

	@RMI
	public void returnInteger(Integer value, @Session GSONSession session, RpcError rpcError) {
		processResult(value, session);
	}

	@RMI
	public void returnLong(Long value, @Session GSONSession session, RpcError rpcError) {
		processResult(value, session);
	}

	/**
	 * private function used by other returns
	 * 
	 * @param value
	 * @param session
	 */
	private void processResult(Object value, GSONSession session) {
		// A null value leaves the session result unset, so doServerJob returns null for it.
		if (value != null)
			session.setResult(value);
		// notify must hold the session's monitor; without the synchronized block it throws
		// IllegalMonitorStateException and the caller would sleep until its timeout.
		synchronized (session) {
			session.notify();
		}
	}

	/**
	 * private function used to separate the logic of the job and wait on a
	 * synchronized session for the callback
	 * 
	 * @param methodOnServer
	 * @param callbackMethod
	 * @param params
	 */
	private Object doServerJob(String methodOnServer, String callbackMethod, Object... params) {
		Object result = null;
		try {
			GSONSession privoviaSession = new GSONSession();
			// The route holds the transport url, then the server channel with a random UUID
			// fragment, so each call has its own target.
			Route to = new Route(new URI[] { new URI(url), new URI(serverName + "#" + UUID.randomUUID()) });
			URI from = new URI(clientName);
			// The callback is addressed to clientName, so it reaches this client on the channel
			// currently in use.
			Call c = new Call(to, methodOnServer, params).callback(from, callbackMethod).session(privoviaSession);
			// Sending while holding the monitor keeps the callback's notify from running before
			// wait releases it; otherwise the wake-up could be lost and the call would stall for
			// the full timeout.
			synchronized (privoviaSession) {
				c.send(transport);
				// The timeout is 120000 ms, two minutes. If it expires the result is still null,
				// so a timeout looks the same to callers as an empty reply.
				privoviaSession.wait(120000); // Timeout
			}
			// No result plus a recorded error gives null.
			if (privoviaSession.getResult() == null && privoviaSession.getRpcError() != null) {
				return null;
			}
			result = privoviaSession.getResult();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
