package net.dalvavo.project;

import org.eclipse.emf.common.util.URI;

/**
 * A project of the host, as handed in by its caller.
 */
public interface Project {

	/**
	 * Resolves a file name against this project.
	 */
	URI resolveFileUri(String fileName);
}
