/*
 * Turns each happening on the server into an immutable event record and delivers every event along
 * one path. Each dispatch method builds its private record from the server and the player. fire
 * then passes the record to the host's sink and afterwards to the optional per-call callback.
 * EaglerXServer creates one dispatcher per server and uses it for the destroy event when a
 * player's channel closes.
 */
package net.melterio.eaglercraft.backend.server.base;

import java.util.Set;
import java.util.function.Consumer;

import net.melterio.eaglercraft.backend.server.api.IEaglerPlayer;
import net.melterio.eaglercraft.backend.server.api.IEaglerXServerAPI;
import net.melterio.eaglercraft.backend.server.api.event.IBaseServerEvent;
import net.melterio.eaglercraft.backend.server.api.event.IEaglercraftDestroyPlayerEvent;
import net.melterio.eaglercraft.backend.server.api.event.IEaglercraftDynamicResourcesEvent;
import net.melterio.eaglercraft.backend.server.api.event.IEaglercraftDynamicResourcesReadyEvent;
import net.melterio.eaglercraft.backend.server.api.event.IEaglercraftDynamicSecretsReadyEvent;

/**
 * Builds each event and hands it to the host's sink, where its listeners are. The callback, when
 * not null, is called with the event after the sink.
 */
public class EventDispatcher<PlayerObject> {

	/**
	 * Stamped on every event as getServerAPI, so a listener can reach the server from any event.
	 */
	private final IEaglerXServerAPI<PlayerObject> server;
	private final Consumer<IBaseServerEvent<PlayerObject>> sink;

	/**
	 * Package-private. EaglerXServer creates it and passes itself as the server.
	 */
	EventDispatcher(IEaglerXServerAPI<PlayerObject> server, Consumer<IBaseServerEvent<PlayerObject>> sink) {
		this.server = server;
		this.sink = sink;
	}

	/**
	 * eventJson is handed on exactly as received; the tests show the client's spacing kept.
	 */
	public void dispatchDynamicResourcesEvent(IEaglerPlayer<PlayerObject> player, String eventJson,
			Consumer<IEaglercraftDynamicResourcesEvent<PlayerObject>> callback) {
		fire(new DynamicResourcesEvent<>(server, player, eventJson), callback);
	}

	/**
	 * The clientFeatures set is stored in the record as given, so listeners see the caller's set.
	 */
	public void dispatchDynamicResourcesReadyEvent(IEaglerPlayer<PlayerObject> player, int protocolVersion,
			String clientEra, String clientRuntime, Set<String> clientFeatures, String gatewayOrigin,
			Consumer<IEaglercraftDynamicResourcesReadyEvent<PlayerObject>> callback) {
		fire(new DynamicResourcesReadyEvent<>(server, player, protocolVersion, clientEra, clientRuntime,
				clientFeatures, gatewayOrigin), callback);
	}

	public void dispatchDynamicSecretsReadyEvent(IEaglerPlayer<PlayerObject> player, int protocolVersion,
			boolean cloudAvailable, Consumer<IEaglercraftDynamicSecretsReadyEvent<PlayerObject>> callback) {
		fire(new DynamicSecretsReadyEvent<>(server, player, protocolVersion, cloudAvailable), callback);
	}

	public void dispatchDestroyPlayerEvent(IEaglerPlayer<PlayerObject> player,
			Consumer<IEaglercraftDestroyPlayerEvent<PlayerObject>> callback) {
		fire(new DestroyPlayerEvent<>(server, player), callback);
	}

	/**
	 * The sink runs first, so the callback sees the event only after every listener has. If the
	 * sink throws, the callback is skipped and the exception reaches whoever called the dispatch
	 * method. A null callback means sink only, as with the destroy event.
	 */
	private <T extends IBaseServerEvent<PlayerObject>> void fire(T event, Consumer<? super T> callback) {
		sink.accept(event);
		if(callback != null) {
			callback.accept(event);
		}
	}

	/**
	 * Each record component is named like the interface getter, so its generated accessor, such as
	 * getPlayer(), implements the event interface directly.
	 */
	private record DynamicResourcesEvent<PlayerObject>(IEaglerXServerAPI<PlayerObject> getServerAPI,
			IEaglerPlayer<PlayerObject> getPlayer, String getEventJson)
			implements IEaglercraftDynamicResourcesEvent<PlayerObject> {
	}

	private record DynamicResourcesReadyEvent<PlayerObject>(IEaglerXServerAPI<PlayerObject> getServerAPI,
			IEaglerPlayer<PlayerObject> getPlayer, int getProtocolVersion, String getClientEra,
			String getClientRuntime, Set<String> getClientFeatures, String getGatewayOrigin)
			implements IEaglercraftDynamicResourcesReadyEvent<PlayerObject> {
	}

	/**
	 * isCloudAvailable follows the same rule for a boolean getter.
	 */
	private record DynamicSecretsReadyEvent<PlayerObject>(IEaglerXServerAPI<PlayerObject> getServerAPI,
			IEaglerPlayer<PlayerObject> getPlayer, int getProtocolVersion, boolean isCloudAvailable)
			implements IEaglercraftDynamicSecretsReadyEvent<PlayerObject> {
	}

	private record DestroyPlayerEvent<PlayerObject>(IEaglerXServerAPI<PlayerObject> getServerAPI,
			IEaglerPlayer<PlayerObject> getPlayer) implements IEaglercraftDestroyPlayerEvent<PlayerObject> {
	}

}
