package net.melterio.eaglercraft.backend.server.api.event;

/**
 * Fired when the player's client enables the {@code eagler:dynamicsecrets}
 * plugin capability channel.
 */
public interface IEaglercraftDynamicSecretsReadyEvent<PlayerObject> extends IBasePlayerEvent<PlayerObject> {

	/**
	 * Gets the protocol version reported by the client hello message.
	 *
	 * @return The protocol version
	 */
	int getProtocolVersion();

	/**
	 * Gets whether the client reported cloud availability.
	 *
	 * @return {@code true} if cloud storage is available
	 */
	boolean isCloudAvailable();

}
