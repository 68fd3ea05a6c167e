package net.melterio.eaglercraft.backend.server.api.event;

import javax.annotation.Nonnull;

import net.melterio.eaglercraft.backend.server.api.IEaglerLoginConnection;

/**
 * Base for events between receipt of the profile data packet and the platform's login handler.
 */
public interface IBaseLoginEvent<PlayerObject> extends IBaseServerEvent<PlayerObject> {

	/**
	 * Gets the {@link IEaglerLoginConnection} associated with this
	 * event. (The player's WebSocket connection after receiving the profile
	 * data packet but before the platform's login handler receives it)
	 * 
	 * @return The {@link IEaglerLoginConnection} associated with this event
	 */
	@Nonnull
	IEaglerLoginConnection getLoginConnection();

}
