/*
 * The read side of the packet format; SimpleInputBufferImpl implements it over a stream.
 */
package net.melterio.eaglercraft.v1_8.socket.protocol;

import java.io.IOException;

/**
 * What a packet reads its fields from.
 */
public interface GamePacketInputBuffer {

	/**
	 * Returns the next byte as a value from 0 to 255.
	 */
	int readUnsignedByte() throws IOException;

	/**
	 * Reads a VarInt length, then that many bytes; a length over maxLen throws.
	 */
	byte[] readByteArrayMC(int maxLen) throws IOException;

}
