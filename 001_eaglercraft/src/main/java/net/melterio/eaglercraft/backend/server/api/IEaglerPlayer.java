package net.melterio.eaglercraft.backend.server.api;

/**
 * A registered player; PlayerObject is the platform's player type.
 */
public interface IEaglerPlayer<PlayerObject> {

}
