/*
 * Each packet type reads and writes its own fields, after the id byte that GameMessageFraming
 * handles. decode calls readPacket on a new instance. encode calls length to size its buffer, then
 * calls writePacket.
 */
package net.melterio.eaglercraft.v1_8.socket.protocol.pkt;

import java.io.IOException;

import net.melterio.eaglercraft.v1_8.socket.protocol.GamePacketInputBuffer;
import net.melterio.eaglercraft.v1_8.socket.protocol.GamePacketOutputBuffer;

/**
 * A packet of the game message channel.
 */
public interface GameMessagePacket {

	void readPacket(GamePacketInputBuffer buffer) throws IOException;

	void writePacket(GamePacketOutputBuffer buffer) throws IOException;

	/**
	 * Hands the packet to the handler method of its own type.
	 */
	void handlePacket(GameMessageHandler handler);

	/**
	 * Bytes that writePacket writes.
	 */
	int length();

}
