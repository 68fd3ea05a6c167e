/*
 * Holds the outcome of a dynamic-secrets request as an immutable pair: a wire status code from
 * DynamicSecretsProtocol and an optional secret string. Results are built only through the static
 * factories. ok carries a non-null secret, while okEmpty and ofStatus hand back shared constants
 * for the known statuses. The error code and the text form are both derived from the status.
 */
package net.melterio.eaglercraft.backend.server.api.dynamicsecrets;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Result of a dynamic-secrets request.
 *
 * <p>{@link #toString()} never prints the secret value.
 */
public final class DynamicSecretsResult {

	private final int status;

	/**
	 * Null for every non-OK result and for okEmpty; only ok sets it.
	 */
	private final String secret;

	private DynamicSecretsResult(int status, @Nullable String secret) {
		this.status = status;
		this.secret = secret;
	}

	@Nonnull
	public static DynamicSecretsResult ok(@Nonnull String secret) {
		// Throws a NullPointerException named "secret" on null, so an OK result built here always
		// has a value.
		return new DynamicSecretsResult(DynamicSecretsProtocol.STATUS_OK, Objects.requireNonNull(secret, "secret"));
	}

	@Nonnull
	public static DynamicSecretsResult okEmpty() {
		return OK_EMPTY;
	}

	@Nonnull
	public static DynamicSecretsResult ofStatus(int status) {
		// Known codes map to the shared constants below, so these calls allocate nothing;
		// ofStatus(STATUS_OK) yields the same secretless instance as okEmpty.
		return switch (status) {
			case DynamicSecretsProtocol.STATUS_OK -> OK_EMPTY;
			case DynamicSecretsProtocol.STATUS_NOT_FOUND -> NOT_FOUND;
			case DynamicSecretsProtocol.STATUS_UNAUTHENTICATED -> UNAUTHENTICATED;
			case DynamicSecretsProtocol.STATUS_DENIED -> DENIED;
			case DynamicSecretsProtocol.STATUS_INVALID_REQUEST -> INVALID_REQUEST;
			case DynamicSecretsProtocol.STATUS_QUOTA_EXCEEDED -> QUOTA_EXCEEDED;
			case DynamicSecretsProtocol.STATUS_ERROR -> ERROR;
			case DynamicSecretsProtocol.STATUS_TIMEOUT -> TIMEOUT;
			case DynamicSecretsProtocol.STATUS_UNSUPPORTED -> UNSUPPORTED;
			// Unknown codes still get a fresh result: ofStatus(42) is not a success, has a null
			// secret and reports UNKNOWN_42.
			default -> new DynamicSecretsResult(status, null);
		};
	}

	public int getStatus() {
		return status;
	}

	public boolean isSuccess() {
		return status == DynamicSecretsProtocol.STATUS_OK;
	}

	@Nullable
	public String getSecret() {
		return secret;
	}

	@Nullable
	public String getErrorCode() {
		// Null when the status is OK, otherwise the protocol's name for the code.
		return DynamicSecretsProtocol.errorCodeForStatus(status);
	}

	@Override
	public String toString() {
		if (status == DynamicSecretsProtocol.STATUS_OK) {
			// Shows only whether a secret exists, never its contents.
			return "DynamicSecretsResult{status=OK, secret=" + (secret != null ? "[REDACTED]" : "null") + "}";
		}
		return "DynamicSecretsResult{status=" + getErrorCode() + "(" + status + ")}";
	}

	/**
	 * These are set during class initialization, which completes before any outside call to the
	 * factories, so the factories never return null.
	 */
	private static final DynamicSecretsResult OK_EMPTY = new DynamicSecretsResult(DynamicSecretsProtocol.STATUS_OK, null);
	private static final DynamicSecretsResult NOT_FOUND = new DynamicSecretsResult(DynamicSecretsProtocol.STATUS_NOT_FOUND, null);
	private static final DynamicSecretsResult UNAUTHENTICATED = new DynamicSecretsResult(DynamicSecretsProtocol.STATUS_UNAUTHENTICATED, null);
	private static final DynamicSecretsResult DENIED = new DynamicSecretsResult(DynamicSecretsProtocol.STATUS_DENIED, null);
	private static final DynamicSecretsResult INVALID_REQUEST = new DynamicSecretsResult(DynamicSecretsProtocol.STATUS_INVALID_REQUEST, null);
	private static final DynamicSecretsResult QUOTA_EXCEEDED = new DynamicSecretsResult(DynamicSecretsProtocol.STATUS_QUOTA_EXCEEDED, null);
	private static final DynamicSecretsResult ERROR = new DynamicSecretsResult(DynamicSecretsProtocol.STATUS_ERROR, null);
	private static final DynamicSecretsResult TIMEOUT = new DynamicSecretsResult(DynamicSecretsProtocol.STATUS_TIMEOUT, null);
	private static final DynamicSecretsResult UNSUPPORTED = new DynamicSecretsResult(DynamicSecretsProtocol.STATUS_UNSUPPORTED, null);

}
