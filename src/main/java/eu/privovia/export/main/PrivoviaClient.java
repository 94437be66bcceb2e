package eu.privovia.export.main;

import eu.privovia.export.dao.PrivoviaFile;
import eu.privovia.export.dao.PrivoviaNode;
import eu.privovia.export.dao.NodeFilter;
import eu.privovia.export.dao.SchemaBean;
import eu.privovia.filetransfer.FileTransferStatusListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

/**
 * This is the public facade over the single ExportGsonClient. login must run first because it
 * creates that client. The save and get methods also need a successful connect, because they send
 * the connected user's id.
 */
public class PrivoviaClient {

	private static PrivoviaClient instance = new PrivoviaClient();

	private PrivoviaClient() {

	}

	// Checks that the address uses the tcp:// scheme
	private boolean validateIp(String ip) {
		// The match can be anywhere in the string. A failing address makes login return null
		// without contacting the server.
		return (ip.contains("tcp://"));
	}

	public static synchronized PrivoviaClient getInstance() {
		return instance;
	}

	public static String getIpServer() {
		// Null until connect has stored a schema.
		return ExportGsonClient.getInstance().getSchemaIP();
	}

	// *********************************** Methods *******************************************

	/**
	 * Primary method called by external module to authenticate users and connect
	 * in case a user has more than one storage it should choose.
	 * 
	 * @param target_ip
	 *            The TCP address of central server
	 * @param username
	 *            The username of the user to authenticate
	 * @param password
	 *            The user password
	 * @param username_owner_storage
	 *            The e-mail of the owner of the storage to connect to
	 * @return {@code true}: Connection established {@code false}: No
	 *         connection
	 * @throws URISyntaxException
	 *             If URL of central server is not correct
	 */
	public Boolean loginAndConnect(String target_ip, String username, String password, String username_owner_storage)
			throws URISyntaxException {

		// Returns false when login fails, no storages come back, or none has a matching owner
		// e-mail. The first match wins and later ones are ignored.
		List<SchemaBean> schemas = login(target_ip, username, password);
		if (schemas != null) {
			for (SchemaBean schema : schemas) {
				String owner_email = schema.getOwner_email();
				if (owner_email.equals(username_owner_storage))
					return connect(schema);
			}
		}
		return false;

	}

	/**
	 * Log the user on the central server.
	 * 
	 * @param target_ip
	 *            TCP address of central server
	 * @param user
	 *            Username
	 * @param password
	 *            Password
	 * @return List of storages where the user has write access
	 *         <i>(can be one or more)</i>
	 */
	public List<SchemaBean> login(String target_ip, String user, String password) {
		if (!validateIp(target_ip))
			return null;
		// Every login builds a fresh shared client, with no listening port, replacing any earlier
		// connection.
		if (ExportGsonClient.getFirstInstance(target_ip, "login_server", "TestClient", null) == null)
			return null;
		return ExportGsonClient.getInstance().login(user, password);
	}

	/**
	 * Connect to selected storage. This is useful for users with more than one
	 * storage. In case of single storage available the user should use
	 * {@link #loginAndConnect()}.
	 * 
	 * @param schema
	 *            The storage selected. Should be one of the storages retrieved
	 *            with {@link #login()}
	 * @return {@code true}: Connection established {@code false}: No
	 *         connection
	 * @throws URISyntaxException
	 *             If URL of central server is not correct
	 */
	public Boolean connect(SchemaBean schema) throws URISyntaxException {
		// Moves the shared client from the login server to the schema's worker main port, then to
		// a per-user channel.
		return ExportGsonClient.getInstance().connectServer(schema);
	}

	/**
	 * Checks if there is a connection established to a central server.
	 * 
	 * @return {@code true}: Connected {@code false}: Disconnected
	 * */
	public boolean connected() {
		// This short-circuits: before connect the schema IP is null and no keepAlive call is made.
		return (ExportGsonClient.getInstance().getSchemaIP() != null && Boolean.TRUE.equals(ExportGsonClient.getInstance().keepAlive()));
	}

	// API
	/**
	 * Saves/inserts/updates PrivoviaNode.
	 * 
	 * @param id_parent
	 *            the id of the parent of the node to be created or edited.
	 *            
	 * @param node_title
	 *            the name of node to be created or edited.
	 *            
	 * @return new or updated node id
	 * */
	public Long savePrivoviaNode(Long id_parent, String node_title) {
		// Null when the server call times out or fails.
		return ExportGsonClient.getInstance().savePrivoviaNode(id_parent, node_title);
	}

