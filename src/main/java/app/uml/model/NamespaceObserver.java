/*
 * Listens to the outermost UML namespace of observed named elements and re-fires changes that
 * affect them to the editing item providers. A multimap records each observed element under every
 * namespace that encloses it. When a namespace is renamed, or a Package or Classifier is added to
 * or removed from a namespace, the affected elements are queued in pendingElements. At the end of
 * notifyChanged they are re-fired as label-only ViewerNotifications. The static observe, unobserve
 * and isObserved locate the observer by walking up containers. The updating flag keeps the
 * adapter's own attach and detach from being recorded as new elements.
 */
package app.uml.model;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.IEditingDomainItemProvider;
import org.eclipse.emf.edit.provider.ViewerNotification;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.UMLPackage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UMLのNamespaceに所属するElement以下のContentを監視します。<br/>
 * NamedElementのフィーチャが変更された時のNotificationをparentElementContentに伝播します。<br/>
 *
 */
public class NamespaceObserver extends EContentAdapter {

	private static final Logger log = LoggerFactory.getLogger(NamespaceObserver.class);

	/**
	 * 親のNamespace、Namespaceオブジェクト毎にNamedElementの一覧を持ちます。<br/>
	 */
	private Multimap<Namespace, NamedElement> namespaceElements = HashMultimap.create();
	/**
	 * True only inside startObserving and stopObserving, so the setTarget and unsetTarget calls
	 * caused by adding or removing the adapter skip their bookkeeping.
	 */
	private boolean updating = false;
	/**
	 * Notification伝播先のNamedElementのリストです。<br/>
	 */
	private Set<NamedElement> pendingElements = new HashSet<NamedElement>();

	/**
	 * Instances come only from findOrCreateObserver.
	 */
	private NamespaceObserver() {
	}

	/**
	 * 親のNamespaceからNamespaceObserverを見つけます。<br/>
	 * NamespaceObserverが存在しなかった場合は生成してそのNamespaceObserverを返します。<br/>
	 * @param eObject
	 * @return NamespaceObserver
	 */
	private static NamespaceObserver findOrCreateObserver(EObject eObject) {

		Objects.requireNonNull(eObject, "eObject");

		NamespaceObserver namespaceObserver = null;
		EObject root = eObject;
		// Looks for an observer on the element and then on each container, up to 10000 levels;
		// past that, none is found.
		for (int i = 0; i < 10000; i++) {
			namespaceObserver = findAdapter(root);

			if (namespaceObserver != null) {
				break;
			}

			root = root.eContainer();
			if (root == null) {
				break;
			}
		}
		// A new observer is not attached to anything; only startObserving attaches it. Unobserve
		// and isObserved on an unobserved tree therefore work on an empty throwaway, and
		// isObserved returns false.
		if (namespaceObserver == null) {
			namespaceObserver = new NamespaceObserver();
		}
		return namespaceObserver;
	}

	/**
	 * 指定したNamedElementの変更を監視します。<br/>
	 * すでに登録済みの場合は``NamedElement``は重複登録されません。<br/>
	 * @param namedElement NamedElement
	 */
	public static void observe(NamedElement namedElement) {

		Objects.requireNonNull(namedElement, "namedElement");

		NamespaceObserver observer = findAdapter(namedElement);
		if (observer == null) {
			observer = findOrCreateObserver(namedElement);
		}
		// HashMultimap ignores duplicate key-value pairs, so observing the same element again
		// records nothing new.
		observer.startObserving(namedElement);
	}

	/**
	 * 指定したNamedElementの変更監視を解除します。<br/>
	 * @param namedElement NamedElement
	 */
	public static void unobserve(NamedElement namedElement) {

		Objects.requireNonNull(namedElement, "namedElement");

		findOrCreateObserver(namedElement).stopObserving(namedElement);
	}

	public static boolean isObserved(NamedElement namedElement) {

		Objects.requireNonNull(namedElement, "namedElement");

		NamespaceObserver observer = findOrCreateObserver(namedElement);
		// True if the element is recorded under any namespace key.
		return observer.namespaceElements.containsValue(namedElement);
	}

	/**
	 * 指定したEObjectからNamespaceObserverを取り出します。<br/>
	 * @param eObject EObject
	 * @return NamespaceObserver
	 */
	public static NamespaceObserver findAdapter(EObject eObject) {

		Objects.requireNonNull(eObject, "eObject");

		return (NamespaceObserver) EcoreUtil.getAdapter(eObject.eAdapters(), NamespaceObserver.class);
	}

