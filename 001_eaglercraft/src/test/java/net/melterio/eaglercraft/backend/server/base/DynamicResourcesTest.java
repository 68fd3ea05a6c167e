/*
 * Drives a player's DynamicResourcesManager through a TestConnection. It registers a player with a
 * chosen protocol and capabilities and feeds it client packets. It also records the packets the
 * player sends, the events that reach the sink and the warnings that are logged. Client opcodes
 * are 1 for the hello, 2 for a UI event and 3 for an asset ack. Server opcodes are 1 for the
 * probe, 2 to 4 for opening, patching and closing pages, 5 for asset chunks and 6 for eviction.
 * Settings are overridden by passing dotted snake_case keys to the TestConnection constructor.
 */
package net.melterio.eaglercraft.backend.server.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import net.melterio.eaglercraft.backend.server.api.event.IEaglercraftDynamicResourcesEvent;
import net.melterio.eaglercraft.backend.server.api.event.IEaglercraftDynamicResourcesReadyEvent;
import net.melterio.eaglercraft.backend.server.base.dynamicresources.DynamicResourcesManager;
import net.melterio.eaglercraft.v1_8.socket.protocol.EaglerProtocol;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.client.CPacketDynamicResourcesEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.server.SPacketDynamicResourcesEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.util.SimpleInputBufferImpl;

import static net.melterio.eaglercraft.backend.server.api.dynamicresources.DynamicResourcesProtocol.CAPABILITY_UUID;

class DynamicResourcesTest {

