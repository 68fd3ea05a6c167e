package net.melterio.eaglercraft.backend.server.api;

/**
 * The server that events come from; PlayerObject is the platform's player type.
 */
public interface IEaglerXServerAPI<PlayerObject> {

}
