package app.uml.model;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.emf.common.EMFPlugin;

/**
 * The helper that an EMF plug-in class delegates its plug-in APIs to.
 */
public class PluginHelper extends EMFPlugin.InternalHelper {

	/**
	 * Passes the plug-in to EMF's helper and adds no behaviour of its own.
	 */
	public PluginHelper(Plugin plugin) {
		super(plugin);
	}
}
