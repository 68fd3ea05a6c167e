/*
 * Drives a registered player's dynamic secrets manager from the client's side. Helpers build
 * client payloads by hand, each opening with a 4-byte request id. Each test calls the manager,
 * decodes the request the player sent to recover that id, and answers with it so the pending
 * future completes. Time is frozen in TestConnection, so probes and requests time out only when a
 * test calls advanceTime.
 */
package net.melterio.eaglercraft.backend.server.base;

import static net.melterio.eaglercraft.backend.server.api.dynamicsecrets.DynamicSecretsProtocol.CAPABILITY_UUID;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import net.melterio.eaglercraft.backend.server.api.dynamicsecrets.DynamicSecretsResult;
import net.melterio.eaglercraft.backend.server.api.event.IEaglercraftDynamicSecretsReadyEvent;
import net.melterio.eaglercraft.backend.server.base.dynamicsecrets.DynamicSecretsManager;
import net.melterio.eaglercraft.v1_8.socket.protocol.EaglerProtocol;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.client.CPacketDynamicSecretsEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.server.SPacketDynamicSecretsEAG;

class DynamicSecretsTest {

	/**
	 * Hello payload of 6 bytes: request id, a version byte fixed at 1, then the flags byte; the
	 * ready-event test shows that flag 1 makes isCloudAvailable true.
	 */
	private static CPacketDynamicSecretsEAG hello(int requestId, int flags) {
		return new CPacketDynamicSecretsEAG(1, ByteBuffer.allocate(6).putInt(requestId).put((byte) 1).put((byte) flags).array());
	}

	/**
	 * Five-byte result with no body (request id and status), as the store (3) and delete (4)
	 * answers use.
	 */
	private static CPacketDynamicSecretsEAG status(int opcode, int requestId, int status) {
		return new CPacketDynamicSecretsEAG(opcode, ByteBuffer.allocate(5).putInt(requestId).put((byte) status).array());
	}

	/**
	 * Get result: id, status, 2-byte length, then the secret, so "hunter2" gives 4 + 1 + 2 + 7 =
	 * 14 bytes.
	 */
	private static CPacketDynamicSecretsEAG getResult(int requestId, int status, byte[] secret) {
		return new CPacketDynamicSecretsEAG(2, ByteBuffer.allocate(7 + secret.length).putInt(requestId).put((byte) status)
				.putShort((short) secret.length).put(secret).array());
	}

	/**
	 * The DynamicSecrets capability is negotiated at version 1 on a V5 connection, because
	 * register maps every capability to 1.
	 */
	private static TestConnection negotiated(String... overrides) {
		return new TestConnection(overrides).register(EaglerProtocol.V5, CAPABILITY_UUID);
	}

	private static DynamicSecretsManager<String> manager(TestConnection conn) {
		return conn.player.getDynamicSecretsManager();
	}

	/**
	 * The request id of the packet the player sent, after checking its opcode.
	 */
	private static ByteBuffer sent(TestConnection conn, int opcode) throws Exception {
		// The whole payload is wrapped at position 0, so callers read the request id with getInt
		// and can go on reading the rest. A call with nothing queued fails on packet.opcode, so
		// tests that expect silence call conn.sent() directly.
		SPacketDynamicSecretsEAG packet = conn.sent();
		assertEquals(opcode, packet.opcode);
		return ByteBuffer.wrap(packet.data);
	}

	@Test
	void readyEventOnCapabilityAndOnHello() {
		// Registration with the capability raises the first event with cloud off. The repeated
		// hello with the same flag adds none, so four steps give three events.
		TestConnection conn = negotiated();
		conn.receive(hello(0, 1));
		conn.receive(hello(0, 1));
		conn.receive(hello(0, 0));
		List<Boolean> cloud = conn.events(IEaglercraftDynamicSecretsReadyEvent.class).stream()
				.map(IEaglercraftDynamicSecretsReadyEvent::isCloudAvailable).toList();
		assertEquals(List.of(false, true, false), cloud);
		assertEquals(1, conn.events(IEaglercraftDynamicSecretsReadyEvent.class).get(0).getProtocolVersion());
		assertFalse(manager(conn).isCloudAvailable());

		// Without the capability on V5, the probe completes false at once, and later hellos are
		// dropped with a warning and raise no event.
		TestConnection refused = new TestConnection().register(EaglerProtocol.V5);
		assertFalse(manager(refused).probeDynamicSecrets().getNow(null));
		refused.receive(hello(0, 1));
		assertTrue(refused.events(IEaglercraftDynamicSecretsReadyEvent.class).isEmpty());
		assertEquals(List.of("Dropped DynamicSecrets packet from V5 client without DS1 capability"), refused.warnings);
	}

