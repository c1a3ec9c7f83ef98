/*
 * Merges an override Ecore package into a master package with EMF Compare. Elements are paired by
 * identifiers from AnnotationAwareIdFunction. DifferenceApplier then pre-processes the resulting
 * differences: it discards some and destroys dynamic instances of classes that the overrides add.
 * After that, every difference is copied from the right side (overrides) to the left side
 * (master), and extended meta-data is cleared from the master tree. The master is changed in place
 * and returned. The compare engine and batch merger are built lazily and reused by later merges on
 * the same instance.
 */
package app.uml.model;

import java.util.Collections;
import java.util.Set;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.compare.Diff;
import org.eclipse.emf.compare.DifferenceKind;
import org.eclipse.emf.compare.EMFCompare;
import org.eclipse.emf.compare.Match;
import org.eclipse.emf.compare.ReferenceChange;
import org.eclipse.emf.compare.internal.utils.ComparisonUtil;
import org.eclipse.emf.compare.match.DefaultComparisonFactory;
import org.eclipse.emf.compare.match.DefaultEqualityHelperFactory;
import org.eclipse.emf.compare.match.DefaultMatchEngine;
import org.eclipse.emf.compare.match.IMatchEngine;
import org.eclipse.emf.compare.match.eobject.IdentifierEObjectMatcher;
import org.eclipse.emf.compare.match.impl.MatchEngineFactoryImpl;
import org.eclipse.emf.compare.match.impl.MatchEngineFactoryRegistryImpl;
import org.eclipse.emf.compare.merge.BatchMerger;
import org.eclipse.emf.compare.merge.IBatchMerger;
import org.eclipse.emf.compare.merge.IMerger;
import org.eclipse.emf.compare.scope.DefaultComparisonScope;
import org.eclipse.emf.compare.scope.IComparisonScope;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.util.BasicExtendedMetaData;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.uml2.common.util.UML2Util;

/**
 * The default implementation of the {@link ProfileRegistryAdapter.PackageMerger} for Easy Profiles.
 *
 */
public class EPackageMerger implements ProfileRegistryAdapter.PackageMerger {

	/**
	 * Created on first use by getBatchMerger and reused for every later merge.
	 */
	protected IBatchMerger batchMerger;
	/**
	 * Built once by getEMFCompare, under the instance lock.
	 */
	protected EMFCompare emfCompare;

	// Implements the interface
	@Override
	public EPackage merge(EPackage master, EPackage overrides, Set<DynamicEObjectImpl> allDynamics) {
		// With no master there is nothing to merge into, so the overrides package itself becomes
		// the result, and its extended meta-data is not stripped.
		if (master == null) {
			return overrides;
		}

		// Stripping comes after merging so that elements the merge added or changed keep no cached
		// extended meta-data.
		mergeDifferences(master, overrides, allDynamics);
		stripExtendedMetaData(master);
		return master;
	}

	protected void mergeDifferences(EPackage master, EPackage overrides, Set<DynamicEObjectImpl> allDynamics) {
		final IComparisonScope scope = comparisonScope(master, overrides);

		// Master is the left side and overrides the right side, so right-to-left copying below
		// writes the overrides into the master.
		EList<Diff> differences = getEMFCompare().compare(scope).getDifferences();
		// A null set of dynamics is allowed; the applier treats it as empty.
		final DifferenceApplier applier = new DifferenceApplier(allDynamics);
		// Runs before the merge, so its discards and the destruction of stale instances are
		// already done when the batch merger copies changes.
		applier.applyDifferences(differences);
		// No progress monitor is passed.
		getBatchMerger().copyAllRightToLeft(differences, null);
		// Does nothing in DifferenceApplier itself and is called only after the merge has
		// finished.
		applier.finish();
	}

	protected IComparisonScope comparisonScope(EPackage left, EPackage right) {
		// Only the two packages are compared, not the rest of their resources, with no common
		// ancestor, so this is a two-way comparison.
		return new DefaultComparisonScope(left, right, null);
	}

