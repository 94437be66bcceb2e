package eu.privovia.export.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class Utils {

	/**
	 * A storage's long name as the schema identifier sent to the server: lower case, and each
	 * character other than a letter or a digit as an underscore.
	 */
	public static String escapeForSchema(String longName) {
		return longName.toLowerCase().replaceAll("[^a-z0-9]", "_");
	}

	/** The name of a user's channel on a worker port, e.g. server_user1_mail_example_40000. */
	public static String buildChannelName(String login, Integer port, String prefix) {
		return prefix + escapeForSchema(login) + "_" + port;
	}

	/** The hex SHA-1 of the file's bytes. */
	public static String getSha1Checksum(File file) throws FileNotFoundException {
		try (DigestInputStream in = new DigestInputStream(new FileInputStream(file), MessageDigest.getInstance("SHA-1"))) {
			in.transferTo(OutputStream.nullOutputStream());
			return HexFormat.of().formatHex(in.getMessageDigest().digest());
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
