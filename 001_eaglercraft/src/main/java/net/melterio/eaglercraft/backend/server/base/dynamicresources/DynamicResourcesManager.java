/*
 * Manages one player's dynamic-resources channel: it decides at construction whether the client
 * negotiated the extended capability, or else lets a probe discover support through a client
 * hello. It sends page, asset and eviction packets, and validates and routes client hello, event
 * and asset-ack packets. The ready event fires at most once, from whichever of onPlayerRegistered
 * or the hello handler sees both flags set under stateLock. Probe futures live in a list under
 * probeLock and are completed true on hello, or false on timeout, send failure or destroy. Client
 * events and control packets pass separate one-second fixed-window rate limiters.
 */
package net.melterio.eaglercraft.backend.server.base.dynamicresources;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.netty.channel.Channel;
import io.netty.util.concurrent.ScheduledFuture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import net.melterio.eaglercraft.backend.server.api.dynamicresources.DynamicResourcesProtocol;
import net.melterio.eaglercraft.backend.server.base.EaglerPlayerInstance;
import net.melterio.eaglercraft.backend.server.base.config.ConfigDataSettings;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.client.CPacketDynamicResourcesEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.server.SPacketDynamicResourcesEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.util.SimpleOutputBufferImpl;

public class DynamicResourcesManager<PlayerObject> {

	private static final Gson GSON = new Gson();
	/**
	 * Both constants hold the same JSON asking the client to act on everything; the bytes are
	 * built once and reused on every call.
	 */
	private static final byte[] CLOSE_ALL_JSON = "{\"all\":true}".getBytes(StandardCharsets.UTF_8);
	private static final byte[] EVICT_ALL_JSON = "{\"all\":true}".getBytes(StandardCharsets.UTF_8);

	/**
	 * Nesting limit checked by exceedsJsonDepth before any client JSON reaches Gson.
	 */
	private static final int MAX_JSON_DEPTH = 64;

	/** Per-connection rate limit for {@code OP_CLIENT_HELLO} and {@code OP_CLIENT_ASSET_ACK} */
	private static final int MAX_CONTROL_PACKETS_PER_SECOND = 64;

	private final EaglerPlayerInstance<PlayerObject> player;
	private final ConfigDataSettings.ConfigDataDynamicResources config;
	/**
	 * True only when the constructor found the capability; it lets a hello through without a
	 * probe, and it keeps a later hello from overwriting protocolVersion.
	 */
	private final boolean capabilityNegotiated;

	/**
	 * Pairs a probe's future with its timeout task so whichever path completes first can cancel
	 * the other; removal from pendingProbes decides which one wins.
	 */
	private static final class PendingProbe {
		final CompletableFuture<Boolean> future;
		ScheduledFuture<?> timeoutTask;
		PendingProbe(CompletableFuture<Boolean> future) {
			this.future = future;
		}
	}

	/** Guards state transitions (supported, registered, readyEventFired, helloReceived, destroyed) */
	private final Object stateLock = new Object();
	/** Serializes the supported check with the sending of outbound packets */
	private final Object sendLock = new Object();

	/**
	 * Set to true in the constructor or on an accepted hello and never reset in this class;
	 * isSupported additionally requires not destroyed and the config still enabled.
	 */
	private volatile boolean supported;
	private volatile int protocolVersion;
	private volatile String clientEra;
	private volatile String clientRuntime;
	private volatile Set<String> clientFeatures = Collections.emptySet();
	private volatile String gatewayOrigin;

	/**
	 * These three flags are plain fields and are read and written only while holding stateLock.
	 */
	private boolean registered = false;
	private boolean readyEventFired = false;
	private boolean helloReceived = false;
	private volatile boolean destroyed = false;

	private final Object probeLock = new Object();
	private final List<PendingProbe> pendingProbes = new ArrayList<>();

