/* Stand-in for EMF Compare, which no registry here serves: the registry of match engine factories. */
package org.eclipse.emf.compare.match.impl;

import org.eclipse.emf.compare.match.IMatchEngine;

public class MatchEngineFactoryRegistryImpl implements IMatchEngine.Factory.Registry {
	private IMatchEngine.Factory factory;

	@Override
	public void add(IMatchEngine.Factory factory) {
		// Keeps only the last factory. EMF Compare ranks all of them.
		this.factory = factory;
	}

	@Override
	public IMatchEngine.Factory getMatchEngineFactory() {
		return factory;
	}
}
