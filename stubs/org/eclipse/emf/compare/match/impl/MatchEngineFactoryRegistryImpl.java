/* Stand-in for EMF Compare, which no registry here serves: the registry of match engine factories. */
package org.eclipse.emf.compare.match.impl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.compare.match.IMatchEngine;

public class MatchEngineFactoryRegistryImpl implements IMatchEngine.Factory.Registry {
	private final List<IMatchEngine.Factory> factories = new ArrayList<>();

	@Override
	public void add(IMatchEngine.Factory factory) {
		factories.add(factory);
	}

	@Override
	public IMatchEngine.Factory getMatchEngineFactory() {
		return factories.isEmpty() ? null : factories.get(factories.size() - 1);
	}
}
