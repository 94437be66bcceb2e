package eu.privovia.export.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import eu.privovia.export.dao.NodeFilter;
import eu.privovia.export.dao.PrivoviaFile;
import eu.privovia.export.dao.PrivoviaNode;
import eu.privovia.export.dao.SchemaBean;
import eu.privovia.standin.StandInServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Every job through PrivoviaClient, against the stand-in server started in this JVM. */
public class PrivoviaClientTest {
	/**
	 * The login test shows user2 may write only to Main Storage. The other tests show user1 may
	 * write to Shared Archive, to its own storage and to the one user2 owns.
	 */
	private static final String USER = "user1@mail.example", PASSWORD = "secret1";
	private static String address;
	private final PrivoviaClient client = PrivoviaClient.getInstance();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startStandInServer() throws Exception {
		address = "tcp://127.0.0.1:" + StandInServer.start("stubs/accounts.txt", "127.0.0.1", 0);
	}

	@Test
	public void loginListsTheStoragesTheUserMayWriteTo() {
		assertNull(client.login(address.replace("tcp://", ""), USER, PASSWORD));
		assertNull(client.login(address, USER, "wrong"));
		List<SchemaBean> storages = client.login(address, "user2@mail.example", "secret2");
		assertEquals(List.of("Main Storage"), storages.stream().map(SchemaBean::getLongName).toList());
	}

	@Test
	public void connectsToTheChosenStorage() throws Exception {
		SchemaBean archive = client.login(address, USER, PASSWORD).stream()
				.filter(storage -> storage.getLongName().equals("Shared Archive")).findFirst().get();
		// The Shared Archive bean came from user1's login, but connecting with it while logged in
		// as user2 fails and leaves the client disconnected.
		client.login(address, "user2@mail.example", "secret2");
		assertFalse(client.connect(archive));
		assertFalse(client.connected());
		client.login(address, USER, PASSWORD);
		assertTrue(client.connect(archive));
		assertTrue(client.connected());
		// After a successful connect, getIpServer gives the chosen storage's host.
		assertEquals("127.0.0.1", PrivoviaClient.getIpServer());
		ExportGsonClient.getInstance().transport.close(); // the connection is lost
		// connected() reports false once the transport under the connection is closed.
		assertFalse(client.connected());
	}

	@Test
	public void loginAndConnectChoosesTheStorageByItsOwner() throws Exception {
		// Fails when the user may write to no storage with that owner, and succeeds for the
		// storage user2 owns.
		assertFalse(client.loginAndConnect(address, USER, PASSWORD, "nobody@mail.example"));
		assertTrue(client.loginAndConnect(address, USER, PASSWORD, "user2@mail.example"));
		assertTrue(client.connected());
	}

	@Test
	public void savesAreSeenAgainAmongTheChildren() throws Exception {
		Long parent = connectAndSaveNode("saves");
		Long node = client.savePrivoviaNode(parent, "node");
		// Saving the same title under the same parent again returns the existing node's id, not a
		// new one.
		assertEquals(node, client.savePrivoviaNode(parent, "node"));
		// An unknown parent gives null, and describing an unknown node gives false.
		assertNull(client.savePrivoviaNode(-1L, "node"));
		assertFalse(client.savePrivoviaDescription(-1L, "none"));
		assertTrue(client.savePrivoviaDescription(node, "described"));
		assertTrue(client.savePrivoviaTags(node, Map.of("color", List.of("red")), true));
		// replaceOld false adds dark to the color list already holding red.
		assertTrue(client.savePrivoviaTags(node, Map.of("color", List.of("dark")), false));
		assertTrue(client.savePrivoviaMicrosheet(node, Map.of("rows", List.of(Map.of("a", "1"))), true));
		// replaceOld true drops the earlier rows, so only the a=2 map remains.
		assertTrue(client.savePrivoviaMicrosheet(node, Map.of("rows", List.of(Map.of("a", "2"))), true));

		List<PrivoviaNode> children = client.getChildrenNodes(parent, null);
		// Only one child is listed, because the second save returned the same node.
		assertEquals(1, children.size());
		assertEquals("node", children.get(0).getTitle());
		assertEquals("described", children.get(0).getDescription());
		assertEquals(Map.of("color", List.of("red", "dark")), children.get(0).getTags());
		assertEquals(Map.of("rows", List.of(Map.of("a", "2"))), children.get(0).getMicrosheet());
	}

