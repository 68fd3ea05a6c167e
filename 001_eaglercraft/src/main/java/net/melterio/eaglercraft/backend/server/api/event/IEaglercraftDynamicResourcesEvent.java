package net.melterio.eaglercraft.backend.server.api.event;

import javax.annotation.Nonnull;

/**
 * Fired when the player's client sends an event over the
 * {@code eagler:dynamicresources} channel. The event is delivered as a JSON
 * string.
 */
public interface IEaglercraftDynamicResourcesEvent<PlayerObject> extends IBasePlayerEvent<PlayerObject> {

	/**
	 * Gets the raw JSON event payload sent by the client.
	 *
	 * @return The event JSON string
	 */
	@Nonnull
	String getEventJson();

}
