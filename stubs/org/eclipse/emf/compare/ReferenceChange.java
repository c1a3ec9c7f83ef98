/* Stand-in for EMF Compare, which no registry here serves: a difference in a reference. */
package org.eclipse.emf.compare;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;

public class ReferenceChange extends Diff {

	ReferenceChange(Match match, DifferenceKind kind, EReference reference, EObject value, int index) {
		super(match, kind, reference, value, index);
	}

	public EReference getReference() {
		return (EReference) getFeature();
	}

	/**
	 * The added or deleted child, or the new value of a single-valued reference.
	 */
	public EObject getValue() {
		return value;
	}
}
