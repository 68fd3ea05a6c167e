/*
 * Stand-in for the game proxy or server that loads the plug-in, and the README's example. It does
 * the host's part: loads the settings, creates the plug-in's server with a java.util.logging logger
 * and a sink that prints each event, accepts one in-process connection (netty's local transport)
 * from the browser client stand-in and registers it as protocol 5 with both capabilities at version
 * 1. Then, as a plug-in using the API would, it calls each public call of both managers once and
 * prints the results, and at the end closes the connection.
 */
package net.melterio.eaglercraft.stubs;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.melterio.eaglercraft.backend.server.api.dynamicresources.DynamicResourcesProtocol;
import net.melterio.eaglercraft.backend.server.api.dynamicsecrets.DynamicSecretsProtocol;
import net.melterio.eaglercraft.backend.server.api.event.IEaglercraftDestroyPlayerEvent;
import net.melterio.eaglercraft.backend.server.base.EaglerPlayerInstance;
import net.melterio.eaglercraft.backend.server.base.EaglerXServer;
import net.melterio.eaglercraft.backend.server.base.config.ConfigDataSettings;
import net.melterio.eaglercraft.backend.server.base.dynamicresources.DynamicResourcesManager;
import net.melterio.eaglercraft.backend.server.base.dynamicsecrets.DynamicSecretsManager;
import net.melterio.eaglercraft.backend.util.JavaLoggerAdapter;
import net.melterio.eaglercraft.v1_8.socket.protocol.EaglerProtocol;

public class HostStandIn {

	/**
	 * Optional argument: the path of a settings file; without it the shipped settings.json is used.
	 */
	public static void main(String[] args) throws Exception {
		ConfigDataSettings settings;
		if(args.length > 0) {
			try(Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
				settings = ConfigDataSettings.load(reader);
			}
		}else {
			settings = ConfigDataSettings.loadDefault();
		}
		CountDownLatch destroyed = new CountDownLatch(1);
		EaglerXServer<String> server = new EaglerXServer<>(settings,
				new JavaLoggerAdapter(Logger.getLogger("EaglerXServer")), event -> {
					System.out.println("event: " + event);
					if(event instanceof IEaglercraftDestroyPlayerEvent) {
						destroyed.countDown();
					}
				});

		DefaultEventLoopGroup group = new DefaultEventLoopGroup(2);
		LocalAddress address = new LocalAddress("eagler");
		CompletableFuture<EaglerPlayerInstance<String>> registered = new CompletableFuture<>();
		new ServerBootstrap().group(group).channel(LocalServerChannel.class)
				.childHandler(new ChannelInitializer<LocalChannel>() {
					@Override
					protected void initChannel(LocalChannel ch) {
						addFraming(ch);
						registered.complete(server.registerPlayer(ch, EaglerProtocol.V5,
								Map.of(DynamicResourcesProtocol.CAPABILITY_UUID, 1, DynamicSecretsProtocol.CAPABILITY_UUID, 1),
								"player1"));
					}
				}).bind(address).sync();
		BrowserClientStandIn client = new BrowserClientStandIn("1.8", "browser", Set.of("pages", "assets"), true);
		Channel clientChannel = new Bootstrap().group(group).channel(LocalChannel.class)
				.handler(new ChannelInitializer<LocalChannel>() {
					@Override
					protected void initChannel(LocalChannel ch) {
						addFraming(ch);
						ch.pipeline().addLast(client);
					}
				}).connect(address).sync().channel();

		EaglerPlayerInstance<String> player = registered.get(5, TimeUnit.SECONDS);
		DynamicResourcesManager<String> resources = player.getDynamicResourcesManager();
		DynamicSecretsManager<String> secrets = player.getDynamicSecretsManager();

		print("probeDynamicResources", resources.probeDynamicResources());
		print("probeDynamicSecrets", secrets.probeDynamicSecrets());
		print("dynamicresources supported", resources.isSupported() + ", v" + resources.getProtocolVersion() + ", era "
				+ resources.getClientEra() + ", runtime " + resources.getClientRuntime() + ", features "
				+ resources.getClientFeatures() + ", gateway " + resources.getGatewayOrigin());
		print("dynamicsecrets supported", secrets.isSupported() + ", v" + secrets.getProtocolVersion() + ", cloud "
				+ secrets.isCloudAvailable());

		resources.openDynamicResourcePage("{\"id\":\"shop\",\"title\":\"Shop\"}");
		resources.patchDynamicResourcePage("{\"id\":\"shop\",\"title\":\"Shop (sale)\"}");
		resources.openDynamicResourcePage("{\"id\":\"help\",\"title\":\"Help\"}");
		resources.closeDynamicResourcePage("shop");
		resources.closeAllDynamicResourcePages();
		byte[] image = new byte[DynamicResourcesProtocol.ASSET_CHUNK_SIZE + 5000];
		Arrays.fill(image, (byte) 7);
		resources.registerDynamicResourceAsset("logo", "image/png", image);
		resources.registerDynamicResourceAsset("icon", "image/gif", new byte[] { 1, 2, 3 });
		resources.evictDynamicResourceAsset("logo");
		resources.evictAllDynamicResourceAssets();
		client.sendClientEvent("{\"type\":\"click\",\"target\":\"buy\"}");

		print("storeDynamicSecret(demo.token)", secrets.storeDynamicSecret("demo.token", "s3cret"));
		print("requestDynamicSecret(demo.token)", secrets.requestDynamicSecret("demo.token"));
		print("deleteDynamicSecret(demo.token)", secrets.deleteDynamicSecret("demo.token"));
		print("requestDynamicSecret(demo.token)", secrets.requestDynamicSecret("demo.token"));
		print("requestDynamicSecret(Bad Key)", secrets.requestDynamicSecret("Bad Key"));

		// the host's writes still queued on its event loop go out to the client before the close
		player.getChannel().eventLoop().submit(() -> {}).sync();
		clientChannel.close().sync();
		boolean ok = destroyed.await(5, TimeUnit.SECONDS);
		group.shutdownGracefully(0, 1, TimeUnit.SECONDS).sync();
		if(!ok) {
			throw new IllegalStateException("the player was not destroyed");
		}
	}

	/**
	 * The local transport is a byte stream, so each message gets a length, as the gateway's
	 * WebSocket frames have one.
	 */
	private static void addFraming(Channel ch) {
		ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(1 << 20, 0, 4, 0, 4), new LengthFieldPrepender(4));
	}

	private static void print(String call, Object result) throws Exception {
		if(result instanceof Future<?> future) {
			result = future.get(15, TimeUnit.SECONDS);
		}
		System.out.println("host: " + call + " -> " + result);
	}

}
