/*
 * Holds what the server keeps about one connected player and routes that player's traffic in both
 * directions. EaglerXServer.registerPlayer builds it. Later, the pipeline handler calls
 * packet.handlePacket(this), which lands on one of the handleClient overloads, and each overload
 * forwards to the matching manager. Outgoing traffic goes through sendEaglerMessage, which frames
 * a packet with GameMessageFraming and writes it to the channel. Both managers are created in the
 * constructor with a reference to this instance and their own config section, and the channel's
 * close listener ends their life.
 */
package net.melterio.eaglercraft.backend.server.base;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.UUID;

import net.melterio.eaglercraft.backend.server.api.IEaglerPlayer;
import net.melterio.eaglercraft.backend.server.base.dynamicresources.DynamicResourcesManager;
import net.melterio.eaglercraft.backend.server.base.dynamicsecrets.DynamicSecretsManager;
import net.melterio.eaglercraft.backend.util.ILoggerAdapter;
import net.melterio.eaglercraft.v1_8.socket.protocol.EaglerProtocol;
import net.melterio.eaglercraft.v1_8.socket.protocol.GameMessageFraming;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.GameMessageHandler;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.GameMessagePacket;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.client.CPacketDynamicResourcesEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.client.CPacketDynamicSecretsEAG;

/**
 * One connected player: its channel, the protocol and capabilities negotiated at handshake, and
 * its two capability channels. Client packets read off the channel are handed to it.
 */
public class EaglerPlayerInstance<PlayerObject> implements IEaglerPlayer<PlayerObject>, GameMessageHandler {

	private final EaglerXServer<PlayerObject> server;
	private final Channel channel;
	private final EaglerProtocol protocol;
	/**
	 * Maps each capability UUID to its negotiated version. It is kept as the map that was passed
	 * in. A key that is absent means the capability was not negotiated.
	 */
	private final Map<UUID, Integer> capabilities;
	/**
	 * Inside this class the platform's player object is read only by toString.
	 */
	private final PlayerObject playerObject;
	private final DynamicResourcesManager<PlayerObject> dynamicResourcesManager;
	private final DynamicSecretsManager<PlayerObject> dynamicSecretsManager;

	EaglerPlayerInstance(EaglerXServer<PlayerObject> server, Channel channel, EaglerProtocol protocol,
			Map<UUID, Integer> capabilities, PlayerObject playerObject) {
		this.server = server;
		this.channel = channel;
		this.protocol = protocol;
		this.capabilities = capabilities;
		this.playerObject = playerObject;
		// The managers read the protocol and capabilities above in their constructors.
		this.dynamicResourcesManager = new DynamicResourcesManager<>(this, server.getConfig().getDynamicResources());
		this.dynamicSecretsManager = new DynamicSecretsManager<>(this, server.getConfig().getDynamicSecrets());
	}

	public EaglerXServer<PlayerObject> getEaglerXServer() {
		return server;
	}

	public Channel getChannel() {
		return channel;
	}

	public EaglerProtocol getEaglerProtocol() {
		return protocol;
	}

	/**
	 * True when the capability was negotiated at this version or a higher one.
	 */
	public boolean hasExtendedCapability(UUID capability, int version) {
		// For example, with the capability negotiated at 1, asking for version 1 gives true and
		// asking for version 2 gives false. An absent capability gives null, which the null check
		// turns into false before any unboxing.
		Integer negotiated = capabilities.get(capability);
		return negotiated != null && negotiated >= version;
	}

	/**
	 * The negotiated version, 0 when there is none.
	 */
	public int getExtendedCapability(UUID capability) {
		return capabilities.getOrDefault(capability, 0);
	}

	public ILoggerAdapter logger() {
		return server.logger();
	}

	public DynamicResourcesManager<PlayerObject> getDynamicResourcesManager() {
		return dynamicResourcesManager;
	}

	public DynamicSecretsManager<PlayerObject> getDynamicSecretsManager() {
		return dynamicSecretsManager;
	}

	public void sendEaglerMessage(GameMessagePacket packet) {
		// encode builds the whole frame in memory first. An UncheckedIOException from it therefore
		// reaches the caller before anything is written to the channel.
		channel.writeAndFlush(GameMessageFraming.encode(packet));
	}

	@Override
	public void handleClient(CPacketDynamicResourcesEAG packet) {
		// Reached from the pipeline handler through handlePacket. Server-bound packets do not land
		// here: they fall to the empty defaults in GameMessageHandler.
		dynamicResourcesManager.handleClientPacket(packet);
	}

	@Override
	public void handleClient(CPacketDynamicSecretsEAG packet) {
		dynamicSecretsManager.handleClientPacket(packet);
	}

	@Override
	public String toString() {
		// The malformed-packet warning in EaglerXServer prints the player through this.
		return "EaglerPlayerInstance[" + playerObject + "]";
	}

}
