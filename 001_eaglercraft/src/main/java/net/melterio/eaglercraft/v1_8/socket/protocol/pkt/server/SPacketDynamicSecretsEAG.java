/*
 * Encodes a server packet as an opcode byte, a flags byte and a varint-prefixed byte array of at
 * most 16384 bytes, using the same layout as the client secrets packet. handlePacket sends the
 * packet to the handler's handleServer overload.
 */
package net.melterio.eaglercraft.v1_8.socket.protocol.pkt.server;

import java.io.IOException;

import net.melterio.eaglercraft.v1_8.socket.protocol.GamePacketInputBuffer;
import net.melterio.eaglercraft.v1_8.socket.protocol.GamePacketOutputBuffer;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.GameMessageHandler;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.GameMessagePacket;

public class SPacketDynamicSecretsEAG implements GameMessagePacket {

	public static final int MAX_PAYLOAD_BYTES = 16384;
	private static final byte[] EMPTY_DATA = new byte[0];

	public int opcode;
	public int flags;
	public byte[] data;

	public SPacketDynamicSecretsEAG() {
	}

	public SPacketDynamicSecretsEAG(int opcode, byte[] data) {
		this(opcode, 0, data);
	}

	public SPacketDynamicSecretsEAG(int opcode, int flags, byte[] data) {
		// Masking keeps opcode and flags in 0..255; for example, -1 becomes 255.
		this.opcode = opcode & 0xFF;
		this.flags = flags & 0xFF;
		this.data = data != null ? data : EMPTY_DATA;
	}

	@Override
	public void readPacket(GamePacketInputBuffer buffer) throws IOException {
		opcode = buffer.readUnsignedByte();
		flags = buffer.readUnsignedByte();
		data = buffer.readByteArrayMC(MAX_PAYLOAD_BYTES);
	}

	@Override
	public void writePacket(GamePacketOutputBuffer buffer) throws IOException {
		byte[] payload = data != null ? data : EMPTY_DATA;
		// The limit is checked before writing, so an oversized payload throws without leaving
		// partial bytes in the buffer.
		if (payload.length > MAX_PAYLOAD_BYTES) {
			throw new IOException("DynamicSecrets payload too large: " + payload.length + " > " + MAX_PAYLOAD_BYTES);
		}

		buffer.writeByte(opcode);
		buffer.writeByte(flags);
		buffer.writeByteArrayMC(payload);
	}

	@Override
	public void handlePacket(GameMessageHandler handler) {
		handler.handleServer(this);
	}

	@Override
	public int length() {
		int payloadLen = data != null ? data.length : 0;
		// Counts one byte each for opcode and flags, then the varint length prefix and the
		// payload, matching writePacket byte for byte; null data counts as zero.
		return 2 + GamePacketOutputBuffer.getVarIntSize(payloadLen) + payloadLen;
	}
}
