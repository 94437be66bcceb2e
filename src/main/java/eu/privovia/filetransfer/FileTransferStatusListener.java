package eu.privovia.filetransfer;

/**
 * Told of a file transfer's progress and of its end.
 */
public interface FileTransferStatusListener {

	/** Called when the transfer ends, with {@code true} if the whole file arrived. */
	void onFinished(boolean success);

	default void onProgress(long transferred, long total) {
	}
}
