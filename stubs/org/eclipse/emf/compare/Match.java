/* Stand-in for EMF Compare, which no registry here serves: a pair of matched objects. */
package org.eclipse.emf.compare;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * The left and right objects that share one ID; either side is null when the object has no
 * partner. A match is contained in the match of its object's container.
 */
public class Match extends MinimalEObjectImpl.Container {
	/**
	 * Lacks EMF Compare's origin side and submatches.
	 */
	private final Comparison comparison;
	private EObject left;
	private final EObject right;

	Match(Comparison comparison, EObject left, EObject right) {
		this.comparison = comparison;
		this.left = left;
		this.right = right;
	}

	public Comparison getComparison() {
		return comparison;
	}

	public EObject getLeft() {
		return left;
	}

	/**
	 * Makes the given object the left side, as when the right one has been copied there.
	 */
	public void setLeft(EObject left) {
		this.left = left;
	}

	public EObject getRight() {
		return right;
	}

	void setContainer(Match container) {
		eBasicSetContainer(container);
	}
}
