package net.melterio.eaglercraft.backend.server.api.query;

/**
 * A connection that asked for the MOTD.
 */
public interface IMOTDConnection {

}
