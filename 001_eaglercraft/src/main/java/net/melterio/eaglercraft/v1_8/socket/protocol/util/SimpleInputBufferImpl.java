/*
 * Reads packet fields through a DataInputStream, so a stream that ends early surfaces as
 * EOFException.
 */
package net.melterio.eaglercraft.v1_8.socket.protocol.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.melterio.eaglercraft.v1_8.socket.protocol.GamePacketInputBuffer;

/**
 * Reads what SimpleOutputBufferImpl writes, from an InputStream.
 */
public class SimpleInputBufferImpl implements GamePacketInputBuffer {

	private final DataInputStream in;

	public SimpleInputBufferImpl(InputStream in) {
		this.in = new DataInputStream(in);
	}

	@Override
	public int readUnsignedByte() throws IOException {
		return in.readUnsignedByte();
	}

	/**
	 * Groups of 7 bits arrive lowest first, and the high bit is set on every byte but the last.
	 * For example, 0xAC 0x02 gives 44 + (2 << 7) = 300. A sixth byte is refused.
	 */
	public int readVarInt() throws IOException {
		int value = 0;
		for(int shift = 0; shift < 35; shift += 7) {
			int b = in.readUnsignedByte();
			value |= (b & 0x7F) << shift;
			if((b & 0x80) == 0) {
				return value;
			}
		}
		throw new IOException("VarInt is longer than 5 bytes");
	}

	@Override
	public byte[] readByteArrayMC(int maxLen) throws IOException {
		int len = readVarInt();
		// A five-byte VarInt can set the sign bit, so a negative length is checked too.
		if(len < 0 || len > maxLen) {
			throw new IOException("Byte array length " + len + " is outside 0.." + maxLen);
		}
		byte[] bytes = new byte[len];
		// readFully throws EOFException when fewer than len bytes remain.
		in.readFully(bytes);
		return bytes;
	}

	/**
	 * Reads a UTF-8 string of at most maxLen bytes.
	 */
	public String readStringMC(int maxLen) throws IOException {
		return new String(readByteArrayMC(maxLen), StandardCharsets.UTF_8);
	}

}