	/**
	 * Synchronized so concurrent callers build a single EMFCompare. Its registry holds only the
	 * factory below, so every comparison uses the matcher from createMatchEngine.
	 */
	protected synchronized EMFCompare getEMFCompare() {
		if (emfCompare == null) {
			IMatchEngine.Factory.Registry registry = new MatchEngineFactoryRegistryImpl();
			// Caches the engine in the factory's inherited matchEngine field, so createMatchEngine
			// runs once per factory.
			IMatchEngine.Factory factory = new MatchEngineFactoryImpl() {
				@Override
				public IMatchEngine getMatchEngine() {
					if (matchEngine == null) {
						matchEngine = EPackageMerger.this.createMatchEngine();
					}
					return matchEngine;
				}
			};
			registry.add(factory);
			emfCompare = EMFCompare.builder().setMatchEngineFactoryRegistry(registry).build();
		}

		return emfCompare;
	}

	/**
	 * Elements are paired only when AnnotationAwareIdFunction gives them equal identifiers on both
	 * sides.
	 */
	protected DefaultMatchEngine createMatchEngine() {
		final DefaultComparisonFactory comparisonFactory = new DefaultComparisonFactory(new DefaultEqualityHelperFactory());
		final IdentifierEObjectMatcher matcher = new IdentifierEObjectMatcher(new AnnotationAwareIdFunction());
		return new DefaultMatchEngine(matcher, comparisonFactory);
	}

	public IBatchMerger getBatchMerger() {
		if (batchMerger == null) {
			// Uses the library's standalone merger registry.
			batchMerger = new BatchMerger(IMerger.RegistryImpl.createStandaloneInstance());
		}

		return batchMerger;
	}

	/**
	 * Extends UML2Util for its destroy operation. Stale instances are collected while diffs are
	 * scanned and destroyed afterwards in one pass.
	 */
	protected static class DifferenceApplier extends UML2Util {
		protected final Set<DynamicEObjectImpl> dynamics;
		/**
		 * A FastCompare list compares elements by identity (==) rather than equals.
		 */
		protected final EList<DynamicEObjectImpl> toDestroy = new BasicEList.FastCompare<>();

		public DifferenceApplier(Set<DynamicEObjectImpl> dynamics) {
			this.dynamics = (dynamics != null) ? dynamics : Collections.emptySet();
		}

		public void applyDifferences(Iterable<Diff> differences) {
			// Scanning only queues instances; nothing is destroyed until every diff has been seen.
			for (Diff next : differences) {
				processDiff(next);
			}

			for (DynamicEObjectImpl next : toDestroy) {
				destroy(next);
			}

			// Cleared so a second call on the same applier does not destroy the same instances
			// again.
			toDestroy.clear();
		}

		public void finish() {
		}

		protected void processDiff(Diff diff) {
			// A diff is discarded when it requires a containment addition whose match contains the
			// diff, meaning it belongs to that match or one of its sub-matches. A discarded diff
			// returns at once, so it never marks stale instances.
			for (Diff require : diff.getRequires()) {
				if ((require instanceof ReferenceChange) && ComparisonUtil.isAddOrSetDiff(require)) {
					EReference ref = ((ReferenceChange) require).getReference();
					if (ref.isContainment() && EcoreUtil.isAncestor(require.getMatch(), diff)) {
						// The diff depends on a containment addition within its own match: discard it
						diff.discard();
						return;
					}
				}
			}

			if (diff instanceof ReferenceChange) {
				markStaleInstances((ReferenceChange) diff);
			}
		}

