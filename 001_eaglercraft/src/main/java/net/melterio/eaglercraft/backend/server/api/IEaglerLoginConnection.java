package net.melterio.eaglercraft.backend.server.api;

/**
 * A connection after the profile data packet, before the platform's login handler has it.
 */
public interface IEaglerLoginConnection {

}