	/**
	 * Wraps a JSON string as the UTF-8 payload of a client packet with the given opcode.
	 */
	private static CPacketDynamicResourcesEAG client(int opcode, String json) {
		return new CPacketDynamicResourcesEAG(opcode, json.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Only for server packets whose payload is JSON, such as the probe and eviction packets; asset
	 * chunks are binary.
	 */
	private static JsonObject json(SPacketDynamicResourcesEAG packet) {
		return JsonParser.parseString(new String(packet.data, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static DynamicResourcesManager<String> manager(TestConnection conn) {
		return conn.player.getDynamicResourcesManager();
	}

	@Test
	void capabilityAtHandshakeFiresReadyEventOnHello() throws Exception {
		TestConnection v4 = new TestConnection().register(EaglerProtocol.V4, CAPABILITY_UUID);
		assertTrue(manager(v4).isSupported());
		assertTrue(v4.events(IEaglercraftDynamicResourcesReadyEvent.class).isEmpty());
		v4.receive(client(1, "{\"v\":1,\"era\":\"1.8\"}"));
		List<IEaglercraftDynamicResourcesReadyEvent> events = v4.events(IEaglercraftDynamicResourcesReadyEvent.class);
		assertEquals(1, events.size());
		IEaglercraftDynamicResourcesReadyEvent<String> ready = events.get(0);
		assertEquals(1, ready.getProtocolVersion());
		assertEquals("1.8", ready.getClientEra());
		assertTrue(ready.getPlayer() == v4.player && ready.getServerAPI() == v4.server);

		// a hello before registration fires the event at registration
		TestConnection early = new TestConnection();
		// Built directly rather than through registerPlayer, so no pipeline handler exists and
		// onPlayerRegistered runs only when it is called below.
		EaglerPlayerInstance<String> player = new EaglerPlayerInstance<>(early.server, early.channel, EaglerProtocol.V5,
				Map.of(CAPABILITY_UUID, 1), "player");
		player.getDynamicResourcesManager().handleClientPacket(client(1, "{\"v\":1}"));
		assertTrue(early.events.isEmpty());
		player.getDynamicResourcesManager().onPlayerRegistered();
		assertEquals(1, early.events(IEaglercraftDynamicResourcesReadyEvent.class).size());

		// On V5 with no capability there is no channel until a probe is sent.
		TestConnection none = new TestConnection().register(EaglerProtocol.V5);
		assertTrue(none.events(IEaglercraftDynamicResourcesReadyEvent.class).isEmpty());
		assertFalse(manager(none).isSupported());
		// a hello that neither the handshake nor a probe asked for is ignored
		none.receive(client(1, "{\"v\":1,\"era\":\"b1.7\"}"));
		assertTrue(none.events(IEaglercraftDynamicResourcesReadyEvent.class).isEmpty());
		// The dropped hello is logged with a warning that calls it unsolicited.
		assertTrue(none.warnings.get(0).contains("unsolicited"));
	}

	@Test
	void helloValuesReachReadyEvent() throws Exception {
		TestConnection conn = new TestConnection().register(EaglerProtocol.V5);
		// Sending a probe is what makes a hello welcome on a connection that lacks the capability.
		manager(conn).probeDynamicResources();
		// The hello's v is 3, yet the event below reports 1. The non-string feature 7 is left out
		// of the set.
		conn.receive(client(1, "{\"v\":3,\"era\":\"1.8\",\"runtime\":\"wasm\",\"features\":[\"pages\",\"assets\",7],"
				+ "\"gatewayOrigin\":\"https://play.example\"}"));
		IEaglercraftDynamicResourcesReadyEvent<String> ready = conn.events(IEaglercraftDynamicResourcesReadyEvent.class).get(0);
		assertEquals(1, ready.getProtocolVersion());
		assertEquals("1.8", ready.getClientEra());
		assertEquals("wasm", ready.getClientRuntime());
		assertEquals(Set.of("pages", "assets"), ready.getClientFeatures());
		assertEquals("https://play.example", ready.getGatewayOrigin());

		TestConnection fallback = new TestConnection().register(EaglerProtocol.V4);
		manager(fallback).probeDynamicResources();
		// With no features key, capabilities supplies the feature set, and a missing era comes
		// through as null.
		fallback.receive(client(1, "{\"v\":1,\"capabilities\":[\"pages\"]}"));
		ready = fallback.events(IEaglercraftDynamicResourcesReadyEvent.class).get(0);
		assertEquals(Set.of("pages"), ready.getClientFeatures());
		assertNull(ready.getClientEra());
	}

	@Test
	void probeSendsNonceAndResolves() throws Exception {
		TestConnection conn = new TestConnection().register(EaglerProtocol.V5);
		// The probe goes out as server opcode 1 with v set to 1 and a non-empty nonce, and its
		// future completes only when a hello arrives.
		CompletableFuture<Boolean> probe = manager(conn).probeDynamicResources();
		SPacketDynamicResourcesEAG sent = conn.sent();
		assertEquals(1, sent.opcode);
		assertEquals(1, json(sent).get("v").getAsInt());
		assertTrue(json(sent).get("nonce").getAsString().length() > 0);
		assertFalse(probe.isDone());
		conn.receive(client(1, "{\"v\":1}"));
		assertTrue(probe.getNow(null));

		TestConnection silent = new TestConnection().register(EaglerProtocol.V5);
		probe = manager(silent).probeDynamicResources();
		// The timeout fires at exactly 5000 ms of advanced time. 4999 leaves the probe pending,
		// and one more millisecond resolves it false.
		silent.advanceTime(4999);
		assertFalse(probe.isDone());
		silent.advanceTime(1);
		assertFalse(probe.getNow(null));

		TestConnection disabled = new TestConnection("dynamic_resources.enable_dynamic_resources=false")
				.register(EaglerProtocol.V5, CAPABILITY_UUID);
		// When dynamic resources are disabled by config or the connection is V3, the probe
		// resolves false at once, even with the capability negotiated. On V3 nothing is sent at
		// all.
		assertFalse(manager(disabled).probeDynamicResources().getNow(null));
		TestConnection v3 = new TestConnection().register(EaglerProtocol.V3, CAPABILITY_UUID);
		assertFalse(manager(v3).probeDynamicResources().getNow(null));
		assertNull(v3.sent());
	}

	@Test
	void pagesOpenPatchAndClose() throws Exception {
		TestConnection conn = new TestConnection().register(EaglerProtocol.V5, CAPABILITY_UUID);
		// Each page call sends exactly one packet, in call order. Close and close-all share opcode
		// 4: close carries the page id and close-all carries the all flag.
		manager(conn).openDynamicResourcePage("{\"id\":\"shop\"}");
		manager(conn).patchDynamicResourcePage("{\"id\":\"shop\",\"title\":\"x\"}");
		manager(conn).closeDynamicResourcePage("shop");
		manager(conn).closeAllDynamicResourcePages();
		String[] expected = { "{\"id\":\"shop\"}", "{\"id\":\"shop\",\"title\":\"x\"}", "{\"id\":\"shop\"}", "{\"all\":true}" };
		int[] opcodes = { 2, 3, 4, 4 };
		for(int i = 0; i < expected.length; ++i) {
			SPacketDynamicResourcesEAG sent = conn.sent();
			assertEquals(opcodes[i], sent.opcode);
			assertEquals(expected[i], new String(sent.data, StandardCharsets.UTF_8));
		}
		// Nothing beyond those four packets was sent.
		assertNull(conn.sent());
	}

	@Test
	void pagesAreNotSentWithoutChannel() throws Exception {
		TestConnection unsupported = new TestConnection().register(EaglerProtocol.V5);
		// Each refusal sends nothing and logs a warning that names its cause: no negotiated
		// capability, the disabled setting, or the V3 protocol.
		manager(unsupported).openDynamicResourcePage("{\"id\":\"shop\"}");
		assertNull(unsupported.sent());
		assertTrue(unsupported.warnings.get(0).contains("not negotiated"));

		TestConnection off = new TestConnection("dynamic_resources.enable_dynamic_resources=false")
				.register(EaglerProtocol.V5, CAPABILITY_UUID);
		manager(off).openDynamicResourcePage("{\"id\":\"shop\"}");
		assertNull(off.sent());
		assertTrue(off.warnings.get(0).contains("disabled"));

		TestConnection v3 = new TestConnection().register(EaglerProtocol.V3, CAPABILITY_UUID);
		manager(v3).openDynamicResourcePage("{\"id\":\"shop\"}");
		assertNull(v3.sent());
		assertTrue(v3.warnings.get(0).contains("V3"));
	}

	@Test
	void assetIsSentInChunksAndEvicted() throws Exception {
		TestConnection conn = new TestConnection().register(EaglerProtocol.V5, CAPABILITY_UUID);
		// The pattern depends on each byte's position, so a reordered or lost chunk fails the
		// final array comparison.
		byte[] image = new byte[60000];
		for(int i = 0; i < image.length; ++i) {
			image[i] = (byte) (i * 31);
		}
		manager(conn).registerDynamicResourceAsset("logo", "image/webp", image);
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		// 60000 bytes split into 24576-byte chunks gives 24576 + 24576 + 10848, which is three
		// chunks.
		for(int chunk = 0; chunk < 3; ++chunk) {
			SPacketDynamicResourcesEAG sent = conn.sent();
			assertEquals(5, sent.opcode);
			// Chunk layout: the asset id, the MIME type (on chunk 0 only, empty after that), the
			// chunk count, the chunk index, the total size, and then that chunk's bytes.
			SimpleInputBufferImpl in = new SimpleInputBufferImpl(new ByteBufInputStream(Unpooled.wrappedBuffer(sent.data)));
			assertEquals("logo", in.readStringMC(128));
			assertEquals(chunk == 0 ? "image/webp" : "", in.readStringMC(64));
			assertEquals(3, in.readVarInt());
			assertEquals(chunk, in.readVarInt());
			assertEquals(60000, in.readVarInt());
			byte[] bytes = in.readByteArrayMC(24576);
			assertEquals(chunk < 2 ? 24576 : 60000 - 2 * 24576, bytes.length);
			joined.write(bytes);
		}
		assertArrayEquals(image, joined.toByteArray());
		assertNull(conn.sent());

		// Evicting by id sends opcode 6 with assetId, and evicting all sends the object with all
		// set to true.
		manager(conn).evictDynamicResourceAsset("logo");
		manager(conn).evictAllDynamicResourceAssets();
		SPacketDynamicResourcesEAG evict = conn.sent();
		assertEquals(6, evict.opcode);
		assertEquals("logo", json(evict).get("assetId").getAsString());
		assertEquals("{\"all\":true}", new String(conn.<SPacketDynamicResourcesEAG>sent().data, StandardCharsets.UTF_8));
	}

	@Test
	void assetBoundsThrow() throws Exception {
		// With max_asset_bytes at 100, each bad argument below throws IllegalArgumentException
		// before anything is sent. The bad cases are empty data, an empty id, a 129-character id,
		// an SVG type and 101 bytes.
		TestConnection conn = new TestConnection("dynamic_resources.max_asset_bytes=100")
				.register(EaglerProtocol.V5, CAPABILITY_UUID);
		DynamicResourcesManager<String> manager = manager(conn);
		assertThrows(IllegalArgumentException.class, () -> manager.registerDynamicResourceAsset("a", "image/png", new byte[0]));
		assertThrows(IllegalArgumentException.class, () -> manager.registerDynamicResourceAsset("", "image/png", new byte[1]));
		assertThrows(IllegalArgumentException.class,
				() -> manager.registerDynamicResourceAsset("a".repeat(129), "image/png", new byte[1]));
		assertThrows(IllegalArgumentException.class, () -> manager.registerDynamicResourceAsset("a", "image/svg+xml", new byte[1]));
		assertThrows(IllegalArgumentException.class, () -> manager.registerDynamicResourceAsset("a", "image/png", new byte[101]));
		assertNull(conn.sent());
		// Both limits are inclusive: a 128-character id with exactly 100 bytes is accepted and
		// sent.
		manager.registerDynamicResourceAsset("a".repeat(128), "image/png", new byte[100]);
		assertEquals(5, conn.<SPacketDynamicResourcesEAG>sent().opcode);
	}

	@Test
	void clientEventReachesListeners() {
		TestConnection conn = new TestConnection().register(EaglerProtocol.V5, CAPABILITY_UUID);
		// The payload reaches the event as the exact text received, spacing included.
		conn.receive(client(2, "{\"type\":\"click\", \"id\":1}"));
		List<IEaglercraftDynamicResourcesEvent> events = conn.events(IEaglercraftDynamicResourcesEvent.class);
		assertEquals(1, events.size());
		assertEquals("{\"type\":\"click\", \"id\":1}", events.get(0).getEventJson());
		assertTrue(events.get(0).getPlayer() == conn.player);
	}

	@Test
	void badClientEventsAreDropped() {
		// Listeners may receive at most 5 events per second.
		TestConnection conn = new TestConnection("dynamic_resources.max_events_per_second=5")
				.register(EaglerProtocol.V5, CAPABILITY_UUID);
		// A non-object payload, truncated JSON and 64 levels of nesting are each dropped with
		// their own warning.
		conn.receive(client(2, "[1,2]"));
		conn.receive(client(2, "{\"a\":"));
		conn.receive(client(2, "{\"a\":" + "[".repeat(64) + "]".repeat(64) + "}"));
		conn.receive(client(2, "{}"));
		conn.receive(client(2, "{}"));
		// the sixth event in one second is one too many, whatever the first five held
		conn.receive(client(2, "{}"));
		// Three dropped plus two delivered makes five, so only the two empty objects before the
		// limit reach listeners.
		assertEquals(2, conn.events(IEaglercraftDynamicResourcesEvent.class).size());
		assertEquals(List.of("Ignored non-object DynamicResources OP_CLIENT_EVENT payload",
				"Ignored invalid JSON in DynamicResources OP_CLIENT_EVENT",
				"Ignored deeply nested JSON in DynamicResources OP_CLIENT_EVENT",
				"Rate-limited DynamicResources OP_CLIENT_EVENT (exceeded 5/s)"), conn.warnings);

		TestConnection early = new TestConnection();
		// Unlike a hello, a UI event received before registration is discarded, not held for
		// onPlayerRegistered.
		EaglerPlayerInstance<String> player = new EaglerPlayerInstance<>(early.server, early.channel, EaglerProtocol.V5,
				Map.of(CAPABILITY_UUID, 1), "player");
		player.getDynamicResourcesManager().handleClientPacket(client(2, "{}"));
		assertTrue(early.events(IEaglercraftDynamicResourcesEvent.class).isEmpty());
		player.getDynamicResourcesManager().onPlayerRegistered();
		player.getDynamicResourcesManager().handleClientPacket(client(2, "{}"));
		assertEquals(1, early.events(IEaglercraftDynamicResourcesEvent.class).size());
	}

	@Test
	void errorAckIsLogged() {
		TestConnection conn = new TestConnection().register(EaglerProtocol.V5, CAPABILITY_UUID);
		// An ok ack logs nothing, while an error ack logs one warning that carries the asset id
		// and the reason.
		conn.receive(client(3, "{\"assetId\":\"logo\",\"status\":\"ok\"}"));
		assertTrue(conn.warnings.isEmpty());
		conn.receive(client(3, "{\"assetId\":\"logo\",\"status\":\"error\",\"reason\":\"bad chunk\"}"));
		assertEquals(List.of("DynamicResources asset ack error (assetId=logo, reason=bad chunk)"), conn.warnings);
	}

}
