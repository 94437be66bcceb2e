package eu.privovia.filetransfer;

import eu.privovia.export.main.PrivoviaClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

/**
 * Runs the queued file transfers in order on one background thread, each over SSL to the
 * connected storage's host. The command, the schema and the checksum go first; an upload then
 * sends the size and the bytes and reads whether the server kept them, a download reads the size
 * (-1: unknown file) and the bytes.
 */
public class FileTransferClient {

	/** The storage host's file-transfer port. */
	public static final int PORT = 33334;

	private static FileTransferClient instance = new FileTransferClient();

	private final ExecutorService worker = Executors.newSingleThreadExecutor(job -> {
		Thread thread = new Thread(job, "file-transfer");
		thread.setDaemon(true);
		return thread;
	});

	private FileTransferClient() {

	}

	public static synchronized FileTransferClient getInstance() {
		return instance;
	}

	public void addJob(FileTransferJob job) {
		worker.execute(() -> job.listener.onFinished(transfer(job)));
	}

	private boolean transfer(FileTransferJob job) {
		File file = new File(job.path);
		try (Socket socket = SSLSocketFactory.getDefault().createSocket(PrivoviaClient.getIpServer(), PORT)) {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out.writeUTF(job.commandType.name());
			out.writeUTF(job.schema);
			out.writeUTF(job.checksum);
			if (job.commandType == FileTransferJob.CommandType.UPLOAD_TO_SERVER) {
				out.writeLong(file.length());
				try (InputStream data = new FileInputStream(file)) {
					copy(data, out, file.length(), job.listener);
				}
				return in.readBoolean();
			}
			out.flush();
			long size = in.readLong();
			if (size < 0)
				return false;
			try (OutputStream data = new FileOutputStream(file)) {
				copy(in, data, size, job.listener);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void copy(InputStream from, OutputStream to, long size, FileTransferStatusListener listener)
			throws IOException {
		byte[] buffer = new byte[8192];
		for (long done = 0; done < size;) {
			int read = from.read(buffer, 0, (int) Math.min(buffer.length, size - done));
			if (read < 0)
				throw new EOFException();
			to.write(buffer, 0, read);
			listener.onProgress(done += read, size);
		}
		to.flush();
	}
}
