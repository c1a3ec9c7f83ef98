/*
 * Turns a UML profile into Ecore packages with the inherited UML-to-Ecore conversion, then tidies
 * and annotates the result. Both entry points fill in each option key the caller left out, one
 * with IGNORE and one with REPORT. The ignoring one then delegates to the reporting one, so its
 * IGNORE values are already in place and are kept. After the inherited convert runs, every object
 * inside the produced packages is visited: attribute default literals that fail to resolve are
 * cleared, and data types with no loadable instance class get String's. Last, the inherited
 * element-to-Ecore map is walked to record, on each generated element, the UML element it came
 * from.
 */
package app.uml.model;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreSwitch;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Converts a profile into Ecore packages.
 * <p>
 * After conversion, every generated Ecore model element gets an
 * {@value #ORIGINAL_SOURCE} annotation that references the UML element it was
 * created from.
 * </p>
 * <p>
 * Call the {@link #convertWithReport(Profile, Map, DiagnosticChain, Map)}
 * method to convert the profile with diagnostics reported.
 * </p>
 * 
 */
class ProfileEPackageConverter extends UMLUtil.Profile2EPackageConverter {
	/**
	 * Source of the annotation that addOriginalAnnotations puts on generated elements; its
	 * references hold the UML elements each one was created from.
	 */
	public static final String ORIGINAL_SOURCE = "original";

	/**
	 * Converts the specified profile, ignoring every option that is not set.
	 * 
	 * @param profile
	 *            the profile to convert.
	 * @param options
	 *            the conversion options, may be null.
	 */
	Collection<EPackage> convertIgnoringDiagnostics(Profile profile,
			Map<String, String> options) {
		// A null map is replaced by a fresh one, but a map the caller passes is filled in place,
		// so the caller sees the added defaults afterward.
		if (options == null) {
			options = new HashMap<String, String>();
		}

		// Each key is set only when absent, so a value the caller chose is kept; e.g. a map
		// holding COMMENTS=REPORT keeps it while the other missing keys become IGNORE.
		if (!options.containsKey("ECORE_TAGGED_VALUES")) {
			options
					.put("ECORE_TAGGED_VALUES", "IGNORE");
		}
		if (!options.containsKey("REDEFINING_OPERATIONS")) {
			options
					.put("REDEFINING_OPERATIONS", "IGNORE");
		}
		if (!options.containsKey("REDEFINING_PROPERTIES")) {
			options
					.put("REDEFINING_PROPERTIES", "IGNORE");
		}
		if (!options.containsKey("SUBSETTING_PROPERTIES")) {
			options
					.put(
							"SUBSETTING_PROPERTIES",
							"IGNORE");
		}
		if (!options.containsKey("UNION_PROPERTIES")) {
			options.put("UNION_PROPERTIES", "IGNORE");
		}
		if (!options.containsKey("DERIVED_FEATURES")) {
			options.put("DERIVED_FEATURES", "IGNORE");
		}
		if (!options.containsKey("DUPLICATE_OPERATIONS")) {
			options
					.put("DUPLICATE_OPERATIONS", "IGNORE");
		}
		if (!options.containsKey("DUPLICATE_OPERATION_INHERITANCE")) {
			options.put(
					"DUPLICATE_OPERATION_INHERITANCE",
					"IGNORE");
		}
		if (!options.containsKey("DUPLICATE_FEATURES")) {
			options
					.put("DUPLICATE_FEATURES", "IGNORE");
		}
		if (!options.containsKey("DUPLICATE_FEATURE_INHERITANCE")) {
			options.put(
					"DUPLICATE_FEATURE_INHERITANCE",
					"IGNORE");
		}
		if (!options.containsKey("SUPER_CLASS_ORDER")) {
			options.put("SUPER_CLASS_ORDER", "IGNORE");
		}
		if (!options.containsKey("ANNOTATION_DETAILS")) {
			options.put(
					"ANNOTATION_DETAILS",
					"IGNORE");
		}
		if (!options.containsKey("INVARIANT_CONSTRAINTS")) {
			options.put("INVARIANT_CONSTRAINTS", "IGNORE");
		}
		if (!options.containsKey("OPERATION_BODIES")) {
			options.put("OPERATION_BODIES", "IGNORE");
		}
		if (!options.containsKey("COMMENTS")) {
			options.put("COMMENTS", "IGNORE");
		}
		if (!options.containsKey("UNTYPED_PROPERTIES")) {
			options.put(
					"UNTYPED_PROPERTIES",
					"IGNORE");
		}
		// This key is filled here but not by convertWithReport, so only this entry point gives it
		// a default.
		if (!options.containsKey("OPPOSITE_ROLE_NAMES")) {
			options.put(
					"OPPOSITE_ROLE_NAMES",
					"IGNORE");
		}
		if (!options.containsKey("PROPERTY_DEFAULT_EXPRESSIONS")) {
			options
					.put(
							"PROPERTY_DEFAULT_EXPRESSIONS",
							"IGNORE");
		}
		// No diagnostic chain and no context are passed; every key convertWithReport checks is
		// already present, so its REPORT defaults add nothing on this path.
		return convertWithReport(profile, options, null, null);
	}

	/**
	 * Converts the specified profile, reporting every option that is not set.
	 * 
	 * @param profile
	 *            the profile to convert.
	 * @param options
	 *            the conversion options, may be null.
	 * @param diagnostics
	 *            optional diagnostic deposit.
	 * @param context
	 *            optional conversion context.
	 */
	Collection<EPackage> convertWithReport(Profile profile,
			Map<String, String> options, DiagnosticChain diagnostics,
			Map<Object, Object> context) {
		// As in the ignoring variant, a passed map gains the defaults below in place.
		if (options == null) {
			options = new HashMap<String, String>();
		}

		// Same fill-only-if-absent rule, here with REPORT as the default value.
		if (!options.containsKey("ECORE_TAGGED_VALUES")) {
			options
					.put("ECORE_TAGGED_VALUES", "REPORT");
		}
		if (!options.containsKey("REDEFINING_OPERATIONS")) {
			options
					.put("REDEFINING_OPERATIONS", "REPORT");
		}
		if (!options.containsKey("REDEFINING_PROPERTIES")) {
			options
					.put("REDEFINING_PROPERTIES", "REPORT");
		}
		if (!options.containsKey("SUBSETTING_PROPERTIES")) {
			options
					.put(
							"SUBSETTING_PROPERTIES",
							"REPORT");
		}
		if (!options.containsKey("UNION_PROPERTIES")) {
			options.put("UNION_PROPERTIES", "REPORT");
		}
		if (!options.containsKey("DERIVED_FEATURES")) {
			options.put("DERIVED_FEATURES", "REPORT");
		}
		if (!options.containsKey("DUPLICATE_OPERATIONS")) {
			options
					.put("DUPLICATE_OPERATIONS", "REPORT");
		}
		if (!options.containsKey("DUPLICATE_OPERATION_INHERITANCE")) {
			options.put(
					"DUPLICATE_OPERATION_INHERITANCE",
					"REPORT");
		}
		if (!options.containsKey("DUPLICATE_FEATURES")) {
			options
					.put("DUPLICATE_FEATURES", "REPORT");
		}
		if (!options.containsKey("DUPLICATE_FEATURE_INHERITANCE")) {
			options.put(
					"DUPLICATE_FEATURE_INHERITANCE",
					"REPORT");
		}
		if (!options.containsKey("SUPER_CLASS_ORDER")) {
			options.put("SUPER_CLASS_ORDER", "REPORT");
		}
		if (!options.containsKey("ANNOTATION_DETAILS")) {
			options.put(
					"ANNOTATION_DETAILS",
					"REPORT");
		}
		if (!options.containsKey("INVARIANT_CONSTRAINTS")) {
			options.put("INVARIANT_CONSTRAINTS", "REPORT");
		}
		if (!options.containsKey("OPERATION_BODIES")) {
			options.put("OPERATION_BODIES", "REPORT");
		}
		if (!options.containsKey("COMMENTS")) {
			options.put("COMMENTS", "REPORT");
		}
		if (!options.containsKey("UNTYPED_PROPERTIES")) {
			options.put(
					"UNTYPED_PROPERTIES",
					"REPORT");
		}
		// OPPOSITE_ROLE_NAMES gets no default here, so when absent it is left to the inherited
		// converter.
		if (!options.containsKey("PROPERTY_DEFAULT_EXPRESSIONS")) {
			options
					.put(
							"PROPERTY_DEFAULT_EXPRESSIONS",
							"REPORT");
		}
		// The inherited convert works on raw collections; the profile is wrapped as a one-item set
		// and the result is cast to a collection of EPackage.
		@SuppressWarnings("unchecked")
		Collection<EPackage> ePackages = (Collection<EPackage>) convert(
			Collections.singleton(profile),
			options,
			diagnostics,
			context);
		// Walks the packages and all their nested contents, including classifiers, features and
		// annotations.
		TreeIterator<EObject> i = EcoreUtil.<EObject> getAllContents(ePackages);
		while (i.hasNext()) {
			// A new switch dispatches each object on its Ecore type; an object matching no case
			// falls to the default case, which returns null and leaves it unchanged.
			new EcoreSwitch<Object>() {
				public Object caseEAttribute(
						EAttribute eAttribute) {
					// Clear a default value literal that cannot be resolved.
					try {
						// Called only to check that the literal converts to a value of the
						// attribute's type; any exception means it cannot, and the literal is
						// dropped so the attribute has no default.
						eAttribute.getDefaultValue();
					} catch (Exception e) {
						eAttribute.setDefaultValueLiteral(null);
					}
					return eAttribute;
				}

				public Object caseEDataType(
						EDataType eDataType) {
					// Fall back to String when the instance class cannot be resolved.
					Class<?> instanceClass = null;
					try {
						// Resolving the class can throw for an unknown name; that case and a null
						// result both lead to the fallback below.
						instanceClass = eDataType.getInstanceClass();
					} catch (Exception e) {
						// Ignore.
					}
					if (instanceClass == null) {
						// Uses the instance class name of EString, so a data type naming a class
						// that cannot be found becomes a String-valued type.
						eDataType.setInstanceClassName(EcorePackage.Literals.ESTRING
							.getInstanceClassName());
					}
					return eDataType;
				}

				// EEnum is a subtype of EDataType; returning non-null here ends the switch before
				// caseEDataType, so enums never get the String fallback.
				public Object caseEEnum(
						EEnum eEnum) {
					return eEnum;
				}
			}.doSwitch(i.next());
		}
		// Add the original annotation.
		addOriginalAnnotations();
		// The collection convert produced, with the fixes and annotations above applied to its
		// contents.
		return ePackages;
	}

	/**
	 * Reads the element map that convert filled, so it gives results only after a conversion has
	 * run.
	 */
	void addOriginalAnnotations() {
		for (Map.Entry<Element, EModelElement> entry : elementToEModelElementMap
			.entrySet()) {
			Element element = entry.getKey();
			EList<EAnnotation> eAnnotations = entry.getValue()
				.getEAnnotations();
			boolean found = false;
			// Only the first annotation with the original source is reused, so a generated element
			// mapped from several UML elements collects all of them in that one annotation's
			// references.
			for (EAnnotation eAnnotation : eAnnotations) {
				if (ORIGINAL_SOURCE.equals(eAnnotation.getSource())) {
					eAnnotation.getReferences().add(element);
					found = true;
					break;
				}
			}
			if (!found) {
				// Created only when no original annotation exists yet, then appended after the
				// element's existing annotations.
				EAnnotation eAnnotation = EcoreFactory.eINSTANCE
					.createEAnnotation();
				eAnnotation.setSource(ORIGINAL_SOURCE);
				eAnnotation.getReferences().add(element);
				eAnnotations.add(eAnnotation);
			}
		}
	}

}