	private final Object eventRateLock = new Object();
	/**
	 * Fixed-window counter state for client events, guarded by eventRateLock.
	 */
	private boolean eventWindowInitialized = false;
	private long eventWindowStartNanos = 0L;
	private int eventWindowCount = 0;

	private final Object controlRateLock = new Object();
	private boolean controlWindowInitialized = false;
	private long controlWindowStartNanos = 0L;
	private int controlWindowCount = 0;

	public DynamicResourcesManager(EaglerPlayerInstance<PlayerObject> player, ConfigDataSettings.ConfigDataDynamicResources config) {
		this.player = player;
		this.config = config;
		// Version is clamped to 1..PROTOCOL_VERSION: a negotiated value of 0 becomes 1, and one
		// above the server constant becomes the constant.
		if(config.isEnableDynamicResources() && player.getEaglerProtocol().ver >= 4 && player.hasExtendedCapability(DynamicResourcesProtocol.CAPABILITY_UUID, 1)) {
			int negotiated = player.getExtendedCapability(DynamicResourcesProtocol.CAPABILITY_UUID);
			this.protocolVersion = Math.min(Math.max(negotiated, 1), DynamicResourcesProtocol.PROTOCOL_VERSION);
			this.capabilityNegotiated = true;
			this.supported = true;
		} else {
			this.capabilityNegotiated = false;
		}
	}

	/**
	 * Called after the player has been registered on this server instance.
	 * If the hello handshake already completed, the ready event
	 * is dispatched here so plugin-registered event listeners can receive it.
	 */
	public void onPlayerRegistered() {
		boolean fireNow;
		// The ready event needs both registration and a hello; whichever arrives second fires it,
		// and readyEventFired stops a second dispatch.
		synchronized(stateLock) {
			registered = true;
			fireNow = helloReceived && !destroyed && !readyEventFired;
			if(fireNow) {
				readyEventFired = true;
			}
		}
		// Dispatch happens after releasing stateLock so listeners never run while holding it.
		if(fireNow) {
			dispatchReadyEvent();
		}
	}

	/**
	 * The flag is set before draining probes, so any probe that passes its destroyed check under
	 * probeLock is already in the list and is drained here with false.
	 */
	public void destroy() {
		synchronized(stateLock) {
			destroyed = true;
		}
		completePendingProbes(false);
	}

	public boolean isSupported() {
		return supported && !destroyed && config.isEnableDynamicResources();
	}

	public int getProtocolVersion() {
		// Reports 0 whenever isSupported is false, even if a version was recorded.
		return isSupported() ? protocolVersion : 0;
	}

	public String getClientEra() {
		return clientEra;
	}

	public String getClientRuntime() {
		return clientRuntime;
	}

	public Set<String> getClientFeatures() {
		return clientFeatures;
	}

	public String getGatewayOrigin() {
		return gatewayOrigin;
	}

	public CompletableFuture<Boolean> probeDynamicResources() {
		return probeDynamicResources(config.getProbeTimeoutMs());
	}

