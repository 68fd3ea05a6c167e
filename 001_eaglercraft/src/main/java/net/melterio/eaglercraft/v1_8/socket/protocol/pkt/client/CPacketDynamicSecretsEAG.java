/*
 * Encodes a client packet made of an opcode byte, a flags byte and a byte array of at most 16384
 * bytes behind a varint length. Reading and writing follow the same order, and length counts
 * exactly those parts. handlePacket passes the packet to the handler's handleClient overload.
 */
package net.melterio.eaglercraft.v1_8.socket.protocol.pkt.client;

import java.io.IOException;

import net.melterio.eaglercraft.v1_8.socket.protocol.GamePacketInputBuffer;
import net.melterio.eaglercraft.v1_8.socket.protocol.GamePacketOutputBuffer;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.GameMessageHandler;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.GameMessagePacket;

public class CPacketDynamicSecretsEAG implements GameMessagePacket {

	public static final int MAX_PAYLOAD_BYTES = 16384;
	private static final byte[] EMPTY_DATA = new byte[0];

	public int opcode;
	public int flags;
	public byte[] data;

	public CPacketDynamicSecretsEAG() {
	}

	public CPacketDynamicSecretsEAG(int opcode, byte[] data) {
		this(opcode, 0, data);
	}

	public CPacketDynamicSecretsEAG(int opcode, int flags, byte[] data) {
		// Masking to the low 8 bits keeps each value writable as one byte; for example, 257
		// becomes 1.
		this.opcode = opcode & 0xFF;
		this.flags = flags & 0xFF;
		// Null data becomes the shared empty array, so later sizing and writing see zero bytes.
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
		// An oversized payload is rejected before the first byte goes out, so the buffer is not
		// left half-written.
		if (payload.length > MAX_PAYLOAD_BYTES) {
			throw new IOException("DynamicSecrets payload too large: " + payload.length + " > " + MAX_PAYLOAD_BYTES);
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
		return 2 + GamePacketOutputBuffer.getVarIntSize(payloadLen) + payloadLen;
	}
}
