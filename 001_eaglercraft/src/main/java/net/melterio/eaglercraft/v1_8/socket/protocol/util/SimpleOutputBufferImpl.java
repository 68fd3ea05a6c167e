/*
 * Writes fields straight into the given stream with no buffering of its own; GameMessageFraming
 * passes it a ByteArrayOutputStream.
 */
package net.melterio.eaglercraft.v1_8.socket.protocol.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.melterio.eaglercraft.v1_8.socket.protocol.GamePacketOutputBuffer;

/**
 * Writes a packet's fields straight to an OutputStream.
 */
public class SimpleOutputBufferImpl implements GamePacketOutputBuffer {

	private final OutputStream out;

	public SimpleOutputBufferImpl(OutputStream out) {
		this.out = out;
	}

	@Override
	public void writeByte(int b) throws IOException {
		// Only the low 8 bits of b are written.
		out.write(b);
	}

	public void writeVarInt(int value) throws IOException {
		// The unsigned shift drains negative values too, so -1 ends after five bytes. For example,
		// 300 is written as 0xAC and then 0x02.
		while((value & ~0x7F) != 0) {
			out.write((value & 0x7F) | 0x80);
			value >>>= 7;
		}
		out.write(value);
	}

	@Override
	public void writeByteArrayMC(byte[] bytes) throws IOException {
		writeVarInt(bytes.length);
		out.write(bytes);
	}

	/**
	 * Writes the string as UTF-8 bytes with a VarInt length.
	 */
	public void writeStringMC(String str) throws IOException {
		writeByteArrayMC(str.getBytes(StandardCharsets.UTF_8));
	}

	public void flush() throws IOException {
		out.flush();
	}

}
