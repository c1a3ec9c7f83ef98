package net.dalvavo.uml2.umlx;

import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.util.ResourceLocator;

/**
 * The resource locator and getPlugin return null until an EclipseBundle has been constructed.
 */
public final class UMLXPlugin extends EMFPlugin {
	/**
	 * Keep track of the singleton.
	 */
	public static final UMLXPlugin INSTANCE = new UMLXPlugin();

	private static EclipseBundle plugin;

	/**
	 * Create the instance.
	 */
	public UMLXPlugin() {
		super(new ResourceLocator[] {});
	}

	/**
	 * Returns the singleton instance of the Eclipse plugin.
	 * @return the singleton instance.
	 */
	@Override
	public ResourceLocator getPluginResourceLocator() {
		return plugin;
	}

	/**
	 * Returns the singleton instance of the Eclipse plugin.
	 * @return the singleton instance.
	 */
	public static EclipseBundle getPlugin() {
		return plugin;
	}

	/**
	 * The actual implementation of the Eclipse <b>Plugin</b>.
	 */
	public static class EclipseBundle extends EMFPlugin.EclipsePlugin {
		/**
		 * Each new bundle overwrites the static reference, so the last one constructed wins.
		 */
		public EclipseBundle() { plugin = this; }
	}

}
