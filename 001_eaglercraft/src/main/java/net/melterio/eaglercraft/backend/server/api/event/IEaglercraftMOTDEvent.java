package net.melterio.eaglercraft.backend.server.api.event;

import javax.annotation.Nonnull;

import net.melterio.eaglercraft.backend.server.api.query.IMOTDConnection;

/**
 * Extends only IBaseServerEvent and carries a connection rather than a player. Handlers may run in
 * parallel on several threads.
 */
public interface IEaglercraftMOTDEvent<PlayerObject> extends IBaseServerEvent<PlayerObject> {

	/**
	 * Gets the {@link IMOTDConnection} associated with this event
	 * 
	 * @return The {@link IMOTDConnection} associated with this event
	 * 
	 * @ThreadSafe Can be run from any thread
	 * 
	 * @EventThread The event can be fired asynchronously and multiple events
	 *              can be run in parallel by multiple threads. Note: The
	 *              {@link IMOTDConnection} object itself is thread safe and
	 *              thus can be used on any thread.
	 */
	@Nonnull
	IMOTDConnection getMOTDConnection();

}
