package net.melterio.eaglercraft.backend.server.api.event;

import javax.annotation.Nonnull;

import net.melterio.eaglercraft.backend.server.api.IEaglerPendingConnection;

/**
 * Base for events that fire before the profile data packet has arrived.
 */
public interface IBaseHandshakeEvent<PlayerObject> extends IBaseServerEvent<PlayerObject> {

	/**
	 * Gets the {@link IEaglerPendingConnection} associated with this
	 * event. (The player's WebSocket connection before receiving the profile
	 * data packet)
	 * 
	 * @return The {@link IEaglerPendingConnection} associated with this event
	 */
	@Nonnull
	IEaglerPendingConnection getPendingConnection();

}