	private static EList<Namespace> allNamespacesOf(NamedElement namedElement) {

		Objects.requireNonNull(namedElement, "namedElement");

		// Namespaces come nearest-first, ending with the outermost. For an element with no
		// namespace, such as a root Model M, the list becomes [M] when the containment root is a
		// Namespace, and stays empty otherwise.
		EList<Namespace> allNamespaces = namedElement.allNamespaces();
		if (allNamespaces.isEmpty()) {
			Namespace root = rootNamespace(namedElement);
			if (root != null) {
				allNamespaces = new BasicEList<Namespace>(ECollections.singletonEList(root));
			}
		}
		return allNamespaces;
	}

	/**
	 * リストの最後のNamespaceを取り出します。<br/>
	 * @param allNamespaces Namespaceのリスト
	 * @return リストの最後のNamespace
	 */
	private static Namespace lastNamespace(EList<Namespace> allNamespaces) {
		Objects.requireNonNull(allNamespaces, "allNamespaces");
		// The outermost namespace is where the adapter is attached.
		return allNamespaces.size() > 0 ? allNamespaces.get(allNamespaces.size() - 1) : null;
	}

	/**
	 * Eコンテントの最後のNamespaceを取り出します。<br/>
	 * @param namedElement NamedElement
	 * @return Eコンテントの最後のNamespace
	 */
	private static Namespace rootNamespace(NamedElement namedElement) {
		// Returns the top of the containment tree if it is a Namespace. Returns null if it is not,
		// or if 10000 steps pass without reaching it.
		EObject root = namedElement;
		for (int i = 0; i < 10000; i++) {
			if (root.eContainer() == null) {
				return (root instanceof Namespace) ? (Namespace) root : null;
			}
			root = root.eContainer();
		}
		return null;
	}

	/**
	 * 指定したNamedElementの変更を監視します。<br/>
	 * @param namedElement NamedElement
	 */
	private void startObserving(NamedElement namedElement) {

		Objects.requireNonNull(namedElement, "namedElement");

		try {
			updating = true;
			EList<Namespace> allNamespaces = allNamespacesOf(namedElement);
			Namespace lastNamespace = lastNamespace(allNamespaces);
			// With no namespace to attach to, the element is not recorded; the finally block still
			// resets updating.
			if (lastNamespace == null) {
				return;
			}
			// addAdapter only attaches to a Package or Classifier, so under any other outermost
			// namespace the element is recorded but no adapter is attached.
			log.debug("observeElement {}", namedElement);

			// 最後のNamespaceにこのアダプタを登録します。
			addAdapter(lastNamespace);

			// Only in debug mode are old entries removed first, and any leftover entry under a
			// namespace outside the current chain is logged as an error.
			if (log.isDebugEnabled()) {
				removeElement(allNamespaces, namedElement);
				if (namespaceElements.containsValue(namedElement)) {
					log.error("observeElements has garbage. {}", namedElement);
				}
			}
			// Example: Class C in Package P in Model M is recorded as P→C and M→C.
			putElement(allNamespaces, namedElement);
		} finally {
			updating = false;
		}
	}

	/**
	 * 指定したNamedElementの変更監視を解除します。<br/>
	 * @param namedElement NamedElement
	 */
	private void stopObserving(NamedElement namedElement) {

		Objects.requireNonNull(namedElement, "namedElement");

		try {
			updating = true;
			EList<Namespace> allNamespaces = allNamespacesOf(namedElement);
			Namespace lastNamespace = lastNamespace(allNamespaces);
			if (lastNamespace == null) {
				return;
			}
			log.debug("unobserveElement {}", namedElement);
			// Removes the element only under its current namespaces.
			removeElement(allNamespaces, namedElement);
			if (log.isDebugEnabled() && namespaceElements.containsValue(namedElement)) {
				log.error("observeElements has garbage. {}", namedElement);
			}
			// The adapter is detached only when no element remains recorded anywhere. The detach's
			// unsetTarget calls are ignored because updating is set.
			if (namespaceElements.isEmpty()) {
				log.debug("unobserveElement removeAdapter!!");
				removeAdapter(lastNamespace);
			}
		} finally {
			updating = false;
		}
	}

	@Override
	protected void setTarget(EObject target) {

		log.trace("@@@  setTarget {}", target);

		// Outside observe and unobserve, any Package or Classifier the adapter spreads to, such as
		// one newly added under an observed tree, is recorded as observed and queued for
		// notification.
		if (!updating && target instanceof NamedElement) {
			NamedElement namedElement = (NamedElement) target;
			putElement(allNamespacesOf(namedElement), namedElement);
			pendingElements.add(namedElement);
		}
		super.setTarget(target);
	}

