/*
 * The write side of the packet format, which GamePacketInputBuffer reads back.
 */
package net.melterio.eaglercraft.v1_8.socket.protocol;

import java.io.IOException;

/**
 * What a packet writes its fields to.
 */
public interface GamePacketOutputBuffer {

	void writeByte(int b) throws IOException;

	/**
	 * Writes the length as a VarInt, then the bytes.
	 */
	void writeByteArrayMC(byte[] bytes) throws IOException;

	/**
	 * Bytes a VarInt of this value takes, 1 to 5.
	 */
	static int getVarIntSize(int value) {
		// Checks whether the value fits in i groups of 7 bits. 127 gives 1, 128 gives 2, and any
		// negative value gives 5.
		for(int i = 1; i < 5; ++i) {
			if((value & (-1 << (i * 7))) == 0) {
				return i;
			}
		}
		return 5;
	}

}
