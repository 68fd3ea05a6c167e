/*
 * Converts between packets and the byte frames sent on a player's channel. A packet class's wire
 * id is its position in PACKETS. encode looks the id up by the packet's runtime class, while
 * decode creates a fresh instance from the id and lets it read its own fields.
 * EaglerPlayerInstance calls encode to send, and the pipeline handler in EaglerXServer calls
 * decode on each incoming ByteBuf.
 */
package net.melterio.eaglercraft.v1_8.socket.protocol;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.GameMessagePacket;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.client.CPacketDynamicResourcesEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.client.CPacketDynamicSecretsEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.server.SPacketDynamicResourcesEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.server.SPacketDynamicSecretsEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.util.SimpleInputBufferImpl;
import net.melterio.eaglercraft.v1_8.socket.protocol.util.SimpleOutputBufferImpl;

/**
 * One channel message per packet: a one-byte packet id, its index in PACKETS, then the packet's
 * own bytes.
 */
public final class GameMessageFraming {

	/**
	 * This order is the wire format: moving an entry changes its id on both sides. The ids run
	 * from 0 to 3 here, so each fits the single id byte.
	 */
	private static final List<Supplier<GameMessagePacket>> PACKETS = List.of(CPacketDynamicResourcesEAG::new,
			CPacketDynamicSecretsEAG::new, SPacketDynamicResourcesEAG::new, SPacketDynamicSecretsEAG::new);

	private static final Map<Class<?>, Integer> IDS = new HashMap<>();

	static {
		// Each supplier is called once to learn its class. Every packet class therefore needs a
		// working no-arg constructor and a class of its own.
		for(int i = 0; i < PACKETS.size(); ++i) {
			IDS.put(PACKETS.get(i).get().getClass(), i);
		}
	}

	private GameMessageFraming() {
	}

	/**
	 * A packet that cannot be written, such as one with an oversized payload, throws
	 * UncheckedIOException.
	 */
	public static ByteBuf encode(GameMessagePacket packet) {
		// The capacity taken from length() is only a starting size; the stream grows if
		// writePacket writes more.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(1 + packet.length());
		SimpleOutputBufferImpl out = new SimpleOutputBufferImpl(bytes);
		try {
			// A class not listed in PACKETS has no entry, and unboxing the null throws
			// NullPointerException.
			out.writeByte(IDS.get(packet.getClass()));
			packet.writePacket(out);
		}catch(IOException ex) {
			throw new UncheckedIOException(ex);
		}
		return Unpooled.wrappedBuffer(bytes.toByteArray());
	}

	public static GameMessagePacket decode(ByteBuf message) throws IOException {
		SimpleInputBufferImpl in = new SimpleInputBufferImpl(new ByteBufInputStream(message));
		// An empty message throws EOFException here, and the caller treats it as malformed.
		int id = in.readUnsignedByte();
		// The id byte reads as 0 to 255, and anything from 4 upward is refused.
		if(id >= PACKETS.size()) {
			throw new IOException("Unknown packet id: " + id);
		}
		GameMessagePacket packet = PACKETS.get(id).get();
		packet.readPacket(in);
		return packet;
	}

}