	@Override
	protected void unsetTarget(EObject target) {

		log.trace("@@@unsetTarget {}", target);

		if (!updating) {
			// When the root Model is unloaded into a proxy whose URI RootModelUris accepts, all
			// records are dropped.
			if (isRootModelUnset(target)) {
				log.debug("unsetTarget observeElements clear because RootModel unset.");
				namespaceElements.clear();
			} else if (target instanceof Namespace) {
				// 監視解除対象がNamespaceの場合、そのNamespaceをKeyに持つ全ての監視対象のUnsetNotificationを伝播します。
				Namespace namespace = (Namespace) target;
				// Multimap.get returns a live view, so clearing it removes this namespace's
				// entries; entries under enclosing namespaces stay.
				if (!namespaceElements.get(namespace).isEmpty()) {
					pendingElements.addAll(namespaceElements.get(namespace));
					namespaceElements.get(namespace).clear();
				}
			} else if (target instanceof NamedElement) {

				// 監視解除対象がNamedElementの場合、この要素を全てのNamespaceから削除します。
				final NamedElement namedElement = (NamedElement) target;
				if (namespaceElements.containsValue(namedElement)) {
					removeFromAllNamespaces(namedElement);
				}
			}
		}
		super.unsetTarget(target);
	}

	private boolean isRootModelUnset(EObject eObject) {
		if (eObject instanceof Model && eObject.eIsProxy()) {
			if (eObject instanceof InternalEObject) {
				final InternalEObject iEObject = (InternalEObject) eObject;
				return RootModelUris.isRootModelUri(iEObject.eProxyURI());
			}
		}
		return false;
	}

	@Override
	protected void addAdapter(Notifier notifier) {
		// EContentAdapter spreads through addAdapter, so this filter also decides which
		// descendants ever reach setTarget.
		if ((notifier instanceof org.eclipse.uml2.uml.Package || notifier instanceof Classifier)) {
			// 再監視登録するNotifierの種類を制限します。
			// NamedElementを個別に登録したり、Namespace以下のRelationshipを登録するとNotificationの過多でエラーになる場合があります。
			super.addAdapter(notifier);
		}
	}

	@Override
	public boolean isAdapterForType(Object type) {
		// Lets findAdapter pick this adapter out of an object's eAdapters through
		// EcoreUtil.getAdapter.
		return type == NamespaceObserver.class;
	}

	@Override
	public void notifyChanged(Notification notification) {
		// The queue is emptied before the notification is handled and filled only while super
		// handles it. The finally block empties it even when handling throws.
		try {
			pendingElements.clear();
			super.notifyChanged(notification);
			fireNotifications(pendingElements, notification);
		} finally {
			pendingElements.clear();
		}
	}

	@Override
	protected void selfAdapt(Notification notification) {
		if (!notification.isTouch()) {

			// Renaming a namespace queues every element recorded under it, since their labels may
			// depend on the name.
			if (notification.getNotifier() instanceof Namespace && notification.getEventType() == Notification.SET) {

				// Namespaceの名前が変更された時は名前が変更されたNamespaceに属する
				// 全てのNamedElementについて、Notificationを伝播します。
				if (notification.getFeature() == UMLPackage.Literals.NAMED_ELEMENT__NAME) {

					final Namespace namespace = (Namespace) notification.getNotifier();
					pendingElements.addAll(namespaceElements.get(namespace));
				}
			}
		}
		super.selfAdapt(notification);
	}

	@Override
	protected void handleContainment(Notification notification) {

		// Changes to non-containment features reach EContentAdapter unchanged.
		if (!isContainmentChange(notification)) {
			super.handleContainment(notification);
			return;
		}
		log.trace("### {}", eventTypeName(notification));
		log.trace("Notifier {}", notification.getNotifier());
		log.trace("Feature {}", notification.getFeature());
		log.trace("OldValue {}", notification.getOldValue());
		log.trace("NewValue {}\n", notification.getNewValue());

		// The cast holds because isContainmentChange accepts only Namespace notifiers.
		final Namespace namespace = (Namespace) notification.getNotifier();
		final Object oldValue = notification.getOldValue();
		final Object newValue = notification.getNewValue();
		// SET, MOVE and other event types queue nothing here.
		switch (notification.getEventType()) {
		case Notification.ADD:
			pendingElements.addAll(attachToNamespace(namespace, newValue));
			break;
		case Notification.ADD_MANY:
			for (Object object : (Collection<?>) newValue) {
				pendingElements.addAll(attachToNamespace(namespace, object));
			}
			break;
		case Notification.REMOVE:
			pendingElements.addAll(detachFromNamespace(namespace, oldValue));
			break;
		case Notification.REMOVE_MANY:
			for (Object object : (Collection<?>) oldValue) {
				pendingElements.addAll(detachFromNamespace(namespace, object));
			}
			break;
		}
		// Super runs after the bookkeeping and attaches or detaches the adapter, which triggers
		// setTarget or unsetTarget.
		super.handleContainment(notification);
	}

