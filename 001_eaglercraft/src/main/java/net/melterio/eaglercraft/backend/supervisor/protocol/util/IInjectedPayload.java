/*
 * Lets a caller write its own bytes into a Netty ByteBuf, returning an int.
 */
package net.melterio.eaglercraft.backend.supervisor.protocol.util;

import io.netty.buffer.ByteBuf;

public interface IInjectedPayload {

	int writePayload(ByteBuf buffer);

}
