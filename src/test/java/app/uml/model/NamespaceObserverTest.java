/*
 * Tests NamespaceObserver, which by these assertions turns renames of an element's enclosing
 * namespaces into viewer label updates for that element. The model sits in an XMI resource inside
 * an editing domain whose adapter factory records every notification it fires. firedForObserved
 * filters that record down to the observed class and clears it, so each call sees only what
 * happened since the previous one. Only observed is registered, and sibling serves as the
 * unobserved counterpart. The last test covers RootModelUris.
 */
package app.uml.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.provider.ViewerNotification;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

class NamespaceObserverTest {
	/**
	 * The listener added in the constructor records everything this composed factory fires into
	 * the fired list.
	 */
	final ComposedAdapterFactory adapterFactory = new ComposedAdapterFactory(new ReflectiveItemProviderAdapterFactory());
	final AdapterFactoryEditingDomain domain = new AdapterFactoryEditingDomain(adapterFactory, new BasicCommandStack());
	final List<Notification> fired = new ArrayList<>();
	final Resource resource = new XMIResourceImpl(URI.createURI("model.xmi"));
	final Model model = UMLFactory.eINSTANCE.createModel();
	final org.eclipse.uml2.uml.Package pkg = model.createNestedPackage("pkg");
	final org.eclipse.uml2.uml.Package other = model.createNestedPackage("other");
	final org.eclipse.uml2.uml.Class observed = pkg.createOwnedClass("Observed", false);
	final org.eclipse.uml2.uml.Class sibling = pkg.createOwnedClass("Sibling", false);

	NamespaceObserverTest() {
		adapterFactory.addListener(fired::add);
		resource.getContents().add(model);
		// The domain's resource set supplies the editing domain for objects inside it, so the
		// model is added there before observe is called.
		domain.getResourceSet().getResources().add(resource);
		NamespaceObserver.observe(observed);
	}

	/** The viewer notifications fired for the observed class since the last call. */
	List<ViewerNotification> firedForObserved() {
		// Keeps only viewer notifications whose element is the observed class, dropping those for
		// any other element.
		List<ViewerNotification> result = fired.stream().filter(n -> n instanceof ViewerNotification && ((ViewerNotification) n).getElement() == observed)
				.map(n -> (ViewerNotification) n).collect(Collectors.toList());
		fired.clear();
		return result;
	}

	@Test
	void renamingANamespaceUpdatesTheObservedLabel() {
		pkg.setName("renamed");
		List<ViewerNotification> notifications = firedForObserved();
		// One rename of the direct namespace gives exactly one label update, with no content
		// refresh, carrying the package as notifier and the new name as value.
		assertEquals(1, notifications.size());
		assertTrue(notifications.get(0).isLabelUpdate());
		assertFalse(notifications.get(0).isContentRefresh());
		assertSame(pkg, notifications.get(0).getNotifier());
		assertEquals("renamed", notifications.get(0).getNewValue());

		// Renaming an outer namespace, the model itself, also reaches the observed class.
		model.setName("M2");
		assertEquals(1, firedForObserved().size());
		assertTrue(NamespaceObserver.isObserved(observed));
		assertFalse(NamespaceObserver.isObserved(sibling));
	}

	@Test
	void aMovedElementFollowsItsNewNamespace() {
		// The move itself fires notifications for the observed class.
		other.getPackagedElements().add(observed);
		assertFalse(firedForObserved().isEmpty());
		other.setName("other2");
		assertEquals(1, firedForObserved().size());
		// After the move the old package is no longer watched, so renaming it fires nothing for
		// the class.
		pkg.setName("pkg2");
		assertTrue(firedForObserved().isEmpty());
	}

	@Test
	void unobservingStopsTheNotifications() {
		NamespaceObserver.unobserve(observed);
		assertFalse(NamespaceObserver.isObserved(observed));
		pkg.setName("renamed");
		assertTrue(firedForObserved().isEmpty());
	}

	@Test
	void aPropertyWithoutItsOwnAdapterIsObservedAndReleased() {
		// A property inside the observed class, which the test expects can be observed and
		// released on its own.
		Property property = observed.createOwnedAttribute("p", null);
		NamespaceObserver.observe(property);
		assertTrue(NamespaceObserver.isObserved(property));
		NamespaceObserver.unobserve(property);
		assertFalse(NamespaceObserver.isObserved(property));
	}

	@Test
	void unloadingTheRootModelEndsTheObservation() {
		// Unloading turns the root model into a proxy, and the observation is expected to end, so
		// later renames report nothing.
		resource.unload();
		assertTrue(model.eIsProxy());
		assertFalse(NamespaceObserver.isObserved(observed));
		pkg.setName("renamed");
		assertTrue(firedForObserved().isEmpty());
	}

	@Test
	void rootModelUrisNameRootsByPosition() {
		// Fragments / and /N name roots by position, while a path into contents, a fragment not
		// starting with a slash, or no fragment at all do not.
		assertTrue(RootModelUris.isRootModelUri(URI.createURI("m.uml#/")));
		assertTrue(RootModelUris.isRootModelUri(URI.createURI("m.uml#/1")));
		assertFalse(RootModelUris.isRootModelUri(URI.createURI("m.uml#//@packagedElement.0")));
		assertFalse(RootModelUris.isRootModelUri(URI.createURI("m.uml#_x1")));
		assertFalse(RootModelUris.isRootModelUri(URI.createURI("m.uml")));
	}
}
