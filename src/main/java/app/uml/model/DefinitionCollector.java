package app.uml.model;

import java.util.Collection;
import java.util.Map;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.uml2.uml.Profile;

/**
 * Collects the Ecore definitions of a profile, with the {@value #ORIGINAL_SOURCE} annotations that
 * link them to the UML elements they were made from.
 */
class DefinitionCollector extends ProfileEPackageConverter {

	/**
	 * Converts the profile with the given options; missing options are written into the map.
	 * 
	 * @param profile
	 *            the profile to convert
	 * @param options
	 *            the conversion options, may be null
	 * @return the converted packages
	 */
	Collection<EPackage> findDefinitions(Profile profile, Map<String, String> options) {
		// EPackageMergerTest converts one profile twice and gets two distinct package trees, which
		// it can then merge into each other.
		return convertIgnoringDiagnostics(profile, options);
	}
}