	@Test
	void probeResolvesOnHelloOrAsNegotiated() throws Exception {
		// V4 path: the probe is opcode 1 carrying only a 4-byte id, and a hello echoing that id
		// completes it true.
		TestConnection v4 = new TestConnection().register(EaglerProtocol.V4);
		CompletableFuture<Boolean> probe = manager(v4).probeDynamicSecrets();
		ByteBuffer request = sent(v4, 1);
		assertEquals(4, request.remaining());
		int requestId = request.getInt();
		v4.receive(hello(requestId, 0));
		assertTrue(probe.getNow(null));
		assertTrue(manager(v4).isSupported());
		assertEquals(1, v4.events(IEaglercraftDynamicSecretsReadyEvent.class).size());

		// A V4 client that never answers leaves the probe false once 5000 ms are advanced.
		TestConnection silent = new TestConnection().register(EaglerProtocol.V4);
		probe = manager(silent).probeDynamicSecrets();
		silent.advanceTime(5000);
		assertFalse(probe.getNow(null));

		// With the capability negotiated, the same wait gives true with no hello at all.
		TestConnection capable = negotiated();
		probe = manager(capable).probeDynamicSecrets();
		capable.advanceTime(5000);
		assertTrue(probe.getNow(null));
	}

	@Test
	void getSecret() throws Exception {
		// The get request is id, 2-byte key length (7 for "api.key"), then the UTF-8 key and
		// nothing more. A status of 1 maps to the error code "NOT_FOUND".
		TestConnection conn = negotiated();
		CompletableFuture<DynamicSecretsResult> result = manager(conn).requestDynamicSecret("api.key");
		ByteBuffer request = sent(conn, 2);
		int requestId = request.getInt();
		assertEquals(7, request.getShort());
		byte[] key = new byte[7];
		request.get(key);
		assertEquals("api.key", new String(key, StandardCharsets.UTF_8));
		assertFalse(request.hasRemaining());
		conn.receive(getResult(requestId, 0, "hunter2".getBytes(StandardCharsets.UTF_8)));
		assertTrue(result.getNow(null).isSuccess());
		assertEquals("hunter2", result.getNow(null).getSecret());

		result = manager(conn).requestDynamicSecret("missing");
		conn.receive(getResult(sent(conn, 2).getInt(), 1, new byte[0]));
		assertEquals("NOT_FOUND", result.getNow(null).getErrorCode());
	}

	@Test
	void getSecretFailures() throws Exception {
		TestConnection conn = negotiated();
		DynamicSecretsManager<String> manager = manager(conn);
		// The key is refused locally with status 4, and the assertNull shows no request went out.
		assertEquals(4, manager.requestDynamicSecret("Bad Key").getNow(null).getStatus());
		assertNull(conn.sent());

		CompletableFuture<DynamicSecretsResult> badUtf8 = manager.requestDynamicSecret("a");
		// 0xC3 starts a two-byte UTF-8 sequence, but 0x28 is not a continuation byte, so the
		// secret cannot be decoded and the request gets status 6.
		conn.receive(getResult(sent(conn, 2).getInt(), 0, new byte[] { (byte) 0xC3, (byte) 0x28 }));
		assertEquals(6, badUtf8.getNow(null).getStatus());

		CompletableFuture<DynamicSecretsResult> timeout = manager.requestDynamicSecret("a");
		int requestId = sent(conn, 2).getInt();
		// a wrong length and an unknown id are dropped; the request stays pending
		conn.receive(new CPacketDynamicSecretsEAG(2, ByteBuffer.allocate(8).putInt(requestId).put((byte) 0).putShort((short) 2)
				.put((byte) 'x').array()));
		// Neither the short packet (it declares 2 bytes but carries 1) nor this one with an
		// unknown id settles the request. Only the 10000 ms timeout does, with status 7.
		conn.receive(getResult(requestId + 1000, 0, new byte[] { 'x' }));
		assertFalse(timeout.isDone());
		conn.advanceTime(10000);
		assertEquals(7, timeout.getNow(null).getStatus());

		// The request that timed out is already settled, so these 16 are the only pending ones,
		// and the seventeenth is denied at once.
		for(int i = 0; i < 16; ++i) {
			manager.requestDynamicSecret("a");
		}
		assertEquals("DENIED", manager.requestDynamicSecret("a").getNow(null).getErrorCode());

		// A V4 player that was never probed gets "UNSUPPORTED" without anything being sent.
		TestConnection unsupported = new TestConnection().register(EaglerProtocol.V4);
		assertEquals("UNSUPPORTED", manager(unsupported).requestDynamicSecret("a").getNow(null).getErrorCode());
		assertNull(unsupported.sent());
	}

