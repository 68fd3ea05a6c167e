/*
 * Checks the server around one player: registration raises events, closing the channel settles
 * pending futures and fires a destroy event, settings can switch the channels off or bound them,
 * and undecodable frames are dropped without closing the connection.
 */
package net.melterio.eaglercraft.backend.server.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import net.melterio.eaglercraft.backend.server.api.dynamicresources.DynamicResourcesProtocol;
import net.melterio.eaglercraft.backend.server.api.dynamicsecrets.DynamicSecretsProtocol;
import net.melterio.eaglercraft.backend.server.api.dynamicsecrets.DynamicSecretsResult;
import net.melterio.eaglercraft.backend.server.api.event.IEaglercraftDestroyPlayerEvent;
import net.melterio.eaglercraft.backend.server.api.event.IEaglercraftDynamicSecretsReadyEvent;
import net.melterio.eaglercraft.backend.server.base.config.ConfigDataSettings;
import net.melterio.eaglercraft.v1_8.socket.protocol.EaglerProtocol;

class EaglerXServerTest {

	@Test
	void registerThenClose() throws Exception {
		// Registering with the secrets capability raises the ready event first. No client answers
		// here, so the resources probe and the secret request stay pending.
		TestConnection conn = new TestConnection().register(EaglerProtocol.V5, DynamicSecretsProtocol.CAPABILITY_UUID);
		assertTrue(conn.events.get(0) instanceof IEaglercraftDynamicSecretsReadyEvent);
		CompletableFuture<Boolean> probe = conn.player.getDynamicResourcesManager().probeDynamicResources();
		CompletableFuture<DynamicSecretsResult> request = conn.player.getDynamicSecretsManager().requestDynamicSecret("k");
		assertFalse(probe.isDone() || request.isDone());

		// Closing the channel settles both futures (the probe false, the request "ERROR") and adds
		// exactly one more event, the destroy event, which carries this player and server.
		conn.channel.close();
		assertFalse(probe.getNow(null));
		assertEquals("ERROR", request.getNow(null).getErrorCode());
		IEaglercraftDestroyPlayerEvent<String> destroyed = (IEaglercraftDestroyPlayerEvent<String>) conn.events.get(1);
		assertTrue(destroyed.getPlayer() == conn.player && destroyed.getServerAPI() == conn.server);
		assertEquals(2, conn.events.size());
	}

	@Test
	void settingsTurnChannelsOffAndSetBounds() throws Exception {
		// The shipped defaults: resources enabled, 1048576-byte asset limit, 10000 ms request
		// timeout.
		ConfigDataSettings shipped = ConfigDataSettings.loadDefault();
		assertTrue(shipped.getDynamicResources().isEnableDynamicResources());
		assertEquals(1048576, shipped.getDynamicResources().getMaxAssetBytes());
		assertEquals(10000, shipped.getDynamicSecrets().getRequestTimeoutMs());

		// Both capabilities are negotiated but both channels are disabled, so no event fires, and
		// the secrets manager behaves as if unsupported.
		TestConnection off = new TestConnection("dynamic_resources.enable_dynamic_resources=false",
				"dynamic_secrets.enable_dynamic_secrets=false").register(EaglerProtocol.V5,
						DynamicResourcesProtocol.CAPABILITY_UUID, DynamicSecretsProtocol.CAPABILITY_UUID);
		assertTrue(off.events.isEmpty());
		assertFalse(off.player.getDynamicSecretsManager().probeDynamicSecrets().getNow(null));
		assertEquals("UNSUPPORTED", off.player.getDynamicSecretsManager().requestDynamicSecret("k").getNow(null).getErrorCode());

		TestConnection bounded = new TestConnection("dynamic_secrets.request_timeout_ms=50",
				"dynamic_resources.max_payload_bytes=10").register(EaglerProtocol.V5,
						DynamicResourcesProtocol.CAPABILITY_UUID, DynamicSecretsProtocol.CAPABILITY_UUID);
		// Each event is mapped to its first implemented interface. Only the secrets ready event
		// appears, because only the secrets capability raises one at registration.
		assertEquals(List.of(IEaglercraftDynamicSecretsReadyEvent.class),
				bounded.events.stream().map(e -> e.getClass().getInterfaces()[0]).toList());
		// The page JSON is 13 bytes, above max_payload_bytes=10, so opening it throws.
		assertThrows(IllegalArgumentException.class,
				() -> bounded.player.getDynamicResourcesManager().openDynamicResourcePage("{\"id\":\"shop\"}"));
		CompletableFuture<DynamicSecretsResult> request = bounded.player.getDynamicSecretsManager().requestDynamicSecret("k");
		bounded.advanceTime(50);
		assertEquals("TIMEOUT", request.getNow(null).getErrorCode());
	}

	@Test
	void malformedMessageIsDropped() throws Exception {
		TestConnection conn = new TestConnection().register(EaglerProtocol.V5, DynamicSecretsProtocol.CAPABILITY_UUID);
		// Raw frames bypass the framing encoder. Id 9 is unknown, and {1,1} ends before the body
		// is complete (EOFException). Each frame is logged once, nothing is answered, and the
		// channel stays open.
		conn.channel.writeInbound(Unpooled.wrappedBuffer(new byte[] { 9 }));
		conn.channel.writeInbound(Unpooled.wrappedBuffer(new byte[] { 1, 1 }));
		assertEquals(List.of("Dropped malformed packet from EaglerPlayerInstance[player]: java.io.IOException: Unknown packet id: 9",
				"Dropped malformed packet from EaglerPlayerInstance[player]: java.io.EOFException"), conn.warnings);
		assertNull(conn.sent());
		assertTrue(conn.channel.isActive());
	}

}
