/* Stand-in for EMF Compare, which no registry here serves: a factory of one match engine. */
package org.eclipse.emf.compare.match.impl;

import org.eclipse.emf.compare.match.IMatchEngine;

public class MatchEngineFactoryImpl implements IMatchEngine.Factory {
	protected IMatchEngine matchEngine;

	@Override
	public IMatchEngine getMatchEngine() {
		// Null unless a subclass sets it. EMF Compare's constructor builds a default engine.
		return matchEngine;
	}
}
