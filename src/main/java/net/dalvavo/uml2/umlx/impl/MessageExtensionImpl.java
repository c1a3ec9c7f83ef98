/*
 * Runtime object for MessageExtension: it keeps the activator as a plain field with lazy proxy
 * resolution and change notifications, and computes the predecessor on every request from the
 * Message that owns this extension, via ExtensionUtil and MessageResolver. The reflective eGet,
 * eSet, eUnset and eIsSet map the package's feature IDs onto these accessors, so generic EMF code
 * sees the same values as the typed getters. The extension counts as empty exactly when no
 * activator is set.
 */
package net.dalvavo.uml2.umlx.impl;

import app.uml.model.MessageResolver;

import net.dalvavo.model.extension.ExtensionUtil;
import net.dalvavo.uml2.umlx.MessageExtension;
import net.dalvavo.uml2.umlx.UMLExtensionPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.eclipse.uml2.uml.Message;

public class MessageExtensionImpl extends MinimalEObjectImpl.Container implements MessageExtension {

	protected final static boolean DEFAULT_VALUE = false;

	/**
	 * Instances come from UMLExtensionFactoryImpl.createMessageExtension.
	 */
	protected MessageExtensionImpl() { }

	@Override
	protected EClass eStaticClass() {
		return UMLExtensionPackage.Literals.MESSAGE_EXTENSION_CLASS;
	}

	// empty as long as no activator is set
	@Override
	public boolean isEmpty() { return !eIsSet(UMLExtensionPackage.ACTIVATOR_FEATURE_ID); }

	/**
	 * Null means unset; it may hold an unresolved proxy until getActivator replaces it.
	 */
	protected Message activator;

	@Override
	public Message getActivator() {
		// The resolved object is stored back so later calls skip resolution; a RESOLVE
		// notification goes out only when resolution produced a different object and listeners
		// exist.
		if (activator != null && activator.eIsProxy()) {
			InternalEObject oldActivator = (InternalEObject)activator;
			activator = (Message)eResolveProxy(oldActivator);
			if (activator != oldActivator) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, UMLExtensionPackage.ACTIVATOR_FEATURE_ID, oldActivator, activator));
			}
		}
		return activator;
	}

	/**
	 * Returns the raw field, including an unresolved proxy.
	 */
	public Message basicGetActivator() { return activator; }

	@Override
	public void setActivator(Message newActivator) {
		// No equality check, so a SET notification is sent even when the new value equals the old
		// one.
		Message oldActivator = activator;
		activator = newActivator;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, UMLExtensionPackage.ACTIVATOR_FEATURE_ID, oldActivator, activator));
	}

	@Override
	public Message getPredecessor() {
		// Recomputed on each call; a resolved proxy is returned but neither cached nor announced.
		Message predecessor = basicGetPredecessor();
		if (predecessor != null && predecessor.eIsProxy()) {
			return (Message)eResolveProxy((InternalEObject)predecessor);
		}
		return predecessor;
	}

	public Message basicGetPredecessor() {
		// Only an owner that is a Message yields a predecessor; any other or missing owner gives
		// null.
		EObject prunableOwner = ExtensionUtil.getOwner(this);
		if(prunableOwner instanceof Message) {
			return MessageResolver.findPredecessor((Message)prunableOwner);
		}
		return null;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			// The resolve flag chooses between the proxy-resolving getter and the raw value; the
			// empty feature returns a Boolean.
			case UMLExtensionPackage.EMPTY_FEATURE_ID:
				return isEmpty();
			case UMLExtensionPackage.ACTIVATOR_FEATURE_ID:
				if (resolve) return getActivator();
				return basicGetActivator();
			case UMLExtensionPackage.PREDECESSOR_FEATURE_ID:
				if (resolve) return getPredecessor();
				return basicGetPredecessor();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			// Only the activator is writable; the derived predecessor and the empty flag fall
			// through to the base class.
			case UMLExtensionPackage.ACTIVATOR_FEATURE_ID:
				setActivator((Message)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case UMLExtensionPackage.ACTIVATOR_FEATURE_ID:
				// Unsetting stores null, so afterwards eIsSet for the activator is false and
				// isEmpty is true.
				setActivator(null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case UMLExtensionPackage.EMPTY_FEATURE_ID:
				// The empty feature reports as set when the extension is empty; the predecessor
				// reports as set only after computing it, which walks the owner.
				return isEmpty();
			case UMLExtensionPackage.ACTIVATOR_FEATURE_ID:
				return activator != null;
			case UMLExtensionPackage.PREDECESSOR_FEATURE_ID:
				return basicGetPredecessor() != null;
		}
		return super.eIsSet(featureID);
	}

}
