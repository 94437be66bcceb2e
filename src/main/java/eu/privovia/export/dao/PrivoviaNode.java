/*
 * A node's data: a parent id that places it in the tree, a title and a description, tags mapping
 * each category to its values, and a microsheet mapping each key to a list of string-to-string
 * maps.
 */
package eu.privovia.export.dao;

import java.util.List;
import java.util.Map;

/**
 * A node as the storage holds it.
 */
public class PrivoviaNode {

	Long id;
	Long id_parent;
	String title;
	String description;
	/**
	 * Values keep their order within a category. In the client test, saving with replaceOld true
	 * and then false appends the new values, so red and then dark gives [red, dark].
	 */
	Map<String, List<String>> tags;
	Map<String, List<Map<String, String>>> microsheet;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getId_parent() {
		return id_parent;
	}

	public void setId_parent(Long id_parent) {
		this.id_parent = id_parent;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Map<String, List<String>> getTags() {
		return tags;
	}

	public void setTags(Map<String, List<String>> tags) {
		this.tags = tags;
	}

	public Map<String, List<Map<String, String>>> getMicrosheet() {
		return microsheet;
	}

	public void setMicrosheet(Map<String, List<Map<String, String>>> microsheet) {
		this.microsheet = microsheet;
	}
}
