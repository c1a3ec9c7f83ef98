package app.uml.model;

import com.google.common.net.UrlEscapers;

import net.dalvavo.project.Facet;
import net.dalvavo.project.Project;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.UMLFactory;

/**
 * Utilities for working with EasyProfile models.
 *
 */
public class EasyProfiles {

	private static final String PROFILE_FILE_NAME = "easy_profile.uml"; //$NON-NLS-1$
	/**
	 * The profile URI prefix: {@value #PROFILE_URI_PREFIX}.
	 */
	private static final String PROFILE_URI_PREFIX = "http://profiles.example/uml/EasyProfile/";

	/**
	 * The name of an EasyProfile.
	 */
	private static final String PROFILE_NAME = "EasyProfile"; //$NON-NLS-1$

	/**
	 * The profile file URI of the given project.
	 * 
	 * @param project
	 *            the given project
	 * @return The profile file URI of the given project
	 */
	public static URI profileFileUri(Project project) {
		return project.resolveFileUri(PROFILE_FILE_NAME);
	}

	/**
	 * The profile URI of the given facet: {@value #PROFILE_URI_PREFIX} followed by the facet's symbolic
	 * name, escaped as a URL path segment.
	 * <p>
	 * If the facet is <code>null</code>, a UUID is used instead.
	 * </p>
	 * 
	 * @param facet
	 *            The facet
	 * @return the profile URI
	 */
	public static String profileUriFor(Facet facet) {
		// The symbolic name is escaped as a single path segment, so a '/' in it cannot add another
		// level to the URI; with no facet a random UUID is used, so each such URI differs.
		return PROFILE_URI_PREFIX + UrlEscapers.urlPathSegmentEscaper().escape((facet != null) ? facet.getSymbolicName() : EcoreUtil.generateUUID());
	}

	/**
	 * Create a new profile with the EasyProfile name and the URI of the given facet.
	 * 
	 * @param facet
	 *            the facet, or <code>null</code>
	 * @return the new profile
	 */
	public static Profile createProfile(Facet facet) {
		Profile result = UMLFactory.eINSTANCE.createProfile();
		result.setName(PROFILE_NAME);
		result.setURI(profileUriFor(facet));
		return result;
	}

	/**
	 * Queries whether a given profile is an EasyProfile. EasyProfile is identified by following rules:
	 * <ul>
	 * <li>Has the name {@link #PROFILE_NAME}.</li>
	 * <li>Has a URI that starts with {@link #PROFILE_URI_PREFIX}.</li>
	 * </ul>
	 * 
	 * @param profile
	 *            the profile to test
	 * 
	 * @return whether it is an EasyProfile or not
	 * 
	 * @see #PROFILE_NAME
	 * @see #PROFILE_URI_PREFIX
	 */
	public static boolean isEasyProfile(Profile profile) {

		// Profile must have this exact name
		if (!PROFILE_NAME.equals(profile.getName())) {
			return false;
		}

		// ProfileのURIは指定したプレフィックスで始まる必要があります。
		if (!hasProfileUriPrefix(profile.getURI())) {
			return false;
		}

		return true;
	}

	/**
	 * Queries whether a given URI has {@link #PROFILE_URI_PREFIX the correct prefix}
	 * for an EasyProfile.
	 * 
	 * @param uri
	 *        a URI string
	 * @return whether it has the correct prefix
	 */
	public static boolean hasProfileUriPrefix(String uri) {
		// A null URI is treated as having no prefix rather than causing an error.
		return (uri != null) && uri.startsWith(PROFILE_URI_PREFIX);
	}

	/**
	 * Finds the EasyProfile applied to the given element, or <code>null</code> if none.
	 * 
	 * @param context
	 *        an element in a model that might have EasyProfile applications
	 * 
	 * @return the nearest package's EasyProfile application, or <code>null</code> if the
	 *         element is not contextualized by any EasyProfile application
	 */
	public static Profile findEasyProfile(Element context) {
		org.eclipse.uml2.uml.Package nearestPackage = context.getNearestPackage();
		if (nearestPackage != null) {
			// The first applied EasyProfile found on the nearest package is returned; any further
			// ones are ignored.
			for (Profile next : nearestPackage.getAllAppliedProfiles()) {
				if (isEasyProfile(next)) {
					return next;
				}
			}
		}

		return null;
	}
}
