/*
 * Checks Utils against fixed results: the hex SHA-1 of a temporary file holding abc, and the
 * escaping of a name whose capitals are lowered and whose space and hyphen become underscores.
 */
package eu.privovia.export.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void checksumIsTheHexSha1OfTheBytesAndSchemasAreEscaped() throws Exception {
		File file = File.createTempFile("abc", null);
		file.deleteOnExit();
		Files.writeString(file.toPath(), "abc");
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.getSha1Checksum(file));
		assertEquals("main_storage_2", Utils.escapeForSchema("Main Storage-2"));
	}
}
