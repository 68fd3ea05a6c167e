package net.melterio.eaglercraft.backend.server.api.event;

import javax.annotation.Nonnull;

import net.melterio.eaglercraft.backend.server.api.IEaglerPlayer;

/**
 * Base for events tied to a player, typed by the platform's player class.
 */
public interface IBasePlayerEvent<PlayerObject> extends IBaseServerEvent<PlayerObject> {

	/**
	 * Gets the {@link IEaglerPlayer} associated with this event
	 * 
	 * @return The {@link IEaglerPlayer} associated with this event
	 */
	@Nonnull
	IEaglerPlayer<PlayerObject> getPlayer();

}
