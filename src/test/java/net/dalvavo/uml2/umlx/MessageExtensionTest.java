/*
 * Exercises the MessageExtension model object, which is attached to a UML Message through an
 * EAnnotation keyed by the extension package URI. The tests cover its activator reference through
 * both the generated API and reflective eGet/eSet/eUnset, and its derived predecessor. They also
 * cover XMI persistence through a UML resource set, and dispatch by the generated switch and
 * adapter factory. Each test starts from one interaction whose messages first, second and third
 * have send events created in that fragment order.
 */
package net.dalvavo.uml2.umlx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.uml.model.UMLExtensionAdapterFactory;
import app.uml.model.UMLExtensionSwitch;

import net.dalvavo.model.extension.Prunable;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageOccurrenceSpecification;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resources.util.UMLResourcesUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageExtensionTest {
	/**
	 * JUnit 5 creates a new test instance per method by default, so every test gets a fresh
	 * interaction and fresh messages.
	 */
	final Interaction interaction = UMLFactory.eINSTANCE.createInteraction();
	final Message first = send("first");
	final Message second = send("second");
	final Message third = send("third");

	/**
	 * Creates a named message together with a MessageOccurrenceSpecification fragment appended to
	 * the interaction, linked both ways. The fragment order is what the predecessor derivation
	 * reads.
	 */
	Message send(String name) {
		Message message = interaction.createMessage(name);
		MessageOccurrenceSpecification sendEvent = (MessageOccurrenceSpecification) interaction.createFragment(name + "Send", UMLPackage.Literals.MESSAGE_OCCURRENCE_SPECIFICATION);
		sendEvent.setMessage(message);
		message.setSendEvent(sendEvent);
		return message;
	}

	/**
	 * Attaches a new extension to the message by putting it in the contents of an annotation whose
	 * source is the extension package URI; the save/load test finds it again the same way.
	 */
	static MessageExtension extend(Message message) {
		MessageExtension extension = UMLExtensionFactory.factoryInstance.createMessageExtension();
		message.createEAnnotation(UMLExtensionPackage.PACKAGE_URI).getContents().add(extension);
		return extension;
	}

	@Test
	void extensionKeepsItsActivatorAndDerivesItsPredecessor() {
		// The package must be registered under its URI, or the annotation source and the reload
		// below could not resolve it.
		assertSame(UMLExtensionPackage.eINSTANCE, EPackage.Registry.INSTANCE.getEPackage(UMLExtensionPackage.PACKAGE_URI));
		MessageExtension extension = extend(third);
		List<Notification> notifications = new ArrayList<>();
		extension.eAdapters().add(new AdapterImpl() {
			@Override
			public void notifyChanged(Notification notification) {
				notifications.add(notification);
			}
		});

		// The empty flag tracks whether the activator is set: true before setActivator, false
		// after, and true again after eUnset.
		assertTrue(extension.isEmpty());
		extension.setActivator(first);
		assertFalse(extension.isEmpty());
		assertEquals(Notification.SET, notifications.get(0).getEventType());
		assertEquals(UMLExtensionPackage.Literals.ACTIVATOR_REFERENCE, notifications.get(0).getFeature());
		// Send events are ordered first, second, third, so the message before third is second,
		// even though the activator points at first.
		assertSame(second, extension.getPredecessor());

		// The empty flag is looked up by name on the EClass, so renaming that feature in the model
		// breaks this line.
		EStructuralFeature empty = UMLExtensionPackage.Literals.MESSAGE_EXTENSION_CLASS.getEStructuralFeature("empty");
		assertEquals(false, extension.eGet(empty));
		assertSame(first, extension.eGet(UMLExtensionPackage.Literals.ACTIVATOR_REFERENCE));
		assertSame(second, extension.eGet(UMLExtensionPackage.Literals.PREDECESSOR_REFERENCE));
		// The derived predecessor reports as set whenever it has a value.
		assertTrue(extension.eIsSet(UMLExtensionPackage.Literals.PREDECESSOR_REFERENCE));
		extension.eSet(UMLExtensionPackage.Literals.ACTIVATOR_REFERENCE, second);
		assertSame(second, extension.getActivator());
		extension.eUnset(UMLExtensionPackage.Literals.ACTIVATOR_REFERENCE);
		assertFalse(extension.eIsSet(UMLExtensionPackage.Literals.ACTIVATOR_REFERENCE));
		assertTrue(extension.isEmpty());

		// The predecessor follows the order of the send events.
		interaction.getFragments().move(0, (MessageOccurrenceSpecification) third.getSendEvent());
		// After the move the order is thirdSend, firstSend, secondSend: third is now earliest and
		// has no predecessor, while first's predecessor becomes third.
		assertNull(extension.getPredecessor());
		assertSame(third, extend(first).getPredecessor());
	}

	@Test
	void predecessorIsNullWithoutSendEventOrInteraction() {
		// first's send event is the earliest fragment, so nothing precedes it.
		assertNull(extend(first).getPredecessor());
		second.setSendEvent(null);
		// Without a send event there is no position in the fragments to look back from.
		assertNull(extend(second).getPredecessor());
		// A message created outside any interaction has no fragments to search.
		assertNull(extend(UMLFactory.eINSTANCE.createMessage()).getPredecessor());
		// An extension not contained in any message has nothing to derive from.
		assertNull(UMLExtensionFactory.factoryInstance.createMessageExtension().getPredecessor());
	}

	@Test
	void extensionSurvivesASaveAndLoad(@TempDir File dir) throws Exception {
		Model model = UMLFactory.eINSTANCE.createModel();
		// The interaction must be contained in the model so that it is saved into the resource.
		model.getPackagedElements().add(interaction);
		extend(third).setActivator(first);
		URI uri = URI.createFileURI(new File(dir, "messages.uml").getAbsolutePath());
		// UMLResourcesUtil.init registers the UML packages and resource factories on the set, so a
		// .uml file can be saved and loaded outside Eclipse.
		Resource resource = UMLResourcesUtil.init(new ResourceSetImpl()).createResource(uri);
		resource.getContents().add(model);
		resource.save(null);

		// A separate resource set forces a real reload. The loaded objects are new, so they are
		// found by name rather than compared with the originals.
		ResourceSet loaded = UMLResourcesUtil.init(new ResourceSetImpl());
		Interaction copy = (Interaction) ((Model) loaded.getResource(uri, true).getContents().get(0)).getPackagedElements().get(0);
		Message thirdCopy = copy.getMessage("third");
		MessageExtension extension = (MessageExtension) thirdCopy.getEAnnotation(UMLExtensionPackage.PACKAGE_URI).getContents().get(0);
		assertSame(copy.getMessage("first"), extension.getActivator());
		// The predecessor is not stored. Here it is derived again from the reloaded send-event
		// order, which the save kept.
		assertSame(copy.getMessage("second"), extension.getPredecessor());
	}

	@Test
	void switchAndAdapterFactoryDispatchOnTheExtensionPackage() {
		MessageExtension extension = extend(first);
		assertEquals("message", new UMLExtensionSwitch<String>() {
			@Override
			public String caseMessageExtension(MessageExtension object) {
				return "message";
			}
		}.doSwitch(extension));
		// Only casePrunable is overridden, so this result shows the switch falls through from
		// caseMessageExtension to the Prunable supertype.
		assertEquals("prunable", new UMLExtensionSwitch<String>() {
			@Override
			public String casePrunable(Prunable object) {
				return "prunable";
			}
		}.doSwitch(extension));
		// With no case overridden, every case returns null and doSwitch ends in defaultCase.
		assertEquals("default", new UMLExtensionSwitch<String>() {
			@Override
			public String defaultCase(EObject object) {
				return "default";
			}
		}.doSwitch(extension));

		UMLExtensionAdapterFactory factory = new UMLExtensionAdapterFactory();
		assertTrue(factory.isFactoryForType(UMLExtensionPackage.eINSTANCE));
		assertTrue(factory.isFactoryForType(extension));
		// A UML message and the UML package are outside the extension package, so the factory
		// rejects both.
		assertFalse(factory.isFactoryForType(first));
		assertFalse(factory.isFactoryForType(UMLPackage.eINSTANCE));
	}
}
