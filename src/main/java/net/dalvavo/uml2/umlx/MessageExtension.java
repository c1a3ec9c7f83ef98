/*
 * Extension data for a UML Message: a settable activator and a read-only predecessor.
 */
package net.dalvavo.uml2.umlx;

import net.dalvavo.model.extension.Prunable;

import org.eclipse.uml2.uml.Message;

public interface MessageExtension extends Prunable {

    Message getActivator();

    void setActivator(Message value);

    Message getPredecessor();

}
