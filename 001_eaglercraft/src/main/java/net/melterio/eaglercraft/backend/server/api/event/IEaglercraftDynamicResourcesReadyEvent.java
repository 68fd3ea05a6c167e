package net.melterio.eaglercraft.backend.server.api.event;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fired when the player's client enables the {@code eagler:dynamicresources}
 * plugin capability channel.
 */
public interface IEaglercraftDynamicResourcesReadyEvent<PlayerObject> extends IBasePlayerEvent<PlayerObject> {

	/**
	 * Gets the protocol version reported by the client hello message.
	 *
	 * @return The protocol version
	 */
	int getProtocolVersion();

	/**
	 * Gets the client era string.
	 *
	 * @return The client era, or {@code null} if not reported
	 */
	@Nullable
	String getClientEra();

	/**
	 * Gets the client runtime string.
	 *
	 * @return The runtime string, or {@code null} if not reported
	 */
	@Nullable
	String getClientRuntime();

	/**
	 * Gets client feature flags reported by the client hello message.
	 *
	 * @return The feature flags (possibly empty, never null)
	 */
	@Nonnull
	Set<String> getClientFeatures();

	/**
	 * Gets the gateway origin if reported.
	 *
	 * @return The gateway origin, or {@code null} if not reported
	 */
	@Nullable
	String getGatewayOrigin();

}
