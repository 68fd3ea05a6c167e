/*
 * Each constant carries its numeric version in ver; for example, V4.ver is 4.
 */
package net.melterio.eaglercraft.v1_8.socket.protocol;

/**
 * The protocol versions a connection can have, negotiated at handshake.
 */
public enum EaglerProtocol {

	V3(3), V4(4), V5(5);

	public final int ver;

	EaglerProtocol(int ver) {
		this.ver = ver;
	}

}
