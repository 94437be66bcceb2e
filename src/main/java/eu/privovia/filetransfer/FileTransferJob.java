package eu.privovia.filetransfer;

/**
 * One upload or download: the local path, the storage's schema and the checksum that names the
 * file on the server.
 */
public class FileTransferJob {

	public enum CommandType {
		UPLOAD_TO_SERVER, DOWNLOAD_FROM_SERVER
	}

	final CommandType commandType;
	final String path;
	final String schema;
	final FileTransferStatusListener listener;
	final String checksum;

	public FileTransferJob(CommandType commandType, String path, String schema, FileTransferStatusListener listener,
			String checksum) {
		this.commandType = commandType;
		this.path = path;
		this.schema = schema;
		this.listener = listener;
		this.checksum = checksum;
	}
}