		protected void markStaleInstances(ReferenceChange modified) {
			// Only an addition to EPackage.eClassifiers counts. The added value is looked up in
			// the comparison; if its match has an EClass on the master side, every dynamic
			// instance of that exact class is queued.
			if ((modified.getKind() == DifferenceKind.ADD) && (modified.getReference() == EcorePackage.Literals.EPACKAGE__ECLASSIFIERS)) {
				// Null when the added value has no match in the comparison.
				Match match = modified.getMatch().getComparison().getMatch(modified.getValue());
				if (match != null) {
					EObject eObj = match.getLeft();
					if (eObj instanceof EClass) {
						// Collect the dynamic instances of this classifier for destruction
						for (DynamicEObjectImpl next : dynamics) {
							// Identity comparison of the exact class, so instances of subclasses
							// are not queued.
							if (next.eClass() == eObj) {
								toDestroy.add(next);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A specialized ID function for UML2 profiles that handles EAnnotations by
	 * constructing identifiers from their containers, and EAnnotation details entries
	 * by their keys. Elements with an "original" annotation take the URI fragment of
	 * the referenced original element.
	 */
	private static class AnnotationAwareIdFunction extends IdentifierEObjectMatcher.DefaultIDFunction {
		/**
		 * Checks run in this order: annotation, details entry, "original" annotation, then the
		 * library default. When a container's identifier is null, the element falls through to the
		 * later checks; an EAnnotation, being an EModelElement, can still be identified by the
		 * "original" check. Details entry example: parent identifier "P" and key "a b" give
		 * "P[a%20b]". A null key becomes "null".
		 */
		@Override
		@SuppressWarnings("unchecked")
		public String apply(EObject eObject) {
			if (eObject instanceof EAnnotation) {
				EObject container = eObject.eContainer();
				if (container instanceof EModelElement) {
					String parentID = apply(container);
					if (parentID != null) {
						// The identifier is the container's identifier followed by the segment the
						// container itself uses for this annotation in URI fragments.
						return parentID + ((InternalEObject) container).eURIFragmentSegment(eObject.eContainingFeature(), eObject);
					}
				}
			}

			if (eObject instanceof BasicEMap.Entry<?, ?>) {
				EObject container = eObject.eContainer();
				if (container instanceof EAnnotation) {
					String parentID = apply(container);
					if (parentID != null) {
						BasicEMap.Entry<?, ?> entry = (BasicEMap.Entry<?, ?>) eObject;
						return parentID + "[" + //$NON-NLS-1$
								URI.encodeSegment(String.valueOf(entry.getKey()), false) + "]"; //$NON-NLS-1$
					}
				}
			}

			// Only the fragment is kept, so elements whose originals live in different resources
			// but share a fragment get the same identifier.
			if (eObject instanceof EModelElement) {
				// Use the URI fragment of the first referenced original element, without resolving proxies
				EAnnotation orig = ((EModelElement) eObject).getEAnnotation("original"); //$NON-NLS-1$
				if (orig != null) {

					// basicList skips proxy resolution, so an unresolved proxy contributes its
					// proxy URI. The first reference whose URI has a fragment wins.
					for (EObject next : ((InternalEList<EObject>) orig.getReferences()).basicList()) {
						URI uri = EcoreUtil.getURI(next);
						if ((uri != null) && uri.hasFragment()) {
							return uri.fragment();
						}
					}
				}
			}

			return super.apply(eObject);
		}
	}

	/**
	 * Strips extended meta-data out of an applied profile package and all of its sub-packages.
	 * 
	 * @param package_
	 *        a package with extended meta-data
	 */
	protected void stripExtendedMetaData(EPackage package_) {
		// The iterator descends into sub-packages, because they are named elements, and prunes
		// every other subtree.
		TreeIterator<EObject> iter = UML2Util.getAllContents(package_, true, false);
		while (iter.hasNext()) {
			EObject next = iter.next();
			if (next instanceof ENamedElement) {
				// An element that implements several holder interfaces has only the first matching
				// one cleared.
				if (next instanceof BasicExtendedMetaData.EPackageExtendedMetaData.Holder) {
					((BasicExtendedMetaData.EPackageExtendedMetaData.Holder) next).setExtendedMetaData(null);
				} else if (next instanceof BasicExtendedMetaData.EClassifierExtendedMetaData.Holder) {
					((BasicExtendedMetaData.EClassifierExtendedMetaData.Holder) next).setExtendedMetaData(null);
				} else if (next instanceof BasicExtendedMetaData.EStructuralFeatureExtendedMetaData.Holder) {
					((BasicExtendedMetaData.EStructuralFeatureExtendedMetaData.Holder) next).setExtendedMetaData(null);
				}
			} else {
				// Not an ENamedElement. Nothing under here is relevant
				iter.prune();
			}
		}
	}
}
