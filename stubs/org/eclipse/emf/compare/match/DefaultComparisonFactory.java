/* Stand-in for EMF Compare, which no registry here serves: makes empty comparisons. */
package org.eclipse.emf.compare.match;

import org.eclipse.emf.compare.Comparison;

public class DefaultComparisonFactory {
	private final DefaultEqualityHelperFactory equalityHelperFactory;

	public DefaultComparisonFactory(DefaultEqualityHelperFactory equalityHelperFactory) {
		this.equalityHelperFactory = equalityHelperFactory;
	}

	public Comparison createComparison() {
		return new Comparison(equalityHelperFactory);
	}
}
