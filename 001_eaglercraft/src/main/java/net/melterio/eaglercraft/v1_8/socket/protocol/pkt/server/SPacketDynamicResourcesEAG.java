/*
 * Encodes a server packet as an opcode byte, a flags byte and a varint-prefixed byte array of at
 * most 262144 bytes. readPacket and writePacket share this order, and length reports the same
 * size. handlePacket dispatches through the handler's handleServer overload.
 */
package net.melterio.eaglercraft.v1_8.socket.protocol.pkt.server;

import java.io.IOException;

import net.melterio.eaglercraft.v1_8.socket.protocol.GamePacketInputBuffer;
import net.melterio.eaglercraft.v1_8.socket.protocol.GamePacketOutputBuffer;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.GameMessageHandler;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.GameMessagePacket;

public class SPacketDynamicResourcesEAG implements GameMessagePacket {

	public static final int MAX_PAYLOAD_BYTES = 262144;
	private static final byte[] EMPTY_DATA = new byte[0];

	public int opcode;
	public int flags;
	public byte[] data;

	public SPacketDynamicResourcesEAG() {
	}

	public SPacketDynamicResourcesEAG(int opcode, byte[] data) {
		this(opcode, 0, data);
	}

	public SPacketDynamicResourcesEAG(int opcode, int flags, byte[] data) {
		// Only the low 8 bits are kept so each field fits in one unsigned byte; for example, 511
		// becomes 255.
		this.opcode = opcode & 0xFF;
		this.flags = flags & 0xFF;
		// Null becomes the shared empty array, so an absent payload is sent with length zero.
		this.data = data != null ? data : EMPTY_DATA;
	}

	@Override
	public void readPacket(GamePacketInputBuffer buffer) throws IOException {
		opcode = buffer.readUnsignedByte();
		flags = buffer.readUnsignedByte();
		// Reads in the same order as writing: opcode, then flags, then the array limited by
		// MAX_PAYLOAD_BYTES.
		data = buffer.readByteArrayMC(MAX_PAYLOAD_BYTES);
	}

	@Override
	public void writePacket(GamePacketOutputBuffer buffer) throws IOException {
		byte[] payload = data != null ? data : EMPTY_DATA;
		if (payload.length > MAX_PAYLOAD_BYTES) {
			throw new IOException("DynamicResources payload too large: " + payload.length + " > " + MAX_PAYLOAD_BYTES);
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
		// For example, an empty payload counts as 2 + getVarIntSize(0) bytes.
		return 2 + GamePacketOutputBuffer.getVarIntSize(payloadLen) + payloadLen;
	}
}
