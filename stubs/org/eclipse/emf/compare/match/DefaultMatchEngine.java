/* Stand-in for EMF Compare, which no registry here serves: the match engine. */
package org.eclipse.emf.compare.match;

import org.eclipse.emf.compare.Comparison;
import org.eclipse.emf.compare.match.eobject.IdentifierEObjectMatcher;
import org.eclipse.emf.compare.scope.IComparisonScope;

public class DefaultMatchEngine implements IMatchEngine {
	private final IdentifierEObjectMatcher matcher;
	private final DefaultComparisonFactory comparisonFactory;

	public DefaultMatchEngine(IdentifierEObjectMatcher matcher, DefaultComparisonFactory comparisonFactory) {
		this.matcher = matcher;
		this.comparisonFactory = comparisonFactory;
	}

	@Override
	public Comparison match(IComparisonScope scope) {
		Comparison comparison = comparisonFactory.createComparison();
		matcher.createMatches(comparison, scope.getLeft(), scope.getRight());
		return comparison;
	}
}
