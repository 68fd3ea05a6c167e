package net.melterio.eaglercraft.backend.server.api.dynamicsecrets;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Constants for the {@code eagler:dynamicsecrets} capability channel.
 */
public final class DynamicSecretsProtocol {

	/**
	 * Constants and static helpers only; the private constructor blocks instances.
	 */
	private DynamicSecretsProtocol() {
	}

	/**
	 * Shared with the dynamicresources channel; this channel's LSB is one higher than that one.
	 */
	public static final long CAPABILITY_UUID_MSB = -1990055569483805696L;

	// eagler:dynamicsecrets capability UUID LSB.
	public static final long CAPABILITY_UUID_LSB = -9223000018342445054L;

	public static final UUID CAPABILITY_UUID = new UUID(CAPABILITY_UUID_MSB, CAPABILITY_UUID_LSB);

	public static final int PROTOCOL_VERSION = 1;

	// ── Backend plugin -> gateway opcodes ───────────────────────────────

	public static final int OP_SERVER_PROBE = 0x01;

	/**
	 * Each request opcode from 0x02 to 0x04 has a client result opcode of the same value.
	 */
	public static final int OP_SERVER_GET_SECRET = 0x02;

	public static final int OP_SERVER_PUT_SECRET = 0x03;

	public static final int OP_SERVER_DELETE_SECRET = 0x04;

	// ── Client -> gateway opcodes ───────────────────────────────────────

	public static final int OP_CLIENT_HELLO = 0x01;

	public static final int OP_CLIENT_GET_RESULT = 0x02;

	public static final int OP_CLIENT_PUT_RESULT = 0x03;

	public static final int OP_CLIENT_DELETE_RESULT = 0x04;

	/**
	 * Bit flag, so test it with a bitwise AND rather than equality.
	 */
	public static final int FLAG_CLOUD_AVAILABLE = 0x01;

	// ── Wire status codes ───────────────────────────────────────────────

	/** Operation succeeded. */
	public static final int STATUS_OK = 0x00;

	/** Secret not found. */
	public static final int STATUS_NOT_FOUND = 0x01;

	/** User is not authenticated. */
	public static final int STATUS_UNAUTHENTICATED = 0x02;

	/** Caller is not allowed to access the requested secret. */
	public static final int STATUS_DENIED = 0x03;

	/** Malformed request. */
	public static final int STATUS_INVALID_REQUEST = 0x04;

	/** Quota exceeded. */
	public static final int STATUS_QUOTA_EXCEEDED = 0x05;

	/** Internal error. */
	public static final int STATUS_ERROR = 0x06;

	/** Request timed out. */
	public static final int STATUS_TIMEOUT = 0x07;

	/**
	 * Highest known status. Any new code must be added both to errorCodeForStatus and to
	 * DynamicSecretsResult.ofStatus.
	 */
	public static final int STATUS_UNSUPPORTED = 0x08;

	// ── Wire bounds ─────────────────────────────────────────────────────

	/** Bounded request/response payload ceiling. */
	public static final int MAX_PAYLOAD_BYTES = 16 * 1024;

	/**
	 * Counted in chars and enforced by isValidKey.
	 */
	public static final int MAX_KEY_LENGTH = 64;

	/**
	 * A limit in bytes, not chars.
	 */
	public static final int MAX_SECRET_BYTES = 4096;

	/**
	 * Returns null only for STATUS_OK. Unknown codes still give a name, for example 9 gives
	 * "UNKNOWN_9".
	 */
	public static String errorCodeForStatus(int wireStatus) {
		switch (wireStatus) {
			case STATUS_OK:             return null;
			case STATUS_NOT_FOUND:      return "NOT_FOUND";
			case STATUS_UNAUTHENTICATED:return "UNAUTHENTICATED";
			case STATUS_DENIED:         return "DENIED";
			case STATUS_INVALID_REQUEST:return "INVALID_REQUEST";
			case STATUS_QUOTA_EXCEEDED: return "QUOTA_EXCEEDED";
			case STATUS_ERROR:          return "ERROR";
			case STATUS_TIMEOUT:        return "TIMEOUT";
			case STATUS_UNSUPPORTED:    return "UNSUPPORTED";
			default:                    return "UNKNOWN_" + wireStatus;
		}
	}

	// Keys are 1..64 chars of lowercase letters, digits, '.', '_' or '-'
	public static boolean isValidKey(@Nullable String key) {
		// Null is rejected with false rather than with an exception.
		if (key == null) {
			return false;
		}
		int len = key.length();
		if (len == 0 || len > MAX_KEY_LENGTH) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			char c = key.charAt(i);
			// ASCII only, so uppercase fails: "api.key-1" passes and "Api.key" does not.
			if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-') {
				continue;
			}
			return false;
		}
		return true;
	}

}
