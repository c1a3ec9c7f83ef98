/* Stand-in for EMF Compare, which no registry here serves: a difference found on a match. */
package org.eclipse.emf.compare;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * A difference in one feature of a match, contained in that match. An ADD or DELETE names the
 * added right child or the deleted left child; a CHANGE takes its value from the right side.
 */
public class Diff extends MinimalEObjectImpl.Container {
	private final Match match;
	private final DifferenceKind kind;
	private final EStructuralFeature feature;
	protected final EObject value;
	private final int index;
	private final EList<Diff> requires = new BasicEList<>();
	private boolean discarded;

	Diff(Match match, DifferenceKind kind, EStructuralFeature feature, EObject value, int index) {
		this.match = match;
		this.kind = kind;
		this.feature = feature;
		this.value = value;
		this.index = index;
		eBasicSetContainer(match);
		match.getComparison().getDifferences().add(this);
	}

	public Match getMatch() {
		return match;
	}

	public DifferenceKind getKind() {
		return kind;
	}

	public EStructuralFeature getFeature() {
		return feature;
	}

	/**
	 * The index of an added child in the right side's feature.
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * The differences that must be merged before this one.
	 */
	public EList<Diff> getRequires() {
		return requires;
	}

	/**
	 * Keeps this difference from being merged.
	 */
	public void discard() {
		discarded = true;
	}

	public boolean isDiscarded() {
		return discarded;
	}
}
