package net.dalvavo.model.extension;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;

/**
 * Utilities for extension objects.
 */
public class ExtensionUtil {

	/**
	 * The model element that owns the given extension. An extension is kept in the contents of an
	 * EAnnotation on its owner; anything else is owned by its container.
	 */
	public static EObject getOwner(EObject extension) {
		EObject container = extension.eContainer();
		// Inside an annotation the owner is the annotated element; a root extension has no
		// container and gets null.
		if (container instanceof EAnnotation) {
			return ((EAnnotation)container).getEModelElement();
		}
		return container;
	}
}
