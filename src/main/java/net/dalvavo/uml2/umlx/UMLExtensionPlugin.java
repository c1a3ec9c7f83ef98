/*
 * Eclipse bundle for umlx that attaches a PluginHelper; ensureInitialized creates one only when no
 * bundle has registered yet.
 */
package net.dalvavo.uml2.umlx;

import app.uml.model.PluginHelper;

public class UMLExtensionPlugin extends UMLXPlugin.EclipseBundle {

	public UMLExtensionPlugin() {
		this.helper = new PluginHelper(this);
	}

	public static void ensureInitialized() {
		if (UMLXPlugin.getPlugin() == null) {
			new UMLExtensionPlugin();
		}
	}

}
