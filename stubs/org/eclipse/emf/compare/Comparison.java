/* Stand-in for EMF Compare, which no registry here serves: the matches and differences of a comparison. */
package org.eclipse.emf.compare;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.compare.match.DefaultEqualityHelperFactory;
import org.eclipse.emf.ecore.EObject;

public class Comparison {
	private final DefaultEqualityHelperFactory equality;
	private final List<Match> matches = new ArrayList<>();
	private final Map<EObject, Match> matchesByObject = new IdentityHashMap<>();
	private final EList<Diff> differences = new BasicEList<>();

	public Comparison(DefaultEqualityHelperFactory equality) {
		this.equality = equality;
	}

	/**
	 * Adds a match of the given sides, either of which may be null.
	 */
	public Match createMatch(EObject left, EObject right) {
		Match match = new Match(this, left, right);
		matches.add(match);
		if (left != null) {
			matchesByObject.put(left, match);
		}
		if (right != null) {
			matchesByObject.put(right, match);
		}
		return match;
	}

	/**
	 * Puts every match under the match of its object's container, the right one where it has one.
	 */
	public void nestMatches() {
		for (Match match : matches) {
			EObject object = (match.getRight() != null) ? match.getRight() : match.getLeft();
			Match container = (object.eContainer() != null) ? getMatch(object.eContainer()) : null;
			if (container != null) {
				match.setContainer(container);
			}
		}
	}

	/**
	 * Returns every match, nested or not. EMF Compare lists only root matches and keeps the rest
	 * as submatches.
	 */
	public List<Match> getMatches() {
		return matches;
	}

	/**
	 * The match of an object of either side, or null when it is not compared.
	 */
	public Match getMatch(EObject eObject) {
		return matchesByObject.get(eObject);
	}

	public EList<Diff> getDifferences() {
		return differences;
	}

	/**
	 * The left object that a right value stands for: its partner when it is compared, else itself.
	 */
	public Object leftOf(Object value) {
		Match match = (value instanceof EObject) ? getMatch((EObject) value) : null;
		return (match != null) ? match.getLeft() : value;
	}

	public boolean matchingValues(List<?> left, List<?> right) {
		return equality.matchingValues(this, left, right);
	}
}