	/**
	 * Namespaceから指定したNamedElementを削除します。<br/>
	 * 削除したNamedElementは戻り値で返されます。<br/>
	 * @param namespace Namespace
	 * @param oldValue 削除するValue
	 * @return 削除したNamedElementのリスト
	 */
	private Set<NamedElement> detachFromNamespace(Namespace namespace, Object oldValue) {

		Objects.requireNonNull(namespace, "namespace");
		Objects.requireNonNull(oldValue, "oldValue");

		final Set<NamedElement> elements = new HashSet<NamedElement>();
		// Acts only if the removed element is recorded directly under this namespace. It is then
		// dropped from this namespace and from every namespace enclosing it.
		if (oldValue instanceof NamedElement) {
			if (namespaceElements.containsEntry(namespace, oldValue)) {
				final NamedElement namedElement = (NamedElement) oldValue;
				namespaceElements.remove(namespace, namedElement);
				removeElement(allNamespacesOf(namespace), namedElement);
				elements.add(namedElement);
			}
		}
		// A removed namespace's recorded elements are dropped from the parent and its enclosing
		// namespaces, but its own key keeps them. A Namespace value can pass both branches.
		if (oldValue instanceof Namespace) {
			final Collection<NamedElement> namedElements = namespaceElements.get((Namespace) oldValue);
			if (!namedElements.isEmpty()) {

				namespaceElements.get(namespace).removeAll(namedElements);
				removeElements(allNamespacesOf(namespace), namedElements);
				elements.addAll(namedElements);
			}
		}
		return elements;
	}

	/**
	 * Namespaceに指定したNamedElementを追加します。<br/>
	 * 追加したNamedElementは戻り値で返されます。<br/>
	 * @param namespace Namespace
	 * @param newValue 追加するValue
	 * @return 追加したNamedElementのリスト
	 */
	private Set<NamedElement> attachToNamespace(Namespace namespace, Object newValue) {

		Objects.requireNonNull(namespace, "namespace");
		Objects.requireNonNull(newValue, "newValue");

		final Set<NamedElement> elements = new HashSet<NamedElement>();
		if (newValue instanceof NamedElement) {
			// Only elements already observed somewhere are re-recorded; a newly added element that
			// was never observed is left out.
			if (namespaceElements.containsValue(newValue)) {
				final NamedElement namedElement = (NamedElement) newValue;
				namespaceElements.put(namespace, namedElement);
				putElement(allNamespacesOf(namespace), namedElement);
				elements.add(namedElement);
			}
		}
		// Example: Package Q holding recorded C is added to P inside M, which adds P→C and M→C.
		if (newValue instanceof Namespace) {
			final Collection<NamedElement> namedElements = namespaceElements.get((Namespace) newValue);
			if (!namedElements.isEmpty()) {

				namespaceElements.putAll(namespace, namedElements);
				putElements(allNamespacesOf(namespace), namedElements);
				elements.addAll(namedElements);
			}
		}
		return elements;
	}

	private boolean isContainmentChange(Notification notification) {

		Objects.requireNonNull(notification, "notification");

		// containmentに関わるイベントじゃない場合は除外します

		if (notification.isTouch()) {
			return false;
		}
		if (!(notification.getNotifier() instanceof Namespace)) {
			return false;
		}
		final Object feature = notification.getFeature();
		if (!(feature instanceof EReference)) {
			return false;
		}

		final EReference eReference = (EReference) feature;
		// Accepts packagedElement, or any reference whose type is Classifier or a subtype. For
		// example, nestedClassifier qualifies but ownedAttribute does not.
		if (feature != UMLPackage.Literals.PACKAGE__PACKAGED_ELEMENT && !UMLPackage.Literals.CLASSIFIER.isSuperTypeOf(eReference.getEReferenceType())) {
			return false;
		}

		return true;
	}

