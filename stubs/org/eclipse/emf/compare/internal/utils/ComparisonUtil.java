/* Stand-in for EMF Compare, which no registry here serves: queries on differences. */
package org.eclipse.emf.compare.internal.utils;

import org.eclipse.emf.compare.Diff;
import org.eclipse.emf.compare.DifferenceKind;

public final class ComparisonUtil {

	private ComparisonUtil() {
	}

	/**
	 * True for an ADD, and for a CHANGE that sets a single-valued feature to a value.
	 */
	public static boolean isAddOrSetDiff(Diff diff) {
		if (diff.getKind() == DifferenceKind.ADD) {
			return true;
		}
		return (diff.getKind() == DifferenceKind.CHANGE) && !diff.getFeature().isMany()
				&& (diff.getMatch().getRight().eGet(diff.getFeature()) != null);
	}
}
