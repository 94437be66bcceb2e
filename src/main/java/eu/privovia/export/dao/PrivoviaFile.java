/*
 * Carries one file's record between server and client. Id, size and usage have setters but no
 * getters, so they are read only through field-based serialization such as Gson's, as the
 * example's toJson does.
 */
package eu.privovia.export.dao;

import eu.privovia.export.utils.Enums;

/**
 * A file saved with a node; its checksum names its bytes on the file-transfer server.
 */
public class PrivoviaFile {

	Long id;
	Long id_node;
	String filename;
	String checksum;
	Long size;
	Enums.FileUsage usage;

	public void setId(Long id) {
		this.id = id;
	}

	public Long getId_node() {
		return id_node;
	}

	public void setId_node(Long id_node) {
		this.id_node = id_node;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public void setUsage(Enums.FileUsage usage) {
		this.usage = usage;
	}
}
