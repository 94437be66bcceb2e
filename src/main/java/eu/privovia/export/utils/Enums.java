package eu.privovia.export.utils;

public class Enums {

	/** What a file is to the node it is saved with. */
	public enum FileUsage {
		Attach
	}
}
