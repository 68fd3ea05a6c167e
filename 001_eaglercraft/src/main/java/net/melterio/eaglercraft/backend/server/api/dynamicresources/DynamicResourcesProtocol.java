package net.melterio.eaglercraft.backend.server.api.dynamicresources;

import java.util.Set;
import java.util.UUID;

/**
 * Constants for the {@code eagler:dynamicresources} capability channel.
 */
public final class DynamicResourcesProtocol {

	/**
	 * Constants holder only; the private constructor blocks instances.
	 */
	private DynamicResourcesProtocol() {
	}

	/**
	 * This MSB equals the one in DynamicSecretsProtocol; only the LSB tells the two channels
	 * apart.
	 */
	public static final long CAPABILITY_UUID_MSB = -1990055569483805696L;

	public static final long CAPABILITY_UUID_LSB = -9223000018342445055L;

	/**
	 * The channel is identified by this UUID built from the two halves, so changing either half
	 * changes the identity.
	 */
	public static final UUID CAPABILITY_UUID = new UUID(CAPABILITY_UUID_MSB, CAPABILITY_UUID_LSB);

	/**
	 * The opcode values below restart at 0x01 for each direction, so an opcode means something
	 * only together with the direction it travels.
	 */
	public static final int PROTOCOL_VERSION = 1;

	// ── Client ↔ gateway opcodes ────────────────────────────────────────

	/** Client hello. */
	public static final int OP_CLIENT_HELLO = 0x01;

	/** Client event delivered to the backend server as JSON. */
	public static final int OP_CLIENT_EVENT = 0x02;

	/** Client acknowledges received asset chunks. */
	public static final int OP_CLIENT_ASSET_ACK = 0x03;

	// ── Backend plugin ↔ gateway opcodes ────────────────────────────────

	/** Backend server probe. */
	public static final int OP_SERVER_PROBE = 0x01;

	/** Open a page inside a named scope. */
	public static final int OP_SERVER_OPEN_PAGE = 0x02;

	/** Patch the scope's current page. */
	public static final int OP_SERVER_PATCH_PAGE = 0x03;

	/** Tear down a scope. */
	public static final int OP_SERVER_CLOSE_PAGE = 0x04;

	/** Server-originated asset chunk. */
	public static final int OP_SERVER_ASSET_CHUNK = 0x05;

	/** Server-originated asset eviction. */
	public static final int OP_SERVER_ASSET_EVICT = 0x06;

	// ── Wire bounds ─────────────────────────────────────────────────────

	/** 256 KiB max per wire packet. */
	public static final int MAX_PAYLOAD_BYTES = 256 * 1024;

	/** 24 KiB asset chunk size. */
	public static final int ASSET_CHUNK_SIZE = 24 * 1024;

	/** Maximum asset id length. */
	public static final int MAX_ASSET_ID_LENGTH = 128;

	/** Allowed image MIME types. */
	public static final Set<String> ALLOWED_IMAGE_MIMES = Set.of(
			"image/png",
			"image/jpeg",
			"image/webp",
			"image/gif");

}