	/**
	 * If timeoutMs is 0 or negative the configured probe timeout is used. The timeout is scheduled
	 * on the channel's event loop before the probe joins the list, and only then is
	 * OP_SERVER_PROBE sent.
	 */
	public CompletableFuture<Boolean> probeDynamicResources(long timeoutMs) {

		if(destroyed || !config.isEnableDynamicResources() || player.getEaglerProtocol().ver < 4) {
			return CompletableFuture.completedFuture(Boolean.FALSE);
		}
		if(supported) {
			return CompletableFuture.completedFuture(Boolean.TRUE);
		}
		long effectiveTimeout = timeoutMs > 0L ? timeoutMs : config.getProbeTimeoutMs();
		Channel ch = player.getChannel();
		if(ch == null || !ch.isActive()) {
			return CompletableFuture.completedFuture(Boolean.FALSE);
		}
		CompletableFuture<Boolean> future = new CompletableFuture<>();
		PendingProbe probe = new PendingProbe(future);
		// Both flags are rechecked under probeLock because destroy and hello drain the list under
		// this same lock; a probe added here is either seen by their drain or they have already
		// changed the flag.
		synchronized(probeLock) {
			if(destroyed) {
				return CompletableFuture.completedFuture(Boolean.FALSE);
			}
			if(supported) {
				return CompletableFuture.completedFuture(Boolean.TRUE);
			}
			try {
				probe.timeoutTask = ch.eventLoop().schedule(() -> {
					boolean removed;
					synchronized(probeLock) {
						removed = pendingProbes.remove(probe);
					}
					// Completes false only if this task removed the probe; if a hello or destroy
					// drained it first, the future keeps their result.
					if(removed) {
						future.complete(Boolean.FALSE);
					}
				}, effectiveTimeout, TimeUnit.MILLISECONDS);
			}catch(RejectedExecutionException ex) {
				return CompletableFuture.completedFuture(Boolean.FALSE);
			}
			pendingProbes.add(probe);
		}

		// The payload is a small JSON object carrying the server protocol version and a random hex
		// nonce.
		String nonce = Long.toHexString(ThreadLocalRandom.current().nextLong());
		JsonObject payload = new JsonObject();
		payload.addProperty("v", DynamicResourcesProtocol.PROTOCOL_VERSION);
		payload.addProperty("nonce", nonce);
		byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
		try {
			player.sendEaglerMessage(new SPacketDynamicResourcesEAG(DynamicResourcesProtocol.OP_SERVER_PROBE, 0, bytes));
		}catch(Throwable t) {
			synchronized(probeLock) {
				pendingProbes.remove(probe);
				if(probe.timeoutTask != null) {
					probe.timeoutTask.cancel(false);
				}
			}
			future.complete(Boolean.FALSE);
		}
		return future;
	}

	/**
	 * Bad arguments throw, while state problems (destroyed, disabled, old protocol, not
	 * negotiated) return quietly or with a warning and send nothing.
	 */
	public void sendDynamicResourcesPacket(int opcode, byte[] data) {
		if(opcode < 0 || opcode > 0xFF) {
			throw new IllegalArgumentException("Invalid DynamicResources opcode: " + opcode);
		}
		if(data == null) {
			throw new NullPointerException("data");
		}

		if(destroyed) {
			return;
		}

		if(!config.isEnableDynamicResources()) {
			player.logger().warn("Attempted to send DynamicResources packet while dynamic_resources is disabled");
			return;
		}

		if(player.getEaglerProtocol().ver < 4) {
			player.logger().warn("Attempted to send DynamicResources packet on an unsupported client protocol: V"
					+ player.getEaglerProtocol().ver);
			return;
		}

		if(!isSupported()) {
			player.logger().warn("Attempted to send DynamicResources packet to a client that has not negotiated DR1");
			return;
		}

		// The effective payload cap is the smaller of the configured and protocol limits.
		int maxPayload = Math.min(config.getMaxPayloadBytes(), DynamicResourcesProtocol.MAX_PAYLOAD_BYTES);
		if(data.length > maxPayload) {
			throw new IllegalArgumentException("DynamicResources payload too large: " + data.length + " > "
					+ maxPayload);
		}

		SPacketDynamicResourcesEAG packet = new SPacketDynamicResourcesEAG(opcode, 0, data);
		// isSupported is checked again right before sending, and sends made under sendLock do not
		// interleave with each other.
		synchronized(sendLock) {
			if(!isSupported()) {
				return;
			}
			player.sendEaglerMessage(packet);
		}
	}

	public void openDynamicResourcePage(String pageJson) {
		if(pageJson == null) {
			throw new NullPointerException("pageJson");
		}
		sendDynamicResourcesPacket(DynamicResourcesProtocol.OP_SERVER_OPEN_PAGE, pageJson.getBytes(StandardCharsets.UTF_8));
	}

