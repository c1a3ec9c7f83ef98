package app.uml.model;

import java.util.Iterator;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;

/**
 * Utilities for the EPackages of profile definitions.
 */
public class EPackageUtil {

	/**
	 * Queries whether two packages belong to one definition tree, that is, have the same outermost
	 * super-package.
	 */
	public static boolean isRelatedPackage(EPackage ePackage, EPackage other) {
		EPackage root = rootPackage(ePackage);
		// Null is never related, not even to null, because the root must be non-null.
		return (root != null) && (root == rootPackage(other));
	}

	/**
	 * Readies a definition tree for the dynamic instances of its classes: an EClass whose instance
	 * class name cannot be loaded has that name cleared, so it stays dynamic.
	 */
	public static void prepare(EPackage definition) {
		for (Iterator<EObject> it = definition.eAllContents(); it.hasNext();) {
			EObject next = it.next();
			// Only names that fail to load are cleared; a loadable name such as java.lang.Runnable
			// is kept.
			if ((next instanceof EClass) && (((EClass) next).getInstanceClassName() != null)
					&& (((EClass) next).getInstanceClass() == null)) {
				((EClass) next).setInstanceClassName(null);
			}
		}
	}

	private static EPackage rootPackage(EPackage ePackage) {
		EPackage root = ePackage;
		// For a null package the loop never runs and null is returned.
		while ((root != null) && (root.getESuperPackage() != null)) {
			root = root.getESuperPackage();
		}
		return root;
	}
}
