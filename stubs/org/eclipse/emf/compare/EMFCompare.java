/* Stand-in for EMF Compare, which no registry here serves: compares two resources by ID, two-way. */
package org.eclipse.emf.compare;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.compare.match.IMatchEngine;
import org.eclipse.emf.compare.scope.IComparisonScope;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

public class EMFCompare {
	private final IMatchEngine.Factory.Registry registry;

	private EMFCompare(IMatchEngine.Factory.Registry registry) {
		this.registry = registry;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private IMatchEngine.Factory.Registry registry;

		public Builder setMatchEngineFactoryRegistry(IMatchEngine.Factory.Registry registry) {
			this.registry = registry;
			return this;
		}

		public EMFCompare build() {
			return new EMFCompare(registry);
		}
	}

	/**
	 * Matches the scope's sides, then finds the differences of every match and what each requires.
	 */
	public Comparison compare(IComparisonScope scope) {
		// This stub finds only two-way differences and their requirements, and computes no
		// equivalences or conflicts. EMF Compare itself also runs equivalence, conflict and
		// post-processing steps after matching and diffing.
		Comparison comparison = registry.getMatchEngineFactory().getMatchEngine().match(scope);
		Map<EObject, Diff> adds = new HashMap<>();
		Map<Diff, List<?>> changes = new HashMap<>();

		for (Match match : comparison.getMatches()) {
			EObject left = match.getLeft();
			EObject right = match.getRight();
			if (right == null) {
				continue;
			}
			for (EStructuralFeature feature : right.eClass().getEAllStructuralFeatures()) {
				EReference reference = (feature instanceof EReference) ? (EReference) feature : null;
				if (feature.isDerived() || feature.isTransient() || !feature.isChangeable()
						|| ((reference != null) && reference.isContainer())) {
					continue;
				}
				List<?> rightValues = values(right, feature);
				if ((reference != null) && reference.isContainment()) {
					// Inside an added subtree every child is added as well.
					List<?> leftValues = (left != null) ? values(left, feature) : Collections.emptyList();
					for (int i = 0; i < rightValues.size(); i++) {
						EObject child = (EObject) rightValues.get(i);
						Object partner = comparison.getMatch(child).getLeft();
						if ((partner == null) || !leftValues.contains(partner)) {
							adds.put(child, new ReferenceChange(match, DifferenceKind.ADD, reference, child, i));
						}
					}
					for (Object child : leftValues) {
						Object partner = comparison.getMatch((EObject) child).getRight();
						if ((partner == null) || !rightValues.contains(partner)) {
							new ReferenceChange(match, DifferenceKind.DELETE, reference, (EObject) child, -1);
						}
					}
				} else if ((left != null) && !comparison.matchingValues(values(left, feature), rightValues)) {
					// A changed multi-valued feature becomes one CHANGE for the whole list here.
					// EMF Compare instead reports each added or removed value as its own ADD or
					// DELETE difference.
					if (reference != null) {
						EObject value = feature.isMany() ? null : (EObject) right.eGet(feature);
						changes.put(new ReferenceChange(match, DifferenceKind.CHANGE, reference, value, -1), rightValues);
					} else {
						new Diff(match, DifferenceKind.CHANGE, feature, null, -1);
					}
				}
			}
		}

		// An ADD inside an added object requires the ADD of that object; a reference change
		// requires the ADD of each added object it refers to.
		for (Diff diff : comparison.getDifferences()) {
			Diff containerAdd = (diff.getKind() == DifferenceKind.ADD) ? adds.get(diff.getMatch().getRight()) : null;
			if (containerAdd != null) {
				diff.getRequires().add(containerAdd);
			}
		}
		changes.forEach((change, values) -> values.stream().map(adds::get)
				.filter(add -> add != null).forEach(change.getRequires()::add));
		return comparison;
	}

	private static List<?> values(EObject eObject, EStructuralFeature feature) {
		Object value = eObject.eGet(feature, false);
		if (feature.isMany()) {
			return (List<?>) value;
		}
		return (value != null) ? Collections.singletonList(value) : Collections.emptyList();
	}
}
