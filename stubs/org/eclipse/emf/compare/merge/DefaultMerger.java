/* Stand-in for EMF Compare, which no registry here serves: merges an ADD, DELETE or CHANGE right to left. */
package org.eclipse.emf.compare.merge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.compare.Comparison;
import org.eclipse.emf.compare.Diff;
import org.eclipse.emf.compare.Match;
import org.eclipse.emf.compare.ReferenceChange;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class DefaultMerger implements IMerger {

	@Override
	@SuppressWarnings("unchecked")
	public void copyRightToLeft(Diff diff, Monitor monitor) {
		Match match = diff.getMatch();
		Comparison comparison = match.getComparison();
		EObject left = match.getLeft();
		EObject right = match.getRight();
		EStructuralFeature feature = diff.getFeature();

		switch (diff.getKind()) {
		case ADD:
			EObject copy = copy(comparison, ((ReferenceChange) diff).getValue());
			if (feature.isMany()) {
				EList<EObject> children = (EList<EObject>) left.eGet(feature);
				children.add(Math.min(diff.getIndex(), children.size()), copy);
			} else {
				left.eSet(feature, copy);
			}
			break;
		case DELETE:
			EcoreUtil.remove(((ReferenceChange) diff).getValue());
			break;
		default:
			if (!right.eIsSet(feature)) {
				left.eUnset(feature);
			} else if (feature.isMany()) {
				List<Object> values = new ArrayList<>();
				for (Object next : (List<?>) right.eGet(feature)) {
					values.add(comparison.leftOf(next));
				}
				left.eSet(feature, values);
			} else {
				left.eSet(feature, comparison.leftOf(right.eGet(feature)));
			}
		}
	}

	/**
	 * Copies a right object with its subtree; references to matched right objects point at their
	 * left partners, and each copy becomes the left partner of its original.
	 */
	private static EObject copy(Comparison comparison, EObject right) {
		EcoreUtil.Copier copier = new EcoreUtil.Copier() {
			private static final long serialVersionUID = 1L;

			@Override
			public EObject get(Object key) {
				EObject copy = super.get(key);
				Match match = (copy == null) ? comparison.getMatch((EObject) key) : null;
				return ((match != null) && (match.getLeft() != null)) ? match.getLeft() : copy;
			}
		};
		// The plain EcoreUtil.Copier does not carry over XMI IDs. EMF Compare's merger also copies
		// the original's XMI ID onto the copy.
		EObject copy = copier.copy(right);
		copier.copyReferences();
		for (Map.Entry<EObject, EObject> entry : copier.entrySet()) {
			Match match = comparison.getMatch(entry.getKey());
			if (match != null) {
				match.setLeft(entry.getValue());
			}
		}
		return copy;
	}
}