	@Test
	public void childrenAreFilteredByIncludedAndExcludedTags() throws Exception {
		Long parent = connectAndSaveNode("filters");
		client.savePrivoviaTags(client.savePrivoviaNode(parent, "red small"),
				Map.of("color", List.of("red"), "size", List.of("small")), true);
		client.savePrivoviaTags(client.savePrivoviaNode(parent, "red big"),
				Map.of("color", List.of("red"), "size", List.of("big")), true);
		client.savePrivoviaNode(parent, "untagged");
		NodeFilter filter = new NodeFilter();
		filter.setIncludeTags(Map.of("color", List.of("green", "red")));
		// The include filter needs one of the listed colors, so both red nodes match and the
		// untagged one does not.
		assertEquals(2, client.getChildrenNodes(parent, filter).size());
		// Excluding size big then removes red big, leaving red small.
		filter.setExcludeTags(Map.of("size", List.of("big")));
		assertEquals(List.of("red small"),
				client.getChildrenNodes(parent, filter).stream().map(PrivoviaNode::getTitle).toList());
	}

	@Test
	public void anUploadedFileIsListedAndDownloadsWithTheSameChecksum() throws Exception {
		Long node = connectAndSaveNode("files");
		File file = folder.newFile("notes.txt");
		Files.writeString(file.toPath(), "some notes");
		CompletableFuture<Boolean> upload = new CompletableFuture<>();
		assertTrue(client.savePrivoviaFile(node, file, upload::complete));
		// The call's own result and the listener's report are checked separately. The listener is
		// waited for up to 30 seconds.
		assertTrue(upload.get(30, TimeUnit.SECONDS));

		List<PrivoviaFile> files = client.getPrivoviaFiles(node);
		assertEquals(List.of("notes.txt"), files.stream().map(PrivoviaFile::getFilename).toList());
		File copy = new File(folder.getRoot(), "copy");
		CompletableFuture<Boolean> download = new CompletableFuture<>();
		client.downloadPrivoviaFile(files.get(0), copy, download::complete);
		assertTrue(download.get(30, TimeUnit.SECONDS));
		// The downloaded copy holds the same bytes that were uploaded.
		assertEquals("some notes", Files.readString(copy.toPath()));
		ExportGsonClient.getInstance().transport.close(); // the connection is lost
		// With the connection lost, saving a file returns false.
		assertFalse(client.savePrivoviaFile(node, file, upload::complete));
	}

	@Test
	public void fileJobsRefuseMissingFilesAndChecksums() {
		assertThrows(FileNotFoundException.class,
				() -> client.savePrivoviaFile(1L, new File(folder.getRoot(), "missing"), success -> {}));
		// A path that does not exist and a directory both give FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> client.savePrivoviaFile(1L, folder.getRoot(), success -> {}));
		PrivoviaFile file = new PrivoviaFile();
		file.setChecksum("");
		// Downloading with this record into the folder must throw, but only Exception is asserted,
		// so the exact type is not pinned.
		assertThrows(Exception.class, () -> client.downloadPrivoviaFile(file, folder.getRoot(), success -> {}));
	}

	/**
	 * Connects as user1 to the storage user1 owns and returns a new top node whose title keeps the
	 * test's data apart.
	 */
	private Long connectAndSaveNode(String title) throws Exception {
		assertTrue(client.loginAndConnect(address, USER, PASSWORD, USER));
		return client.savePrivoviaNode(0L, title);
	}
}
