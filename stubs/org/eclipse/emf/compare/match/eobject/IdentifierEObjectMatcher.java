/* Stand-in for EMF Compare, which no registry here serves: matches objects by their IDs. */
package org.eclipse.emf.compare.match.eobject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.compare.Comparison;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;

public class IdentifierEObjectMatcher {
	private final Function<EObject, String> idFunction;

	public IdentifierEObjectMatcher(Function<EObject, String> idFunction) {
		this.idFunction = idFunction;
	}

	/**
	 * Matches the two compared objects and everything they contain: equal IDs make one match, an
	 * object without a partner gets a match of its own.
	 */
	public void createMatches(Comparison comparison, Notifier left, Notifier right) {
		Map<String, EObject> leftById = new HashMap<>();
		List<EObject> leftObjects = new ArrayList<>();
		EcoreUtil.<EObject> getAllContents(Collections.singleton(left), true).forEachRemaining(leftObjects::add);
		for (EObject next : leftObjects) {
			String id = idFunction.apply(next);
			if (id != null) {
				leftById.putIfAbsent(id, next);
			}
		}
		for (EObject next : (Iterable<EObject>) () -> EcoreUtil.getAllContents(Collections.singleton(right), true)) {
			String id = idFunction.apply(next);
			// This stub takes no delegate matcher, so objects without an ID always stay unmatched.
			comparison.createMatch((id != null) ? leftById.remove(id) : null, next);
		}
		for (EObject next : leftObjects) {
			if (comparison.getMatch(next) == null) {
				comparison.createMatch(next, null);
			}
		}
		comparison.nestMatches();
	}

	/**
	 * The object's ID attribute, else its XML resource's ID for it, else null.
	 */
	public static class DefaultIDFunction implements Function<EObject, String> {
		@Override
		public String apply(EObject eObject) {
			String id = EcoreUtil.getID(eObject);
			if ((id == null) && (eObject.eResource() instanceof XMLResource)) {
				id = ((XMLResource) eObject.eResource()).getID(eObject);
			}
			return id;
		}
	}
}
