/*
 * Encodes a client packet as one opcode byte, one flags byte and a length-prefixed byte array
 * capped at MAX_PAYLOAD_BYTES, in that order. readPacket and writePacket must keep that order in
 * step, and length must match what writePacket emits. handlePacket routes the packet to the
 * handler's handleClient overload.
 */
package net.melterio.eaglercraft.v1_8.socket.protocol.pkt.client;

import java.io.IOException;

import net.melterio.eaglercraft.v1_8.socket.protocol.GamePacketInputBuffer;
import net.melterio.eaglercraft.v1_8.socket.protocol.GamePacketOutputBuffer;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.GameMessageHandler;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.GameMessagePacket;

public class CPacketDynamicResourcesEAG implements GameMessagePacket {

	public static final int MAX_PAYLOAD_BYTES = 262144;
	private static final byte[] EMPTY_DATA = new byte[0];

	public int opcode;
	public int flags;
	public byte[] data;

	public CPacketDynamicResourcesEAG() {
	}

	public CPacketDynamicResourcesEAG(int opcode, byte[] data) {
		this(opcode, 0, data);
	}

	public CPacketDynamicResourcesEAG(int opcode, int flags, byte[] data) {
		// Masking keeps opcode and flags in 0..255 so each fits in one byte; for example, 300
		// becomes 44.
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
		// The size is checked before anything is written, so an oversized payload leaves the
		// buffer untouched.
		if (payload.length > MAX_PAYLOAD_BYTES) {
			throw new IOException("DynamicResources payload too large: " + payload.length + " > " + MAX_PAYLOAD_BYTES);
		}

		buffer.writeByte(opcode);
		buffer.writeByte(flags);
		buffer.writeByteArrayMC(payload);
	}

	@Override
	public void handlePacket(GameMessageHandler handler) {
		handler.handleClient(this);
	}

	@Override
	public int length() {
		int payloadLen = data != null ? data.length : 0;
		// Two bytes cover opcode and flags, followed by the varint length prefix and the payload
		// itself.
		return 2 + GamePacketOutputBuffer.getVarIntSize(payloadLen) + payloadLen;
	}
}
