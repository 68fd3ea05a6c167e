package net.melterio.eaglercraft.backend.server.api;

/**
 * A connection before the profile data packet has arrived.
 */
public interface IEaglerPendingConnection {

}