	private boolean putElement(Collection<Namespace> allNamespaces, NamedElement namedElement) {

		Objects.requireNonNull(allNamespaces, "allNamespaces");
		Objects.requireNonNull(namedElement, "namedElement");

		boolean changed = false;
		for (Namespace namespace : allNamespaces) {
			// True if at least one namespace gained the pair.
			changed |= namespaceElements.put(namespace, namedElement);
		}
		return changed;
	}

	private boolean putElements(Collection<Namespace> allNamespaces, Collection<NamedElement> namedElements) {

		Objects.requireNonNull(allNamespaces, "allNamespaces");
		Objects.requireNonNull(namedElements, "namedElements");

		boolean changed = false;
		for (Namespace namespace : allNamespaces) {
			changed |= namespaceElements.putAll(namespace, namedElements);
		}
		return changed;
	}

	private boolean removeElement(Collection<Namespace> allNamespaces, NamedElement namedElement) {

		Objects.requireNonNull(allNamespaces, "allNamespaces");
		Objects.requireNonNull(namedElement, "namedElement");

		boolean changed = false;
		for (Namespace namespace : allNamespaces) {
			changed |= namespaceElements.remove(namespace, namedElement);
		}
		return changed;
	}

	private boolean removeElements(Collection<Namespace> allNamespaces, Collection<NamedElement> namedElements) {

		Objects.requireNonNull(allNamespaces, "allNamespaces");
		Objects.requireNonNull(namedElements, "namedElements");

		boolean changed = false;
		for (Namespace namespace : allNamespaces) {
			// get returns a live view, so removeAll changes the multimap directly.
			changed |= namespaceElements.get(namespace).removeAll(namedElements);
		}
		return changed;
	}

	private boolean removeFromAllNamespaces(NamedElement namedElement) {

		Objects.requireNonNull(namedElement, "namedElement");

		boolean changed = false;
		// Iterate over a copy: removing a key's last value removes the key itself.
		for (Namespace namespace : new HashSet<Namespace>(namespaceElements.keySet())) {
			changed |= namespaceElements.remove(namespace, namedElement);
		}
		return changed;
	}

	/**
	 * 登録済みのNamedElementにNotificationを伝播します。<br/>
	 * @param eObjects 伝播対象のEObjectのリスト
	 * @param notification Notification
	 */
	private void fireNotifications(final Collection<? extends EObject> eObjects, final Notification notification) {

		Objects.requireNonNull(eObjects, "eObjects");
		Objects.requireNonNull(notification, "notification");

		eObjects.forEach(eObject -> fireNotification(eObject, notification));
	}

	private void fireNotification(EObject eObject, Notification notification) {
		// Reads the name through eGet, so every queued object must be a NamedElement.
		log.debug("%%%notify {}", eObject.eGet(UMLPackage.Literals.NAMED_ELEMENT__NAME));
		IChangeNotifier changeNotifier = getChangeNotifier(eObject);
		if (changeNotifier != null) {
			// The flags ask viewers to update the label only, not to refresh content.
			changeNotifier.fireNotifyChanged(new ViewerNotification(notification, eObject, false, true));
		}
	}

	private IChangeNotifier getChangeNotifier(EObject eObject) {
		// Prefers the item provider adapter. Falls back to the factory if that is an
		// IChangeNotifier; with neither, nothing is fired.
		final AdapterFactory aFactory = AdapterFactories.getAdapterFactory(eObject);
		if (aFactory != null) {
			final Adapter adapter = aFactory.adapt(eObject, IEditingDomainItemProvider.class);
			if (adapter instanceof IChangeNotifier) {
				return (IChangeNotifier) adapter;
			}
			if (aFactory instanceof IChangeNotifier) {
				return (IChangeNotifier) aFactory;
			}
		}
		return null;
	}

	private static String eventTypeName(Notification notification) {

		// Used only for trace logging.
		switch (notification.getEventType()) {
		case Notification.ADD:
			return "ADD";
		case Notification.ADD_MANY:
			return "ADD_MANY";
		case Notification.REMOVE:
			return "REMOVE";
		case Notification.REMOVE_MANY:
			return "REMOVE_MANY";
		case Notification.SET:
			return "SET";
		case Notification.UNSET:
			return "UNSET";
		case Notification.REMOVING_ADAPTER:
			return "REMOVING_ADAPTER";
		case Notification.RESOLVE:
			return "RESOLVE";
		case Notification.MOVE:
			return "MOVE";
		default:
			return "(unknown)";
		}
	}
}
