/*
 * Checks that GameMessageFraming.encode writes one leading byte and then the packet body, and that
 * decode gives back a packet of the same class with equal opcode, flags and data. It also checks
 * that payloads over each packet type's bound are refused both when writing and when reading.
 */
package net.melterio.eaglercraft.v1_8.socket.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.GameMessagePacket;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.client.CPacketDynamicResourcesEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.client.CPacketDynamicSecretsEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.server.SPacketDynamicResourcesEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.server.SPacketDynamicSecretsEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.util.SimpleOutputBufferImpl;

class GameMessageFramingTest {

	@Test
	void packetsRoundTrip() throws IOException {
		// The first and last bytes are marked, so a shifted or truncated body would not compare
		// equal.
		byte[] data = new byte[300];
		data[0] = 1;
		data[299] = 9;
		// Covers all four packet classes, including null data and a secrets payload exactly at
		// 16384 bytes.
		List<GameMessagePacket> packets = List.of(new CPacketDynamicResourcesEAG(0x103, 0x1FF, data),
				new CPacketDynamicSecretsEAG(2, 7, data), new SPacketDynamicResourcesEAG(5, null),
				new SPacketDynamicSecretsEAG(4, 0, new byte[16384]));
		for(GameMessagePacket packet : packets) {
			ByteBuf message = GameMessageFraming.encode(packet);
			assertEquals(1 + packet.length(), message.readableBytes());
			GameMessagePacket read = GameMessageFraming.decode(message);
			assertSame(packet.getClass(), read.getClass());
			assertArrayEquals(fields(packet), fields(read));
		}
		// These pinned body lengths make any change to the wire layout fail here, not only a
		// failed round trip.
		assertEquals(2 + 2 + 300, packets.get(0).length());
		assertEquals(3, packets.get(2).length());
		assertEquals(16389, packets.get(3).length());
	}

	/**
	 * The packet classes share no accessor here, so each is unpacked by type. assertArrayEquals
	 * compares the nested byte arrays by content, and null data matches null.
	 */
	private static Object[] fields(GameMessagePacket packet) {
		if(packet instanceof CPacketDynamicResourcesEAG p) {
			return new Object[] { p.opcode, p.flags, p.data };
		}else if(packet instanceof CPacketDynamicSecretsEAG p) {
			return new Object[] { p.opcode, p.flags, p.data };
		}else if(packet instanceof SPacketDynamicResourcesEAG p) {
			return new Object[] { p.opcode, p.flags, p.data };
		}
		SPacketDynamicSecretsEAG p = (SPacketDynamicSecretsEAG) packet;
		return new Object[] { p.opcode, p.flags, p.data };
	}

	@Test
	void oversizedPayloadIsRefused() throws IOException {
		// Each bound is exceeded by one byte (262144 for resources, 16384 for secrets). The empty
		// stream afterwards shows the check runs before any byte is written.
		List<GameMessagePacket> packets = List.of(new CPacketDynamicResourcesEAG(1, new byte[262145]),
				new CPacketDynamicSecretsEAG(1, new byte[16385]), new SPacketDynamicResourcesEAG(1, new byte[262145]),
				new SPacketDynamicSecretsEAG(1, new byte[16385]));
		for(GameMessagePacket packet : packets) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertThrows(IOException.class, () -> packet.writePacket(new SimpleOutputBufferImpl(out)));
			assertEquals(0, out.size());
		}
		// a secrets packet that declares 16385 bytes cannot be read
		ByteBuf message = GameMessageFraming.encode(new SPacketDynamicResourcesEAG(1, new byte[16385]));
		// The body is built as a resources packet, since 16385 bytes is within that bound.
		// Overwriting the leading byte with 3 makes the decoder read it as a secrets packet.
		message.setByte(0, 3);
		assertThrows(IOException.class, () -> GameMessageFraming.decode(message));
		// A frame with id 4 and one body byte ends too early to be decoded.
		assertThrows(IOException.class, () -> GameMessageFraming.decode(Unpooled.wrappedBuffer(new byte[] { 4, 1 })));
	}

}
