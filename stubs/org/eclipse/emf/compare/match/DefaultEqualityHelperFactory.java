/* Stand-in for EMF Compare, which no registry here serves: the equality of compared values. */
package org.eclipse.emf.compare.match;

import java.util.List;
import java.util.Objects;

import org.eclipse.emf.compare.Comparison;

public class DefaultEqualityHelperFactory {

	/**
	 * Whether the left values equal the right ones, each right value standing for its left partner.
	 */
	public boolean matchingValues(Comparison comparison, List<?> left, List<?> right) {
		if (left.size() != right.size()) {
			return false;
		}
		for (int i = 0; i < left.size(); i++) {
			if (!Objects.equals(left.get(i), comparison.leftOf(right.get(i)))) {
				return false;
			}
		}
		return true;
	}
}
