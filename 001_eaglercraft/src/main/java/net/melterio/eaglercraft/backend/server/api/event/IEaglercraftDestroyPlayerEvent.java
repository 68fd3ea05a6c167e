/*
 * A player event that adds no members beyond the player and server API.
 */
package net.melterio.eaglercraft.backend.server.api.event;

public interface IEaglercraftDestroyPlayerEvent<PlayerObject> extends IBasePlayerEvent<PlayerObject> {

}
