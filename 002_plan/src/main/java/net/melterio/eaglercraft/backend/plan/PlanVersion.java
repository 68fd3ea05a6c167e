/*
 * Holds fixed brand, author and version strings that identify the plugin, exposed as public
 * constants.
 */
package net.melterio.eaglercraft.backend.plan;

public class PlanVersion {

	public static final String PLUGIN_BRAND = "EaglercraftXPlan";
	public static final String PLUGIN_AUTHOR = "sample_dev01";
	public static final String PLUGIN_VERSION = "1.0.1";

}
