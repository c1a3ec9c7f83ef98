package net.dalvavo.model.extension;

import org.eclipse.emf.ecore.EObject;

/**
 * An extension object that can be pruned from its owner while it holds nothing.
 */
public interface Prunable extends EObject {

    /**
     * Backs the derived, unchangeable empty attribute, which is never stored.
     */
    boolean isEmpty();

}
