/*
 * Receives decoded packets by double dispatch: each packet's handlePacket calls the overload for
 * its own type. Every method is an empty default, so an implementation overrides only its own
 * side. EaglerPlayerInstance overrides the two handleClient methods.
 */
package net.melterio.eaglercraft.v1_8.socket.protocol.pkt;

import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.client.CPacketDynamicResourcesEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.client.CPacketDynamicSecretsEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.server.SPacketDynamicResourcesEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.server.SPacketDynamicSecretsEAG;

/**
 * The server handles client packets, the client server packets; a packet for the other side is
 * ignored.
 */
public interface GameMessageHandler {

	default void handleClient(CPacketDynamicResourcesEAG packet) {
	}

	default void handleClient(CPacketDynamicSecretsEAG packet) {
	}

	default void handleServer(SPacketDynamicResourcesEAG packet) {
	}

	default void handleServer(SPacketDynamicSecretsEAG packet) {
	}

}
