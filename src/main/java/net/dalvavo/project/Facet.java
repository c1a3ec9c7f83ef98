package net.dalvavo.project;

/**
 * A facet of a project, as handed in by its caller.
 */
public interface Facet {

	/**
	 * Goes into the profile's URI; a slash in it is escaped into a single segment.
	 */
	String getSymbolicName();
}
