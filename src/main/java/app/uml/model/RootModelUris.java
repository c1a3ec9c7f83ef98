package app.uml.model;

import org.eclipse.emf.common.util.URI;

/**
 * Utilities for the URIs of root models.
 */
public class RootModelUris {

	/**
	 * Queries whether a URI names a top-level object of its resource by position: <code>/</code>
	 * for a resource's only root, <code>/N</code> for one of several.
	 * 
	 * @param uri
	 *            a URI, as of a proxy
	 * @return whether its fragment names a root object by position
	 */
	public static boolean isRootModelUri(URI uri) {
		String fragment = uri.fragment();
		// The digits are optional: "#/" and "#/1" match, while "#//@packagedElement.0", "#_x1" and
		// no fragment do not.
		return (fragment != null) && fragment.matches("/\\d*");
	}
}
