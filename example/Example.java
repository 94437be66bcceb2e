/*
 * Logs in and connects to the storage owned by the given e-mail, then creates a node under parent
 * 0 and gives it a description, tags, a microsheet and an uploaded file. It then lists the
 * children of node 0 and the node's files, downloads the first file to a temporary file and prints
 * its SHA-1. Each result is printed as it arrives; lists go through Gson as JSON.
 */
import com.google.gson.Gson;

import eu.privovia.export.dao.PrivoviaFile;
import eu.privovia.export.main.PrivoviaClient;
import eu.privovia.export.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Runs the library's jobs against a server and prints what each returned. Arguments: the server's
 * tcp:// address, a login, its password, a storage owner's e-mail and a file to upload.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		PrivoviaClient client = PrivoviaClient.getInstance();
		Gson gson = new Gson();
		System.out.println("loginAndConnect: " + client.loginAndConnect(args[0], args[1], args[2], args[3]));
		System.out.println("connected: " + client.connected() + ", getIpServer: " + PrivoviaClient.getIpServer());
		Long node = client.savePrivoviaNode(0L, "Example node");
		System.out.println("savePrivoviaNode: " + node);
		System.out.println("savePrivoviaDescription: " + client.savePrivoviaDescription(node, "Saved by the example"));
		System.out.println("savePrivoviaTags: " + client.savePrivoviaTags(node, Map.of("color", List.of("red")), true));
		System.out.println("savePrivoviaMicrosheet: "
				+ client.savePrivoviaMicrosheet(node, Map.of("size", List.of(Map.of("width", "10"))), true));
		CompletableFuture<Boolean> upload = new CompletableFuture<>();
		// The method reference is the listener, so onFinished completes the future, and the get
		// below blocks until the upload reports whether it succeeded.
		System.out.println("savePrivoviaFile: " + client.savePrivoviaFile(node, new File(args[4]), upload::complete));
		System.out.println("upload succeeded: " + upload.get());
		System.out.println("getChildrenNodes: " + gson.toJson(client.getChildrenNodes(0L, null)));
		List<PrivoviaFile> files = client.getPrivoviaFiles(node);
		System.out.println("getPrivoviaFiles: " + gson.toJson(files));
		File copy = File.createTempFile("download", null);
		CompletableFuture<Boolean> download = new CompletableFuture<>();
		// The node's first listed file is downloaded into the temporary file. Once download.get()
		// returns, its SHA-1 is printed so it can be compared with the uploaded file's.
		client.downloadPrivoviaFile(files.get(0), copy, download::complete);
		System.out.println("downloadPrivoviaFile: " + download.get() + ", " + copy + " has SHA-1 "
				+ Utils.getSha1Checksum(copy));
	}
}
