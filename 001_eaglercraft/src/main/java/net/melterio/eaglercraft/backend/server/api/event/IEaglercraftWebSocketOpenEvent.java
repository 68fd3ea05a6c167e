package net.melterio.eaglercraft.backend.server.api.event;

import io.netty.handler.codec.http.FullHttpRequest;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.melterio.eaglercraft.backend.server.api.IEaglerConnection;

/**
 * Fired for the WebSocket handshake and cancellable through ICancellableEvent. getRawHeader keeps
 * only the last of repeated headers, so use getRawHeaders to see all of them.
 */
public interface IEaglercraftWebSocketOpenEvent<PlayerObject>
		extends IBaseServerEvent<PlayerObject>, ICancellableEvent {

	/**
	 * Keeps the netty type behind netty() and apart from the event's own methods. The
	 * FullHttpRequest it returns is not threadsafe.
	 */
	public static interface NettyUnsafe {

		/**
		 * Gets the {@link FullHttpRequest} object for this request
		 * 
		 * @ThreadSafe Not threadsafe
		 * 
		 * @return The {@link FullHttpRequest} object
		 */
		@Nonnull
		FullHttpRequest getHttpRequest();

	}

	/**
	 * Gets the {@link IEaglerConnection} associated with this event
	 * 
	 * @return The {@link IEaglerConnection} associated with this event
	 * 
	 * @ThreadSafe Not threadsafe, can be accessed from any thread
	 */
	@Nonnull
	IEaglerConnection getConnection();

	/**
	 * Gets the netty interface of this event
	 * 
	 * @return The {@link NettyUnsafe} interface
	 */
	@Nonnull
	NettyUnsafe netty();

	/**
	 * Gets the value of a HTTP header in the handshake request
	 * 
	 * <p>
	 * If there are multiple headers with the same name, the value of the last one
	 * received will be returned.
	 * 
	 * @param headerName The header name to retrieve
	 * 
	 * @return The header value, or null for not present
	 */
	@Nullable
	String getRawHeader(@Nonnull String headerName);

	/**
	 * Gets a list of all values of a HTTP header present in the handshake request.
	 * 
	 * @param headerName The header name to retrieve
	 * 
	 * @return The header values (possibly empty, never null)
	 */
	@Nonnull
	List<String> getRawHeaders(@Nonnull String headerName);

}
