package net.melterio.eaglercraft.backend.server.api;

/**
 * A player's WebSocket connection.
 */
public interface IEaglerConnection {

}