	/**
	 * Saves/inserts/updates PrivoviaDescription.
	 * 
	 * @param id_node
	 *            the id of node that this description is linked to and should
	 *            already exist in the storage.
	 *            
	 * @param description
	 *            the description.
	 *            
	 * @return {@code true} if saving was successful else {@code false}
	 * */

	public Boolean savePrivoviaDescription(Long id_node, String description) {
		return ExportGsonClient.getInstance().savePrivoviaDescription(id_node, description);
	}

	/**
	 * Saves/inserts/updates PrivoviaTags.
	 * 
	 * @param id_node
	 *            the id of node that these tags are linked to and should
	 *            already exist in the storage.
	 *            
	 * @param tags
	 *            the tags as a category -> tag(s) map.
	 * @param replaceOld
	 *            flag to indicate if old tags should be deleted.
	 * @return {@code true} if saving was successful else {@code false}.
	 * */
	public Boolean savePrivoviaTags(Long id_node, Map<String, List<String>> tags, boolean replaceOld) {
		return ExportGsonClient.getInstance().savePrivoviaTags(id_node, tags, replaceOld);
	}

	/**
	 * Saves/inserts/updates PrivoviaMicrosheet.
	 * 
	 * @param node_id
	 *            the id of node that this microsheet is linked to and should
	 *            already exist in the storage.
	 *            
	 * @param data
	 *            microsheet data as a collection of fieldName -> [value] maps.
	 * @param replaceOld
	 *            flag to indicate if old data should be replaced.
	 *            
	 * @return {@code true} if saving was successful else {@code false}
	 * */
	public Boolean savePrivoviaMicrosheet(Long node_id, Map<String, List<Map<String, String>>> data,
			boolean replaceOld) {
		return ExportGsonClient.getInstance().savePrivoviaMicrosheet(node_id, data, replaceOld);
	}

	/**
	 * Saves a PrivoviaFile.
	 * 
	 * @param node_id
	 *            the id of node that this file is attached to and should
	 *            already exist in the storage.
	 *            
	 * @param file
	 *            the file that should be uploaded to the storage.
	 * @param listener
	 *            the file transfer status listener.
	 * @return {@code true} if saving was successful else {@code false}
	 * @throws FileNotFoundException
	 *             If the file does not exist or is not a regular file.
	 * */
	public Boolean savePrivoviaFile(Long node_id, File file, FileTransferStatusListener listener) throws FileNotFoundException {
		// True only means the server accepted the file record and the upload was queued.
		return ExportGsonClient.getInstance().exportFileForNode(file, node_id, listener);
	}
	
	// END API

	/**
	 * 
	 * @param file
	 *            PrivoviaFile to be downloaded.
	 * @param destinationFile
	 *            {@link File} object representing the destination file.
	 * @param listener
	 *            Download state listener.
	 * @throws Exception
	 *             If the PrivoviaFile has an invalid checksum.
	 */
	public void downloadPrivoviaFile(PrivoviaFile file, File destinationFile, FileTransferStatusListener listener)
			throws Exception {
		// This only queues the download. Progress goes to the listener, and a null or empty
		// checksum throws before queuing.
		ExportGsonClient.getInstance().downloadFile(file, destinationFile, listener);
	}

	/**
	 * Get all children associated with parent_id
	 * 
	 * @param parent_id
	 *            Id of parent PrivoviaNode
	 * 
	 * @param filter
	 *            the tags to be included in or excluded from the query.
	 * 
	 * @return A PrivoviaNode list
	 */

	public List<PrivoviaNode> getChildrenNodes(Long parent_id, NodeFilter filter) {
		// The filter, null or not, is passed through unchanged.
		return ExportGsonClient.getInstance().getChildrenNodes(parent_id, filter);
	}

	/**
	 * Get all PrivoviaFiles associated with Node Id
	 * 
	 * @param node_id
	 *            Id of PrivoviaNode
	 * 
	 * @return PrivoviaFile List
	 */
	public List<PrivoviaFile> getPrivoviaFiles(Long node_id) {
		return ExportGsonClient.getInstance().getPrivoviaFiles(node_id);
	}

	// TEST
	private static boolean login_example1() {
		boolean connected = false;
		try {
			List<SchemaBean> availableStorages = PrivoviaClient.getInstance().login("tcp://192.168.1.222:33333", "user1@mail.example",
					"<password>");
			// A null or empty storage list throws here, and the catch turns that into false.
			connected = PrivoviaClient.getInstance().connect(availableStorages.get(0));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return connected;
	}

	private static boolean login_example2() {
		try {
			// The owner e-mail may differ from the login name, selecting a storage owned by
			// another user.
			return PrivoviaClient.getInstance().loginAndConnect("tcp://192.168.1.222:33333", "user1@mail.example", "<password>",
					"user2@mail.example");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return false;
	}
}
