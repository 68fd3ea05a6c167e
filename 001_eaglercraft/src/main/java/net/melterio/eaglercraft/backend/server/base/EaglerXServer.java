/*
 * Ties a player's Netty channel to the plug-in once the host has finished its handshake. The host
 * creates the server with settings, a logger and an event sink, and the server owns one
 * EventDispatcher built on that sink. registerPlayer builds the EaglerPlayerInstance, whose
 * managers read their config from this server. It then appends a handler that decodes each
 * incoming ByteBuf into a packet and dispatches it to the player. Next it attaches a close
 * listener that tears down both managers and fires the destroy event. Only after all of that does
 * it tell both managers the player is registered.
 */
package net.melterio.eaglercraft.backend.server.base;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.melterio.eaglercraft.backend.server.api.IEaglerXServerAPI;
import net.melterio.eaglercraft.backend.server.api.event.IBaseServerEvent;
import net.melterio.eaglercraft.backend.server.base.config.ConfigDataSettings;
import net.melterio.eaglercraft.backend.util.ILoggerAdapter;
import net.melterio.eaglercraft.v1_8.socket.protocol.EaglerProtocol;
import net.melterio.eaglercraft.v1_8.socket.protocol.GameMessageFraming;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.GameMessagePacket;

/**
 * The plug-in's server, created by the host with the settings, its logger and the sink where its
 * event listeners are. The host registers each player's connection once its handshake is done.
 */
public class EaglerXServer<PlayerObject> implements IEaglerXServerAPI<PlayerObject> {

	private final ConfigDataSettings config;
	private final ILoggerAdapter logger;
	private final EventDispatcher<PlayerObject> eventDispatcher;

	public EaglerXServer(ConfigDataSettings config, ILoggerAdapter logger,
			Consumer<IBaseServerEvent<PlayerObject>> eventSink) {
		this.config = config;
		this.logger = logger;
		// The dispatcher gets this server, so every event reports it as getServerAPI.
		this.eventDispatcher = new EventDispatcher<>(this, eventSink);
	}

	public ConfigDataSettings getConfig() {
		return config;
	}

	public ILoggerAdapter logger() {
		return logger;
	}

	public EventDispatcher<PlayerObject> eventDispatcher() {
		return eventDispatcher;
	}

	/**
	 * Reads the player's packets off the channel from now on, and destroys the player when the
	 * channel closes.
	 */
	public EaglerPlayerInstance<PlayerObject> registerPlayer(Channel channel, EaglerProtocol protocol,
			Map<UUID, Integer> capabilities, PlayerObject playerObject) {
		EaglerPlayerInstance<PlayerObject> player = new EaglerPlayerInstance<>(this, channel, protocol, capabilities,
				playerObject);
		// Added at the end of the pipeline, the handler receives only ByteBuf messages. By default
		// SimpleChannelInboundHandler releases the buffer once channelRead0 returns, so nothing
		// may keep a reference to the message afterwards.
		channel.pipeline().addLast(new SimpleChannelInboundHandler<ByteBuf>() {
			@Override
			protected void channelRead0(ChannelHandlerContext ctx, ByteBuf message) {
				GameMessagePacket packet;
				try {
					packet = GameMessageFraming.decode(message);
				}catch(IOException ex) {
					logger.warn("Dropped malformed packet from " + player + ": " + ex);
					return;
				}
				// Double dispatch: a client packet reaches the player's handleClient overload for
				// its type.
				packet.handlePacket(player);
			}
		});
		// Runs once when the channel closes. Both managers are destroyed before the destroy event
		// goes out, and the event has no callback.
		channel.closeFuture().addListener(future -> {
			player.getDynamicResourcesManager().destroy();
			player.getDynamicSecretsManager().destroy();
			eventDispatcher.dispatchDestroyPlayerEvent(player, null);
		});
		// Called last, after the handler and close listener are in place. This is where a ready
		// event for a hello that arrived before registration is fired.
		player.getDynamicResourcesManager().onPlayerRegistered();
		player.getDynamicSecretsManager().onPlayerRegistered();
		return player;
	}

	@Override
	public String toString() {
		return "EaglerXServer";
	}

}
