package eu.privovia.export.dao;

import java.util.List;
import java.util.Map;

/**
 * Class to filter nodes.
 * 
 */
public class NodeFilter {

	/**
	 * Both maps are null until set, and the filter reaches the server as-is through
	 * getChildrenNodes.
	 */
	Map<String, List<String>> includeTags = null;// tag category, tag value
	Map<String, List<String>> excludeTags = null;// tag category, tag value

	public Map<String, List<String>> getIncludeTags() {
		return includeTags;
	}

	public void setIncludeTags(Map<String, List<String>> includeTags) {
		this.includeTags = includeTags;
	}

	public Map<String, List<String>> getExcludeTags() {
		return excludeTags;
	}

	public void setExcludeTags(Map<String, List<String>> excludeTags) {
		this.excludeTags = excludeTags;
	}
}