	public void patchDynamicResourcePage(String patchJson) {
		if(patchJson == null) {
			throw new NullPointerException("patchJson");
		}
		sendDynamicResourcesPacket(DynamicResourcesProtocol.OP_SERVER_PATCH_PAGE, patchJson.getBytes(StandardCharsets.UTF_8));
	}

	public void closeDynamicResourcePage(String pageId) {
		if(pageId == null) {
			throw new NullPointerException("pageId");
		}
		// Building through JsonObject lets Gson escape quotes or control characters in pageId.
		JsonObject obj = new JsonObject();
		obj.addProperty("id", pageId);
		sendDynamicResourcesPacket(DynamicResourcesProtocol.OP_SERVER_CLOSE_PAGE, obj.toString().getBytes(StandardCharsets.UTF_8));
	}

	public void closeAllDynamicResourcePages() {
		sendDynamicResourcesPacket(DynamicResourcesProtocol.OP_SERVER_CLOSE_PAGE, CLOSE_ALL_JSON);
	}

	/**
	 * Argument checks run before state checks, so invalid input throws even after destroy. The
	 * asset is split into chunks, all packets are built first, and only then are they sent as one
	 * batch under sendLock.
	 */
	public void registerDynamicResourceAsset(String assetId, String mimeType, byte[] bytes) {
		if(assetId == null) {
			throw new NullPointerException("assetId");
		}
		if(mimeType == null) {
			throw new NullPointerException("mimeType");
		}
		if(bytes == null) {
			throw new NullPointerException("bytes");
		}
		if(assetId.isEmpty() || assetId.length() > DynamicResourcesProtocol.MAX_ASSET_ID_LENGTH) {
			throw new IllegalArgumentException("Invalid DynamicResources assetId length: " + assetId.length()
					+ " (must be 1..128)");
		}
		if(!DynamicResourcesProtocol.ALLOWED_IMAGE_MIMES.contains(mimeType)) {
			throw new IllegalArgumentException("Unsupported DynamicResources image MIME type: " + mimeType);
		}
		if(bytes.length == 0) {
			throw new IllegalArgumentException("DynamicResources asset bytes must not be empty");
		}
		int maxAssetBytes = config.getMaxAssetBytes();
		if(bytes.length > maxAssetBytes) {
			throw new IllegalArgumentException("DynamicResources asset too large: " + bytes.length + " > "
					+ maxAssetBytes);
		}

		if(destroyed) {
			return;
		}
		if(!config.isEnableDynamicResources()) {
			player.logger().warn("Attempted to register DynamicResources asset while dynamic_resources is disabled");
			return;
		}
		if(player.getEaglerProtocol().ver < 4) {
			player.logger().warn("Attempted to register DynamicResources asset on an unsupported client protocol: V"
					+ player.getEaglerProtocol().ver);
			return;
		}
		if(!isSupported()) {
			player.logger().warn(
					"Attempted to register DynamicResources asset on a client that has not negotiated DR1");
			return;
		}

		int maxPayload = Math.min(config.getMaxPayloadBytes(), DynamicResourcesProtocol.MAX_PAYLOAD_BYTES);
		int assetIdUtf8Len = assetId.getBytes(StandardCharsets.UTF_8).length;
		int mimeUtf8Len = mimeType.getBytes(StandardCharsets.UTF_8).length;
		// Reserves 30 bytes for the length prefixes and varints of encodeAssetChunk plus the UTF-8
		// id and MIME bytes. Example: cap 32768, a 10-byte id and a 9-byte MIME leave 32719 data
		// bytes.
		int maxChunkDataBytes = maxPayload - 30 - assetIdUtf8Len - mimeUtf8Len;
		if(maxChunkDataBytes <= 0) {
			throw new IllegalArgumentException("DynamicResources maxPayloadBytes (" + maxPayload
					+ ") is too small for assetId length");
		}
		int chunkSize = Math.min(DynamicResourcesProtocol.ASSET_CHUNK_SIZE, maxChunkDataBytes);

		int totalBytes = bytes.length;
		// Ceiling division: 100000 bytes with a chunk size of 32000 gives 4 chunks, and the last
		// carries 100000 - 96000 = 4000 bytes.
		int totalChunks = (totalBytes + chunkSize - 1) / chunkSize;
		List<SPacketDynamicResourcesEAG> packets = new ArrayList<>(totalChunks);
		for(int chunkIndex = 0; chunkIndex < totalChunks; ++chunkIndex) {
			int offset = chunkIndex * chunkSize;
			int len = Math.min(chunkSize, totalBytes - offset);
			byte[] chunkBytes = Arrays.copyOfRange(bytes, offset, offset + len);
			byte[] chunkPayload;
			try {
				// Only chunk 0 carries the MIME type; later chunks send an empty string.
				chunkPayload = encodeAssetChunk(assetId, chunkIndex == 0 ? mimeType : "", totalChunks, chunkIndex,
						totalBytes, chunkBytes);
			}catch(IOException ex) {
				throw new RuntimeException("Failed to encode DynamicResources asset chunk", ex);
			}
			// The encoded size is checked against the cap as well, since any overflow here throws
			// before a single chunk has been sent.
			if(chunkPayload.length > maxPayload) {
				throw new IllegalArgumentException("DynamicResources payload too large: " + chunkPayload.length
						+ " > " + maxPayload);
			}
			packets.add(new SPacketDynamicResourcesEAG(DynamicResourcesProtocol.OP_SERVER_ASSET_CHUNK, 0, chunkPayload));
		}

		synchronized(sendLock) {
			if(!isSupported()) {
				return;
			}
			for(SPacketDynamicResourcesEAG pkt : packets) {
				player.sendEaglerMessage(pkt);
			}
		}
	}