	@Test
	void storeSecret() throws Exception {
		// The store body is key and value, each with a 2-byte length: {0,1,'k'} then
		// {0,2,'v','1'}. Status 5 maps to "QUOTA_EXCEEDED".
		TestConnection conn = negotiated();
		CompletableFuture<DynamicSecretsResult> result = manager(conn).storeDynamicSecret("k", "v1");
		ByteBuffer request = sent(conn, 3);
		int requestId = request.getInt();
		byte[] rest = new byte[request.remaining()];
		request.get(rest);
		assertArrayEquals(new byte[] { 0, 1, 'k', 0, 2, 'v', '1' }, rest);
		conn.receive(status(3, requestId, 5));
		assertEquals("QUOTA_EXCEEDED", result.getNow(null).getErrorCode());

		// An empty value and a 4097-character value are both refused before sending, while 4096
		// characters go out, so accepted values run from 1 to 4096.
		assertEquals(4, manager(conn).storeDynamicSecret("k", "").getNow(null).getStatus());
		assertEquals(4, manager(conn).storeDynamicSecret("k", "x".repeat(4097)).getNow(null).getStatus());
		assertNull(conn.sent());
		manager(conn).storeDynamicSecret("k", "x".repeat(4096));
		sent(conn, 3);
	}

	@Test
	void deleteSecret() throws Exception {
		// The delete request carries the id and the key length 1 for "k". A success answer leaves
		// the secret null.
		TestConnection conn = negotiated();
		CompletableFuture<DynamicSecretsResult> result = manager(conn).deleteDynamicSecret("k");
		ByteBuffer request = sent(conn, 4);
		int requestId = request.getInt();
		assertEquals(1, request.getShort());
		conn.receive(status(4, requestId, 0));
		assertTrue(result.getNow(null).isSuccess());
		assertNull(result.getNow(null).getSecret());
	}

	@Test
	void inboundChecks() throws Exception {
		// max_requests_per_second is lowered to 3 and time stays frozen. A result under opcode 3
		// for a delete request's id is not matched and leaves the request pending. After three
		// warnings, the later unknown opcodes are dropped without a warning, yet the correct
		// result at the end still completes the request.
		TestConnection conn = negotiated("dynamic_secrets.max_requests_per_second=3");
		CompletableFuture<DynamicSecretsResult> result = manager(conn).deleteDynamicSecret("k");
		int requestId = sent(conn, 4).getInt();
		conn.receive(status(3, requestId, 0));
		assertFalse(result.isDone());
		assertTrue(conn.warnings.get(0).contains("unexpected opcode=0x3"));
		conn.receive(new CPacketDynamicSecretsEAG(9, new byte[0]));
		conn.receive(new CPacketDynamicSecretsEAG(4, new byte[3]));
		conn.receive(new CPacketDynamicSecretsEAG(9, new byte[0]));
		conn.receive(new CPacketDynamicSecretsEAG(9, new byte[0]));
		assertEquals(List.of("Ignored unknown DynamicSecrets client opcode: 0x9",
				"Ignored malformed DynamicSecrets result (opcode=0x4, length=3)"),
				conn.warnings.subList(1, conn.warnings.size()));
		conn.receive(status(4, requestId, 0));
		assertTrue(result.getNow(null).isSuccess());
	}

}
