/* Stand-in for EMF Compare, which no registry here serves: matches the objects of a scope. */
package org.eclipse.emf.compare.match;

import org.eclipse.emf.compare.Comparison;
import org.eclipse.emf.compare.scope.IComparisonScope;

public interface IMatchEngine {

	Comparison match(IComparisonScope scope);

	interface Factory {

		IMatchEngine getMatchEngine();

		interface Registry {

			void add(Factory factory);

			/**
			 * The factory added last, or null when none was added.
			 */
			Factory getMatchEngineFactory();
		}
	}
}