	public void evictDynamicResourceAsset(String assetId) {
		if(assetId == null) {
			throw new NullPointerException("assetId");
		}
		JsonObject obj = new JsonObject();
		obj.addProperty("assetId", assetId);
		sendDynamicResourcesPacket(DynamicResourcesProtocol.OP_SERVER_ASSET_EVICT, obj.toString().getBytes(StandardCharsets.UTF_8));
	}

	public void evictAllDynamicResourceAssets() {
		sendDynamicResourcesPacket(DynamicResourcesProtocol.OP_SERVER_ASSET_EVICT, EVICT_ALL_JSON);
	}

	/**
	 * Layout in order: asset id, MIME (empty unless chunk 0 and non-null), total chunks, chunk
	 * index, total bytes, then the length-prefixed chunk bytes; the receiver must read the fields
	 * in this order.
	 */
	public static byte[] encodeAssetChunk(String assetId, String mimeType, int totalChunks, int chunkIndex,
			int totalBytes, byte[] chunkBytes) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(chunkBytes.length + 192);
		SimpleOutputBufferImpl out = new SimpleOutputBufferImpl(baos);
		out.writeStringMC(assetId);
		out.writeStringMC(chunkIndex == 0 && mimeType != null ? mimeType : "");
		out.writeVarInt(totalChunks);
		out.writeVarInt(chunkIndex);
		out.writeVarInt(totalBytes);
		out.writeByteArrayMC(chunkBytes);
		out.flush();
		return baos.toByteArray();
	}

	/**
	 * Dispatches an incoming DynamicResources packet received from the client
	 */
	public void handleClientPacket(CPacketDynamicResourcesEAG packet) {
		if(destroyed || !config.isEnableDynamicResources()) {
			return;
		}
		byte[] data = packet.data;
		if(data == null || data.length > config.getMaxPayloadBytes()) {
			player.logger().warn("Dropped oversized DynamicResources packet (opcode=0x"
					+ Integer.toHexString(packet.opcode) + ", bytes=" + (data != null ? data.length : -1) + ")");
			return;
		}
		switch(packet.opcode) {
		case DynamicResourcesProtocol.OP_CLIENT_HELLO:
			handleClientHello(data);
			break;
		case DynamicResourcesProtocol.OP_CLIENT_EVENT:
			if(!isReadyForClientPackets()) {
				return;
			}
			handleClientEvent(data);
			break;
		case DynamicResourcesProtocol.OP_CLIENT_ASSET_ACK:
			if(!isReadyForClientPackets()) {
				return;
			}
			handleClientAssetAck(data);
			break;
		default:
			player.logger().warn("Ignored unknown DynamicResources client opcode: 0x"
					+ Integer.toHexString(packet.opcode));
		}
	}

	/**
	 * Only forward EVENT/ASSET_ACK once supported and the player is registered
	 */
	private boolean isReadyForClientPackets() {
		synchronized(stateLock) {
			return supported && registered && !destroyed && config.isEnableDynamicResources();
		}
	}

	private void handleClientHello(byte[] data) {
		// Rate-limited first, so a flood of hellos is rejected before any JSON is parsed.
		if(!allowControlPacket()) {
			return;
		}
		boolean hasOutstandingProbe;
		synchronized(probeLock) {
			hasOutstandingProbe = !pendingProbes.isEmpty();
		}
		// A hello counts only if the capability was negotiated or a probe is waiting for an
		// answer.
		if(!capabilityNegotiated && !hasOutstandingProbe) {
			player.logger().warn("Ignored unsolicited DynamicResources OP_CLIENT_HELLO without capability or active probe");
			return;
		}
		synchronized(stateLock) {
			// Early duplicate check to skip parsing; it is repeated under the lock below because
			// another thread may accept a hello in between.
			if(destroyed || helloReceived) {
				return;
			}
		}

		JsonObject obj = parseJsonObject(data);
		if(obj == null) {
			player.logger().warn("Received invalid JSON in DynamicResources OP_CLIENT_HELLO");
			return;
		}
		JsonElement vEl = obj.get("v");
		if(vEl == null || !vEl.isJsonPrimitive() || !vEl.getAsJsonPrimitive().isNumber()) {
			player.logger().warn("Received malformed DynamicResources OP_CLIENT_HELLO (missing numeric 'v')");
			return;
		}
		int version;
		try {
			version = vEl.getAsInt();
		}catch(NumberFormatException ex) {
			player.logger().warn("Received malformed DynamicResources OP_CLIENT_HELLO (invalid 'v')");
			return;
		}
		if(version < 1) {
			player.logger().warn("Received unsupported DynamicResources protocol version: " + version);
			return;
		}
		// Example: a client sending v=7 to a server whose constant is lower gets the constant;
		// this value is used only when the capability was not negotiated.
		int effectiveVersion = Math.min(version, DynamicResourcesProtocol.PROTOCOL_VERSION);

		String era = getOptionalString(obj, "era", 64);
		String runtime = getOptionalString(obj, "runtime", 64);
		String gateway = getOptionalString(obj, "gatewayOrigin", 256);
		// "features" takes priority, with "capabilities" accepted as a fallback key.
		JsonElement featuresEl = obj.get("features");
		if(featuresEl == null) {
			featuresEl = obj.get("capabilities");
		}
		Set<String> features = parseStringSet(featuresEl, 64, 64);

		boolean fireNow;
		synchronized(stateLock) {
			if(destroyed || helloReceived) {
				return;
			}
			helloReceived = true;
			if(!capabilityNegotiated) {
				protocolVersion = effectiveVersion;
			}
			// Fields change only when the hello supplied them, so absent keys keep earlier values:
			// null, or the empty set for features.
			if(era != null) {
				clientEra = era;
			}
			if(runtime != null) {
				clientRuntime = runtime;
			}
			if(features != null) {
				clientFeatures = features;
			}
			if(gateway != null) {
				gatewayOrigin = gateway;
			}
			supported = true;
			// If the player is not registered yet, onPlayerRegistered fires the ready event later.
			fireNow = registered;
			if(fireNow) {
				readyEventFired = true;
			}
		}
		// Probes are completed after stateLock is released, so supported is already true for any
		// callback that checks it.
		completePendingProbes(true);
		if(fireNow && !destroyed) {
			dispatchReadyEvent();
		}
	}

	/**
	 * Events face the configured per-second limit, a depth check, and an object-only check; the
	 * raw JSON string, not the parsed tree, is what gets dispatched.
	 */
	private void handleClientEvent(byte[] data) {
		if(!allowClientEvent()) {
			player.logger().warn("Rate-limited DynamicResources OP_CLIENT_EVENT (exceeded "
					+ config.getMaxEventsPerSecond() + "/s)");
			return;
		}

		String json = new String(data, StandardCharsets.UTF_8);
		if(exceedsJsonDepth(json, MAX_JSON_DEPTH)) {
			player.logger().warn("Ignored deeply nested JSON in DynamicResources OP_CLIENT_EVENT");
			return;
		}
		try {
			JsonElement parsed = GSON.fromJson(json, JsonElement.class);
			if(parsed == null || !parsed.isJsonObject()) {
				player.logger().warn("Ignored non-object DynamicResources OP_CLIENT_EVENT payload");
				return;
			}
		}catch(JsonParseException ex) {
			player.logger().warn("Ignored invalid JSON in DynamicResources OP_CLIENT_EVENT");
			return;
		}

		player.getEaglerXServer().eventDispatcher().dispatchDynamicResourcesEvent(player, json, null);
	}

	/**
	 * Only error acks are logged; other statuses are ignored.
	 */
	private void handleClientAssetAck(byte[] data) {
		if(!allowControlPacket()) {
			return;
		}
		JsonObject obj = parseJsonObject(data);
		if(obj == null) {
			return;
		}
		String status = getOptionalString(obj, "status", 32);
		// A missing status gives null, and equalsIgnoreCase then returns false, so such acks are
		// ignored.
		if("error".equalsIgnoreCase(status)) {
			String assetId = getOptionalString(obj, "assetId", DynamicResourcesProtocol.MAX_ASSET_ID_LENGTH);
			String reason = getOptionalString(obj, "reason", 256);
			player.logger().warn("DynamicResources asset ack error (assetId=" + assetId + ", reason=" + reason + ")");
		}
	}

	private void dispatchReadyEvent() {
		int ver;
		String era;
		String runtime;
		Set<String> features;
		String gateway;
		// Snapshots all hello-derived fields under one lock so the event carries values from a
		// single accepted hello.
		synchronized(stateLock) {
			ver = protocolVersion;
			era = clientEra;
			runtime = clientRuntime;
			features = clientFeatures;
			gateway = gatewayOrigin;
		}
		player.getEaglerXServer().eventDispatcher().dispatchDynamicResourcesReadyEvent(player, ver, era,
				runtime, features, gateway, null);
	}

	private void completePendingProbes(boolean result) {
		List<PendingProbe> drained;
		// The list is copied and cleared under the lock, and the futures are completed outside it
		// so their callbacks do not run while probeLock is held.
		synchronized(probeLock) {
			if(pendingProbes.isEmpty()) {
				return;
			}
			drained = new ArrayList<>(pendingProbes);
			pendingProbes.clear();
		}
		for(PendingProbe probe : drained) {
			if(probe.timeoutTask != null) {
				// cancel(false) stops a pending timeout without interrupting it; a timeout that
				// already ran finds the probe gone and does nothing.
				probe.timeoutTask.cancel(false);
			}
			probe.future.complete(result);
		}
	}

	private boolean allowClientEvent() {
		int maxPerSec = config.getMaxEventsPerSecond();
		// A limit of 0 or less rejects every client event.
		if(maxPerSec <= 0) {
			return false;
		}
		synchronized(eventRateLock) {
			long now = System.nanoTime();
			// Fixed window: with a limit of 20, the first packet opens the window at count 1,
			// packets 2 to 20 pass, and the 21st within that second is refused; the first packet
			// one second or more after the window start opens a new one.
			if(!eventWindowInitialized || (now - eventWindowStartNanos) >= 1_000_000_000L) {
				eventWindowInitialized = true;
				eventWindowStartNanos = now;
				eventWindowCount = 1;
				return true;
			}
			if(eventWindowCount < maxPerSec) {
				++eventWindowCount;
				return true;
			}
			return false;
		}
	}

	/**
	 * Same windowing as allowClientEvent with the fixed limit of 64, and one budget shared by
	 * hello and asset-ack packets.
	 */
	private boolean allowControlPacket() {
		synchronized(controlRateLock) {
			long now = System.nanoTime();
			if(!controlWindowInitialized || (now - controlWindowStartNanos) >= 1_000_000_000L) {
				controlWindowInitialized = true;
				controlWindowStartNanos = now;
				controlWindowCount = 1;
				return true;
			}
			if(controlWindowCount < MAX_CONTROL_PACKETS_PER_SECOND) {
				++controlWindowCount;
				return true;
			}
			return false;
		}
	}

	/**
	 * Returns null on excess depth, Gson parse failure, JSON null, or any top-level value that is
	 * not an object.
	 */
	private static JsonObject parseJsonObject(byte[] data) {
		try {
			String json = new String(data, StandardCharsets.UTF_8);
			if(exceedsJsonDepth(json, MAX_JSON_DEPTH)) {
				return null;
			}
			JsonElement el = GSON.fromJson(json, JsonElement.class);
			return (el != null && el.isJsonObject()) ? el.getAsJsonObject() : null;
		}catch(JsonParseException ex) {
			return null;
		}
	}

	/**
	 * Rejects JSON object/array nesting deeper than {@code maxDepth} (scalar children excluded)
	 */
	private static boolean exceedsJsonDepth(String json, int maxDepth) {
		int depth = 0;
		boolean inString = false;
		boolean escaped = false;
		for(int i = 0, len = json.length(); i < len; ++i) {
			char c = json.charAt(i);
			if(inString) {
				if(escaped) {
					escaped = false;
				}else if(c == '\\') {
					escaped = true;
				}else if(c == '"') {
					inString = false;
				}
				continue;
			}
			if(c == '"') {
				inString = true;
				continue;
			}
			if(c == '{' || c == '[') {
				if(++depth > maxDepth) {
					return true;
				}
			}else if(c == '}' || c == ']') {
				// Unmatched closers do not push depth below zero; Gson rejects such malformed
				// input afterwards.
				if(depth > 0) {
					--depth;
				}
			}
		}
		return false;
	}

	/**
	 * Returns null unless the value is a JSON string; longer strings are cut to maxLen chars, e.g.
	 * "abcdef" with maxLen 4 gives "abcd".
	 */
	private static String getOptionalString(JsonObject obj, String key, int maxLen) {
		JsonElement el = obj.get(key);
		if(el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
			String s = el.getAsString();
			return s.length() > maxLen ? s.substring(0, maxLen) : s;
		}
		return null;
	}

	/**
	 * Returns null when the element is not an array. Only the first maxItems entries are examined,
	 * so with 70 items only 64 are looked at. Non-strings and strings over maxItemLen are skipped
	 * rather than truncated, and duplicates collapse. The result may be an empty, unmodifiable
	 * set.
	 */
	private static Set<String> parseStringSet(JsonElement el, int maxItems, int maxItemLen) {
		if(el == null || !el.isJsonArray()) {
			return null;
		}
		JsonArray arr = el.getAsJsonArray();
		int limit = Math.min(arr.size(), maxItems);
		Set<String> result = new HashSet<>(limit);
		for(int i = 0; i < limit; ++i) {
			JsonElement item = arr.get(i);
			if(item == null || !item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) {
				continue;
			}
			String s = item.getAsString();
			if(s.length() <= maxItemLen) {
				result.add(s);
			}
		}
		return Collections.unmodifiableSet(result);
	}
}
