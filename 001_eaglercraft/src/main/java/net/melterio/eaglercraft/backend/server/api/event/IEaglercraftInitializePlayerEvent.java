package net.melterio.eaglercraft.backend.server.api.event;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Entries put in getExtraProfileData are appended to the profile data packet sent to the login
 * handler.
 */
public interface IEaglercraftInitializePlayerEvent<PlayerObject> extends IBasePlayerEvent<PlayerObject> {

	/**
	 * Gets a {@link Map} of extra profile data to append to the profile data packet
	 * that will be sent to the platform's login handler
	 * 
	 * @return The extra profile data {@link Map}
	 */
	@Nonnull
	Map<String, byte[]> getExtraProfileData();

}
