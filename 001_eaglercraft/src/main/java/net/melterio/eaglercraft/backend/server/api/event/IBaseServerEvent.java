package net.melterio.eaglercraft.backend.server.api.event;

import javax.annotation.Nonnull;

import net.melterio.eaglercraft.backend.server.api.IEaglerXServerAPI;

/**
 * Root of every server event; PlayerObject is the platform's player type.
 */
public interface IBaseServerEvent<PlayerObject> {

	/**
	 * Gets the {@link IEaglerXServerAPI} associated with this event
	 * 
	 * @return The {@link IEaglerXServerAPI} associated with this event
	 */
	@Nonnull
	IEaglerXServerAPI<PlayerObject> getServerAPI();

}
