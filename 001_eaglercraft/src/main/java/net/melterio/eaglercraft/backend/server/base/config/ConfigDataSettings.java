/*
 * Holds the plug-in settings as Gson reads them. load parses one JSON object into this class, and
 * its nested objects fill the two section classes that each player's managers receive. The naming
 * policy turns every Java field name into a snake_case key. For example, enableDynamicResources is
 * read from enable_dynamic_resources inside the dynamic_resources object.
 */
package net.melterio.eaglercraft.backend.server.base.config;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The settings file: a JSON object whose keys are the field names in snake_case.
 */
public class ConfigDataSettings {

	/**
	 * Built once and shared by every load call.
	 */
	private static final Gson GSON = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

	public static class ConfigDataDynamicResources {

		/**
		 * A key missing from the file leaves its field at the Java default, false or 0, because
		 * Gson fills only the keys that are present.
		 */
		private boolean enableDynamicResources;
		private long probeTimeoutMs;
		private int maxPayloadBytes;
		private int maxAssetBytes;
		private int maxEventsPerSecond;

		public boolean isEnableDynamicResources() {
			return enableDynamicResources;
		}

		public long getProbeTimeoutMs() {
			return probeTimeoutMs;
		}

		public int getMaxPayloadBytes() {
			return maxPayloadBytes;
		}

		public int getMaxAssetBytes() {
			return maxAssetBytes;
		}

		public int getMaxEventsPerSecond() {
			return maxEventsPerSecond;
		}

	}

	public static class ConfigDataDynamicSecrets {

		private boolean enableDynamicSecrets;
		private long probeTimeoutMs;
		private long requestTimeoutMs;
		private int maxPayloadBytes;
		private int maxRequestsPerSecond;

		public boolean isEnableDynamicSecrets() {
			return enableDynamicSecrets;
		}

		public long getProbeTimeoutMs() {
			return probeTimeoutMs;
		}

		public long getRequestTimeoutMs() {
			return requestTimeoutMs;
		}

		public int getMaxPayloadBytes() {
			return maxPayloadBytes;
		}

		public int getMaxRequestsPerSecond() {
			return maxRequestsPerSecond;
		}

	}

	/**
	 * A section missing from the file stays null, and its getter then returns null.
	 */
	private ConfigDataDynamicResources dynamicResources;
	private ConfigDataDynamicSecrets dynamicSecrets;

	public static ConfigDataSettings load(Reader reader) {
		return GSON.fromJson(reader, ConfigDataSettings.class);
	}

	/**
	 * The settings.json shipped with the plug-in.
	 */
	public static ConfigDataSettings loadDefault() {
		// getResourceAsStream gives null when settings.json is not on the classpath, and the
		// InputStreamReader constructor then throws NullPointerException.
		return load(new InputStreamReader(ConfigDataSettings.class.getResourceAsStream("/settings.json"),
				StandardCharsets.UTF_8));
	}

	public ConfigDataDynamicResources getDynamicResources() {
		return dynamicResources;
	}

	public ConfigDataDynamicSecrets getDynamicSecrets() {
		return dynamicSecrets;
	}

}
