/* Stand-in for EMF Compare, which no registry here serves: the kinds of a difference. */
package org.eclipse.emf.compare;

public enum DifferenceKind {
	/**
	 * Lacks EMF Compare's MOVE kind.
	 */
	ADD, DELETE, CHANGE
}
