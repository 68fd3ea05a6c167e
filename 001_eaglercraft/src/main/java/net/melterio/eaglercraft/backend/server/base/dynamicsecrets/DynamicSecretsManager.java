/*
 * Tracks, per connected player, whether the client supports a key/value secret store, and forwards
 * get, put and delete requests to it, matching each reply back to a waiting future. Support is
 * decided either at construction from a negotiated extended capability or later when the client
 * sends a hello packet; a probe sends a server probe packet and waits for that hello. Each
 * outgoing request gets an id and is recorded in a pending map with a timeout scheduled on the
 * channel's event loop. Whichever of reply, timeout, send failure or destroy removes the entry
 * first completes its future. A ready event is dispatched once the player is registered and
 * support is known, and again when a hello changes what the last event reported.
 */
package net.melterio.eaglercraft.backend.server.base.dynamicsecrets;

import io.netty.channel.Channel;
import io.netty.util.concurrent.ScheduledFuture;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.melterio.eaglercraft.backend.server.api.dynamicsecrets.DynamicSecretsProtocol;
import net.melterio.eaglercraft.backend.server.api.dynamicsecrets.DynamicSecretsResult;
import net.melterio.eaglercraft.backend.server.base.EaglerPlayerInstance;
import net.melterio.eaglercraft.backend.server.base.config.ConfigDataSettings;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.client.CPacketDynamicSecretsEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.server.SPacketDynamicSecretsEAG;

public class DynamicSecretsManager<PlayerObject> {

	/**
	 * Cap on outstanding requests; once this many are pending, sendRequest answers STATUS_DENIED
	 * without sending anything.
	 */
	private static final int MAX_PENDING_REQUESTS = 16;

	private final EaglerPlayerInstance<PlayerObject> player;
	private final ConfigDataSettings.ConfigDataDynamicSecrets config;
	/**
	 * Fixed at construction: true only when the config enables the feature, the client protocol
	 * ver is at least 4 and the capability is advertised. For protocol 5+ clients, false makes
	 * probes return false and every inbound packet be dropped.
	 */
	private final boolean capabilityNegotiated;
	/**
	 * Guards registered and the ready-event flags, so the decision to fire an event and the values
	 * it reports are read together.
	 */
	private final Object stateLock = new Object();
	/**
	 * Serialises outgoing sends; each send re-checks destroyed while holding it.
	 */
	private final Object sendLock = new Object();

	/**
	 * These volatile fields are read without locks by the public getters and the fast-path checks.
	 */
	private volatile boolean supported;
	private volatile int protocolVersion;
	private volatile boolean cloudAvailable;
	private volatile boolean helloReceived = false;

	private boolean registered = false;
	private boolean readyEventFired = false;
	/**
	 * Set when the last ready event was fired after a hello, so a later hello fires again if the
	 * first event came from the negotiated capability alone.
	 */
	private boolean readyEventFiredForHello = false;
	/**
	 * Cloud flag reported by the last ready event; a hello carrying a different flag fires a new
	 * event.
	 */
	private boolean lastFiredCloudAvailable = false;
	private volatile boolean destroyed = false;

	/**
	 * Allocated ids stay within 1..Integer.MAX_VALUE.
	 */
	private final AtomicInteger nextRequestId = new AtomicInteger(1);

	private final Object probeLock = new Object();
	private final List<PendingProbe> pendingProbes = new ArrayList<>();

	private final Object requestLock = new Object();
	private final Map<Integer, PendingRequest> pendingRequests = new HashMap<>();

	/**
	 * Fixed-window counter state for allowInboundPacket, guarded by rateLock.
	 */
	private final Object rateLock = new Object();
	private boolean rateWindowInitialized = false;
	private long rateWindowStartNanos = 0L;
	private int rateWindowCount = 0;

	/**
	 * When all three conditions hold, the negotiated value is clamped into 1..PROTOCOL_VERSION,
	 * e.g. 0 becomes 1 and anything above PROTOCOL_VERSION becomes PROTOCOL_VERSION. Otherwise
	 * supported stays false and protocolVersion stays 0 until a hello arrives.
	 */
	public DynamicSecretsManager(EaglerPlayerInstance<PlayerObject> player, ConfigDataSettings.ConfigDataDynamicSecrets config) {
		this.player = player;
		this.config = config;
		if (config.isEnableDynamicSecrets() &&
				player.getEaglerProtocol().ver >= 4 &&
				player.hasExtendedCapability(DynamicSecretsProtocol.CAPABILITY_UUID, 1)) {
			int negotiated = player.getExtendedCapability(DynamicSecretsProtocol.CAPABILITY_UUID);
			this.protocolVersion = Math.min(Math.max(negotiated, 1), DynamicSecretsProtocol.PROTOCOL_VERSION);
			this.capabilityNegotiated = true;
			this.supported = true;
		} else {
			this.capabilityNegotiated = false;
		}
	}

	/**
	 * Fires the ready event here only if support is already known and no event has been fired yet.
	 * State is copied under stateLock and the event is dispatched outside it. If support is not
	 * known yet, registered is still set so that handleClientHello fires the event later.
	 */
	public void onPlayerRegistered() {
		boolean fireNow;
		int ver = 0;
		boolean cloud = false;
		synchronized(stateLock) {
			registered = true;
			fireNow = supported && !destroyed && !readyEventFired;
			if(fireNow) {
				readyEventFired = true;
				readyEventFiredForHello = helloReceived;
				lastFiredCloudAvailable = cloudAvailable;
				ver = protocolVersion;
				cloud = cloudAvailable;
			}
		}
		// destroyed is read again because destroy may run between releasing the lock and
		// dispatching.
		if(fireNow && !destroyed) {
			dispatchReadyEvent(ver, cloud);
		}
	}

	/**
	 * The flag is set first because probeDynamicSecrets and sendRequest re-check it under their
	 * own locks, so no new entry is added after the drains below; leftover probes resolve false
	 * and requests resolve STATUS_ERROR.
	 */
	public void destroy() {
		synchronized(stateLock) {
			destroyed = true;
		}
		completePendingProbes(false);
		completePendingRequests(DynamicSecretsResult.ofStatus(DynamicSecretsProtocol.STATUS_ERROR));
	}

	/**
	 * The config switch is re-read on every call, in addition to the stored support flag.
	 */
	public boolean isSupported() {
		return supported && !destroyed && config.isEnableDynamicSecrets();
	}

	public int getProtocolVersion() {
		return isSupported() ? protocolVersion : 0;
	}

	public boolean isCloudAvailable() {
		return isSupported() && cloudAvailable;
	}

	/**
	 * Resolves true once a client hello has been seen, false on a refused precondition, and
	 * capabilityNegotiated on timeout.
	 */
	public CompletableFuture<Boolean> probeDynamicSecrets() {
		return probeDynamicSecrets(config.getProbeTimeoutMs());
	}

	/**
	 * Checks run in order: refused preconditions give false, a protocol 5+ client without the
	 * capability gives false, an earlier hello gives true, and a missing or inactive channel gives
	 * false. Otherwise the probe is registered with its timeout before the packet is sent.
	 */
	public CompletableFuture<Boolean> probeDynamicSecrets(long timeoutMs) {
		if(destroyed || !config.isEnableDynamicSecrets() || player.getEaglerProtocol().ver < 4) {
			return CompletableFuture.completedFuture(Boolean.FALSE);
		}
		if(player.getEaglerProtocol().ver >= 5 && !capabilityNegotiated) {
			return CompletableFuture.completedFuture(Boolean.FALSE);
		}
		if(helloReceived) {
			return CompletableFuture.completedFuture(Boolean.TRUE);
		}
		// A zero or negative timeout falls back to the configured probe timeout.
		long effectiveTimeout = timeoutMs > 0L ? timeoutMs : config.getProbeTimeoutMs();
		Channel ch = player.getChannel();
		if(ch == null || !ch.isActive()) {
			return CompletableFuture.completedFuture(Boolean.FALSE);
		}
		CompletableFuture<Boolean> future = new CompletableFuture<>();
		PendingProbe probe = new PendingProbe(future);
		// helloReceived is set before the hello path drains probes under this lock. Checking it
		// here and adding the probe in the same critical section means a hello either is already
		// visible or will find this probe when it drains.
		synchronized(probeLock) {
			if(destroyed) {
				return CompletableFuture.completedFuture(Boolean.FALSE);
			}
			if(helloReceived) {
				return CompletableFuture.completedFuture(Boolean.TRUE);
			}
			try {
				// The timeout completes the future only if it still finds the probe in the list,
				// so a probe already finished by a hello, a send failure or destroy is left alone.
				probe.timeoutTask = ch.eventLoop().schedule(() -> {
					boolean removed;
					synchronized(probeLock) {
						removed = pendingProbes.remove(probe);
					}
					if(removed) {
						future.complete(capabilityNegotiated && !destroyed);
					}
				}, effectiveTimeout, TimeUnit.MILLISECONDS);
			}catch(RejectedExecutionException ex) {
				return CompletableFuture.completedFuture(Boolean.FALSE);
			}
			pendingProbes.add(probe);
		}
		// The id is written into the probe payload but the probe is not looked up by id;
		// handleClientHello never reads the hello's id field.
		int requestId = allocateRequestId();
		byte[] payload = encodeProbe(requestId);
		try {
			synchronized(sendLock) {
				if(destroyed) {
					removeProbeAndComplete(probe, false);
					return future;
				}
				player.sendEaglerMessage(new SPacketDynamicSecretsEAG(DynamicSecretsProtocol.OP_SERVER_PROBE, 0, payload));
			}
		}catch(Throwable t) {
			removeProbeAndComplete(probe, false);
		}
		return future;
	}

	public CompletableFuture<DynamicSecretsResult> requestDynamicSecret(String key) {
		return requestDynamicSecret(key, config.getRequestTimeoutMs());
	}

	/**
	 * Validation order decides the status: an invalid key gives INVALID_REQUEST even after
	 * destroy, then destroyed gives ERROR, then no support gives UNSUPPORTED. The payload is a
	 * 4-byte id, a 2-byte key length and the UTF-8 key bytes.
	 */
	public CompletableFuture<DynamicSecretsResult> requestDynamicSecret(String key, long timeoutMs) {
		if(!DynamicSecretsProtocol.isValidKey(key)) {
			return CompletableFuture.completedFuture(DynamicSecretsResult.ofStatus(DynamicSecretsProtocol.STATUS_INVALID_REQUEST));
		}
		if(destroyed) {
			return CompletableFuture.completedFuture(DynamicSecretsResult.ofStatus(DynamicSecretsProtocol.STATUS_ERROR));
		}
		if(!isSupported() || player.getEaglerProtocol().ver < 4) {
			return CompletableFuture.completedFuture(DynamicSecretsResult.ofStatus(DynamicSecretsProtocol.STATUS_UNSUPPORTED));
		}
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		int requestId = allocateRequestId();
		byte[] payload = encodeKeyRequest(requestId, keyBytes);
		return sendRequest(requestId, DynamicSecretsProtocol.OP_SERVER_GET_SECRET, DynamicSecretsProtocol.OP_CLIENT_GET_RESULT, payload, timeoutMs);
	}

	public CompletableFuture<DynamicSecretsResult> storeDynamicSecret(String key, String secret) {
		return storeDynamicSecret(key, secret, config.getRequestTimeoutMs());
	}

	/**
	 * The secret limit counts UTF-8 bytes, not characters: "é" is one character but 2 bytes. An
	 * empty secret is refused as INVALID_REQUEST.
	 */
	public CompletableFuture<DynamicSecretsResult> storeDynamicSecret(String key, String secret, long timeoutMs) {
		if(!DynamicSecretsProtocol.isValidKey(key) || secret == null) {
			return CompletableFuture.completedFuture(DynamicSecretsResult.ofStatus(DynamicSecretsProtocol.STATUS_INVALID_REQUEST));
		}
		byte[] secretBytes = secret.getBytes(StandardCharsets.UTF_8);
		if(secretBytes.length == 0 || secretBytes.length > DynamicSecretsProtocol.MAX_SECRET_BYTES) {
			return CompletableFuture.completedFuture(DynamicSecretsResult.ofStatus(DynamicSecretsProtocol.STATUS_INVALID_REQUEST));
		}
		if(destroyed) {
			return CompletableFuture.completedFuture(DynamicSecretsResult.ofStatus(DynamicSecretsProtocol.STATUS_ERROR));
		}
		if(!isSupported() || player.getEaglerProtocol().ver < 4) {
			return CompletableFuture.completedFuture(DynamicSecretsResult.ofStatus(DynamicSecretsProtocol.STATUS_UNSUPPORTED));
		}
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		int requestId = allocateRequestId();
		byte[] payload = encodePutRequest(requestId, keyBytes, secretBytes);
		return sendRequest(requestId, DynamicSecretsProtocol.OP_SERVER_PUT_SECRET, DynamicSecretsProtocol.OP_CLIENT_PUT_RESULT, payload, timeoutMs);
	}

	public CompletableFuture<DynamicSecretsResult> deleteDynamicSecret(String key) {
		return deleteDynamicSecret(key, config.getRequestTimeoutMs());
	}

	/**
	 * Same checks and payload layout as a get, sent with the delete opcode and matched against the
	 * delete reply opcode.
	 */
	public CompletableFuture<DynamicSecretsResult> deleteDynamicSecret(String key, long timeoutMs) {
		if(!DynamicSecretsProtocol.isValidKey(key)) {
			return CompletableFuture.completedFuture(DynamicSecretsResult.ofStatus(DynamicSecretsProtocol.STATUS_INVALID_REQUEST));
		}
		if(destroyed) {
			return CompletableFuture.completedFuture(DynamicSecretsResult.ofStatus(DynamicSecretsProtocol.STATUS_ERROR));
		}
		if(!isSupported() || player.getEaglerProtocol().ver < 4) {
			return CompletableFuture.completedFuture(DynamicSecretsResult.ofStatus(DynamicSecretsProtocol.STATUS_UNSUPPORTED));
		}
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		int requestId = allocateRequestId();
		byte[] payload = encodeKeyRequest(requestId, keyBytes);
		return sendRequest(requestId, DynamicSecretsProtocol.OP_SERVER_DELETE_SECRET, DynamicSecretsProtocol.OP_CLIENT_DELETE_RESULT, payload, timeoutMs);
	}

	/**
	 * The payload limit is the smaller of the configured and the protocol maximum, e.g. a
	 * configured 1024 rejects any larger payload as INVALID_REQUEST without sending. The entry is
	 * registered before sending so a fast reply always finds it.
	 */
	private CompletableFuture<DynamicSecretsResult> sendRequest(int requestId, int requestOpcode,
			int expectedResponseOpcode, byte[] payload, long timeoutMs) {
		int maxPayload = Math.min(config.getMaxPayloadBytes(), DynamicSecretsProtocol.MAX_PAYLOAD_BYTES);
		if(payload.length > maxPayload) {
			return CompletableFuture.completedFuture(DynamicSecretsResult.ofStatus(DynamicSecretsProtocol.STATUS_INVALID_REQUEST));
		}
		Channel ch = player.getChannel();
		if(ch == null || !ch.isActive()) {
			return CompletableFuture.completedFuture(DynamicSecretsResult.ofStatus(DynamicSecretsProtocol.STATUS_ERROR));
		}
		long effectiveTimeout = timeoutMs > 0L ? timeoutMs : config.getRequestTimeoutMs();
		CompletableFuture<DynamicSecretsResult> future = new CompletableFuture<>();
		PendingRequest pending = new PendingRequest(expectedResponseOpcode, future);
		// destroyed, support and the pending count are checked under requestLock, so concurrent
		// callers cannot exceed the cap or add entries after destroy has drained the map.
		synchronized(requestLock) {
			if(destroyed) {
				return CompletableFuture.completedFuture(DynamicSecretsResult.ofStatus(DynamicSecretsProtocol.STATUS_ERROR));
			}
			if(!isSupported()) {
				return CompletableFuture.completedFuture(DynamicSecretsResult.ofStatus(DynamicSecretsProtocol.STATUS_UNSUPPORTED));
			}
			if(pendingRequests.size() >= MAX_PENDING_REQUESTS) {
				return CompletableFuture.completedFuture(DynamicSecretsResult.ofStatus(DynamicSecretsProtocol.STATUS_DENIED));
			}
			try {
				// remove(key, value) keeps a stale timeout from removing a different request that
				// later reused the same id after the counter wrapped.
				pending.timeoutTask = ch.eventLoop().schedule(() -> {
					boolean removed;
					synchronized(requestLock) {
						removed = pendingRequests.remove(requestId, pending);
					}
					if(removed) {
						future.complete(DynamicSecretsResult.ofStatus(DynamicSecretsProtocol.STATUS_TIMEOUT));
					}
				}, effectiveTimeout, TimeUnit.MILLISECONDS);
			}catch(RejectedExecutionException ex) {
				return CompletableFuture.completedFuture(DynamicSecretsResult.ofStatus(DynamicSecretsProtocol.STATUS_ERROR));
			}
			pendingRequests.put(requestId, pending);
		}
		// If destroy has happened by the time the send lock is held, or the send throws, the entry
		// is removed and the caller sees STATUS_ERROR.
		try {
			synchronized(sendLock) {
				if(destroyed) {
					cancelPendingRequest(requestId, pending, DynamicSecretsProtocol.STATUS_ERROR);
					return future;
				}
				player.sendEaglerMessage(new SPacketDynamicSecretsEAG(requestOpcode, 0, payload));
			}
		}catch(Throwable t) {
			cancelPendingRequest(requestId, pending, DynamicSecretsProtocol.STATUS_ERROR);
		}
		return future;
	}

	/**
	 * Warnings go through allowInboundPacket, so logging is rate-limited and each dropped packet
	 * also uses up the window. A null payload is logged with bytes=-1.
	 */
	public void handleClientPacket(CPacketDynamicSecretsEAG packet) {
		if(destroyed || !config.isEnableDynamicSecrets()) {
			return;
		}
		int ver = player.getEaglerProtocol().ver;
		if(ver < 4) {
			return;
		}
		if(ver >= 5 && !capabilityNegotiated) {
			if(allowInboundPacket()) {
				player.logger().warn("Dropped DynamicSecrets packet from V5 client without DS1 capability");
			}
			return;
		}
		byte[] data = packet.data;
		int maxPayload = Math.min(config.getMaxPayloadBytes(), DynamicSecretsProtocol.MAX_PAYLOAD_BYTES);
		if(data == null || data.length > maxPayload) {
			if(allowInboundPacket()) {
				player.logger().warn("Dropped oversized DynamicSecrets packet (opcode=0x" + Integer.toHexString(packet.opcode) + ", bytes=" + (data != null ? data.length : -1) + ")");
			}
			return;
		}
		switch(packet.opcode) {
		case DynamicSecretsProtocol.OP_CLIENT_HELLO:
			handleClientHello(data);
			break;
		case DynamicSecretsProtocol.OP_CLIENT_GET_RESULT:
			handleClientGetResult(data);
			break;
		case DynamicSecretsProtocol.OP_CLIENT_PUT_RESULT:
			handleClientStatusResult(DynamicSecretsProtocol.OP_CLIENT_PUT_RESULT, data);
			break;
		case DynamicSecretsProtocol.OP_CLIENT_DELETE_RESULT:
			handleClientStatusResult(DynamicSecretsProtocol.OP_CLIENT_DELETE_RESULT, data);
			break;
		default:
			if(allowInboundPacket()) {
				player.logger().warn("Ignored unknown DynamicSecrets client opcode: 0x" + Integer.toHexString(packet.opcode));
			}
			break;
		}
	}

	// Hello layout: 4-byte request id, 1-byte protocol version, 1-byte capability flags
	private void handleClientHello(byte[] data) {
		// At least 6 bytes are required; version 0 is rejected, version 1 must be exactly 6 bytes,
		// and later versions may carry extra bytes, which are ignored.
		if(data.length < 6) {
			if(allowInboundPacket()) {
				player.logger().warn("Ignored malformed DynamicSecrets OP_CLIENT_HELLO (length=" + data.length + ")");
			}
			return;
		}
		int clientVersion = data[4] & 0xFF;
		int capabilityFlags = data[5] & 0xFF;
		if(clientVersion < 1) {
			if(allowInboundPacket()) {
				player.logger().warn("Ignored unsupported DynamicSecrets protocol version: " + clientVersion);
			}
			return;
		}
		if(clientVersion == 1 && data.length != 6) {
			if(allowInboundPacket()) {
				player.logger().warn("Ignored malformed DynamicSecrets v1 OP_CLIENT_HELLO (length=" + data.length + ")");
			}
			return;
		}
		// A hello that answers no pending probe counts against the rate limit and is ignored once
		// the window is full, or always when the configured limit is zero or less.
		if(!hasPendingProbe() && !allowInboundPacket()) {
			return;
		}
		// A client reporting a version above PROTOCOL_VERSION is treated as PROTOCOL_VERSION.
		int effectiveVersion = Math.min(clientVersion, DynamicSecretsProtocol.PROTOCOL_VERSION);
		boolean newCloudAvailable = (capabilityFlags & DynamicSecretsProtocol.FLAG_CLOUD_AVAILABLE) != 0;
		boolean fireNow = false;
		int eventVer = 0;
		boolean eventCloud = false;
		synchronized(stateLock) {
			if(destroyed) {
				return;
			}
			helloReceived = true;
			// A version fixed by capability negotiation is kept; the hello's version is used only
			// for clients without it.
			if(!capabilityNegotiated) {
				protocolVersion = effectiveVersion;
			}
			supported = true;
			cloudAvailable = newCloudAvailable;
			// Fires only for a registered player, when no event has been fired, when the last
			// event preceded any hello, or when the cloud flag changed. An unregistered player's
			// hello just updates state for onPlayerRegistered to report.
			if(registered && (!readyEventFired || !readyEventFiredForHello || lastFiredCloudAvailable != newCloudAvailable)) {
				readyEventFired = true;
				readyEventFiredForHello = true;
				lastFiredCloudAvailable = newCloudAvailable;
				fireNow = true;
				eventVer = protocolVersion;
				eventCloud = newCloudAvailable;
			}
		}
		// Probes are completed outside stateLock, after the new state is visible.
		completePendingProbes(true);
		if(fireNow && !destroyed) {
			dispatchReadyEvent(eventVer, eventCloud);
		}
	}

	// Get result layout: 4-byte request id, 1-byte status, 2-byte secret length, secret bytes
	private void handleClientGetResult(byte[] data) {
		// A reply while unsupported still uses up the rate window, but nothing is logged.
		if(!isSupported()) {
			allowInboundPacket();
			return;
		}
		// 7 bytes is the fixed header: 4-byte id, 1-byte status and 2-byte length.
		if(data.length < 7) {
			if(allowInboundPacket()) {
				player.logger().warn("Ignored malformed DynamicSecrets OP_CLIENT_GET_RESULT (length=" + data.length + ")");
			}
			return;
		}
		int requestId = readInt(data, 0);
		int status = data[4] & 0xFF;
		int secretLen = readUnsignedShort(data, 5);
		// For example, a secretLen of 5 requires exactly 12 bytes.
		if(data.length != 7 + secretLen) {
			if(allowInboundPacket()) {
				player.logger().warn("Ignored malformed DynamicSecrets OP_CLIENT_GET_RESULT (length mismatch)");
			}
			return;
		}
		// A non-OK status must carry no secret, and an OK status must carry between 1 and
		// MAX_SECRET_BYTES bytes.
		if(status != DynamicSecretsProtocol.STATUS_OK && secretLen != 0) {
			if(allowInboundPacket()) {
				player.logger().warn("Ignored malformed DynamicSecrets OP_CLIENT_GET_RESULT (non-empty payload on status=" + status + ")");
			}
			return;
		}
		if(status == DynamicSecretsProtocol.STATUS_OK && (secretLen == 0 || secretLen > DynamicSecretsProtocol.MAX_SECRET_BYTES)) {
			if(allowInboundPacket()) {
				player.logger().warn("Ignored malformed DynamicSecrets OP_CLIENT_GET_RESULT (invalid secret bounds)");
			}
			return;
		}
		// All validation happens before claiming, so a malformed reply leaves the request pending
		// until its timeout.
		PendingRequest pending = claimPendingRequest(requestId, DynamicSecretsProtocol.OP_CLIENT_GET_RESULT);
		if(pending == null) {
			return;
		}
		DynamicSecretsResult result;
		if(status == DynamicSecretsProtocol.STATUS_OK) {
			// Once claimed, the request must be completed, so invalid UTF-8 becomes STATUS_ERROR
			// rather than being dropped.
			String secret = decodeUtf8Strict(data, 7, secretLen);
			if(secret == null) {
				player.logger().warn("Invalid UTF-8 in DynamicSecrets OP_CLIENT_GET_RESULT (requestId=" + requestId + ")");
				result = DynamicSecretsResult.ofStatus(DynamicSecretsProtocol.STATUS_ERROR);
			}else {
				result = DynamicSecretsResult.ok(secret);
			}
		}else {
			// A non-OK status byte is passed through to the caller as the client sent it.
			result = DynamicSecretsResult.ofStatus(status);
		}
		pending.future.complete(result);
	}

	private void handleClientStatusResult(int opcode, byte[] data) {
		if(!isSupported()) {
			allowInboundPacket();
			return;
		}
		// Put and delete replies are exactly 5 bytes: the 4-byte id and the status.
		if(data.length != 5) {
			if(allowInboundPacket()) {
				player.logger().warn("Ignored malformed DynamicSecrets result (opcode=0x" + Integer.toHexString(opcode) + ", length=" + data.length + ")");
			}
			return;
		}
		int requestId = readInt(data, 0);
		int status = data[4] & 0xFF;
		PendingRequest pending = claimPendingRequest(requestId, opcode);
		if(pending == null) {
			return;
		}
		DynamicSecretsResult result = status == DynamicSecretsProtocol.STATUS_OK ? DynamicSecretsResult.okEmpty() : DynamicSecretsResult.ofStatus(status);
		pending.future.complete(result);
	}

	/**
	 * Removes the entry only when the reply opcode matches; a reply with the wrong opcode leaves
	 * the request pending. Returns null after a rate-limited warning when nothing matches.
	 * cancel(false) does not interrupt, and a timeout already running will find no entry to
	 * complete.
	 */
	private PendingRequest claimPendingRequest(int requestId, int opcode) {
		PendingRequest pending = null;
		int expectedOpcode = -1;
		synchronized(requestLock) {
			PendingRequest candidate = pendingRequests.get(requestId);
			if(candidate != null) {
				if(candidate.expectedOpcode == opcode) {
					pending = pendingRequests.remove(requestId);
				}else {
					expectedOpcode = candidate.expectedOpcode;
				}
			}
		}
		if(pending == null) {
			if(allowInboundPacket()) {
				if(expectedOpcode >= 0) {
					player.logger().warn("Ignored DynamicSecrets response with unexpected opcode=0x" +
							Integer.toHexString(opcode) + " for requestId=" + requestId +
							" (expected=0x" + Integer.toHexString(expectedOpcode) + ")");
				}else {
					player.logger().warn("Ignored DynamicSecrets response for unknown requestId=" +
							requestId + " (opcode=0x" + Integer.toHexString(opcode) + ")");
				}
			}
			return null;
		}
		if(pending.timeoutTask != null) {
			pending.timeoutTask.cancel(false);
		}
		return pending;
	}

	private boolean hasPendingProbe() {
		synchronized(probeLock) {
			return !pendingProbes.isEmpty();
		}
	}

	/**
	 * Only the call that actually removes the entry completes the future, so a reply, timeout or
	 * destroy that got there first wins.
	 */
	private void cancelPendingRequest(int requestId, PendingRequest pending, int status) {
		boolean removed;
		synchronized(requestLock) {
			removed = pendingRequests.remove(requestId, pending);
		}
		if(pending.timeoutTask != null) {
			pending.timeoutTask.cancel(false);
		}
		if(removed) {
			pending.future.complete(DynamicSecretsResult.ofStatus(status));
		}
	}

	/**
	 * Same removal-decides-completion rule as cancelPendingRequest; PendingProbe has no equals, so
	 * removal is by identity.
	 */
	private void removeProbeAndComplete(PendingProbe probe, boolean result) {
		boolean removed;
		synchronized(probeLock) {
			removed = pendingProbes.remove(probe);
		}
		if(probe.timeoutTask != null) {
			probe.timeoutTask.cancel(false);
		}
		if(removed) {
			probe.future.complete(result);
		}
	}

	/**
	 * The list is copied and cleared under the lock, and futures are completed outside it so their
	 * callbacks do not run while probeLock is held.
	 */
	private void completePendingProbes(boolean result) {
		List<PendingProbe> drained;
		synchronized(probeLock) {
			if(pendingProbes.isEmpty()) {
				return;
			}
			drained = new ArrayList<>(pendingProbes);
			pendingProbes.clear();
		}
		for(PendingProbe probe : drained) {
			if(probe.timeoutTask != null) {
				probe.timeoutTask.cancel(false);
			}
			probe.future.complete(result);
		}
	}

	/**
	 * Drains the map the same way; used by destroy to fail every outstanding request at once.
	 */
	private void completePendingRequests(DynamicSecretsResult result) {
		List<PendingRequest> drained;
		synchronized(requestLock) {
			if(pendingRequests.isEmpty()) {
				return;
			}
			drained = new ArrayList<>(pendingRequests.values());
			pendingRequests.clear();
		}
		for(PendingRequest pending : drained) {
			if(pending.timeoutTask != null) {
				pending.timeoutTask.cancel(false);
			}
			pending.future.complete(result);
		}
	}

	private void dispatchReadyEvent(int ver, boolean cloud) {
		// The last argument is passed as null.
		player.getEaglerXServer().eventDispatcher().dispatchDynamicSecretsReadyEvent(player, ver, cloud, null);
	}

	// Wraps back to 1 instead of overflowing into negative ids
	private int allocateRequestId() {
		// getAndUpdate returns the previous value, so Integer.MAX_VALUE is handed out once and the
		// next call returns 1.
		return nextRequestId.getAndUpdate(v -> v >= Integer.MAX_VALUE ? 1 : v + 1);
	}

	// Fixed one-second window counter for unsolicited inbound packets
	private boolean allowInboundPacket() {
		// A limit of zero or less refuses every counted packet.
		int maxPerSec = config.getMaxRequestsPerSecond();
		if(maxPerSec <= 0) {
			return false;
		}
		synchronized(rateLock) {
			long now = System.nanoTime();
			// The first call, or any call a full second after the window start, opens a new window
			// counting itself. With a limit of 3, calls 1 to 3 pass and the 4th fails until that
			// second has elapsed; the window is fixed, not sliding.
			if(!rateWindowInitialized || now - rateWindowStartNanos >= 1_000_000_000L) {
				rateWindowInitialized = true;
				rateWindowStartNanos = now;
				rateWindowCount = 1;
				return true;
			}
			if(rateWindowCount < maxPerSec) {
				++rateWindowCount;
				return true;
			}
			return false;
		}
	}

	/**
	 * The probe payload is just the 4-byte big-endian id.
	 */
	private static byte[] encodeProbe(int requestId) {
		byte[] out = new byte[4];
		writeInt(out, 0, requestId);
		return out;
	}

	private static byte[] encodeKeyRequest(int requestId, byte[] keyBytes) {
		// For a 3-byte key the payload is 9 bytes, with the key starting at offset 6.
		byte[] out = new byte[6 + keyBytes.length];
		writeInt(out, 0, requestId);
		writeUnsignedShort(out, 4, keyBytes.length);
		System.arraycopy(keyBytes, 0, out, 6, keyBytes.length);
		return out;
	}

	private static byte[] encodePutRequest(int requestId, byte[] keyBytes, byte[] secretBytes) {
		// For a 3-byte key and a 5-byte secret: 6 + 3 + 2 + 5 = 16 bytes, with the secret length
		// at offset 9 and the secret at offset 11.
		byte[] out = new byte[6 + keyBytes.length + 2 + secretBytes.length];
		writeInt(out, 0, requestId);
		writeUnsignedShort(out, 4, keyBytes.length);
		System.arraycopy(keyBytes, 0, out, 6, keyBytes.length);
		int secretOffset = 6 + keyBytes.length;
		writeUnsignedShort(out, secretOffset, secretBytes.length);
		System.arraycopy(secretBytes, 0, out, secretOffset + 2, secretBytes.length);
		return out;
	}

	/**
	 * Writes value in big-endian order, most significant byte first.
	 */
	private static void writeInt(byte[] buf, int off, int value) {
		buf[off] = (byte) (value >>> 24);
		buf[off + 1] = (byte) (value >>> 16);
		buf[off + 2] = (byte) (value >>> 8);
		buf[off + 3] = (byte) value;
	}

	/**
	 * Each byte is masked with 0xFF to stop sign extension; a result with the top bit set is
	 * negative and matches no allocated id.
	 */
	private static int readInt(byte[] buf, int off) {
		return ((buf[off] & 0xFF) << 24) | ((buf[off + 1] & 0xFF) << 16) | ((buf[off + 2] & 0xFF) << 8) | (buf[off + 3] & 0xFF);
	}

	/**
	 * Only the low 16 bits of value are written.
	 */
	private static void writeUnsignedShort(byte[] buf, int off, int value) {
		buf[off] = (byte) (value >>> 8);
		buf[off + 1] = (byte) value;
	}

	private static int readUnsignedShort(byte[] buf, int off) {
		return ((buf[off] & 0xFF) << 8) | (buf[off + 1] & 0xFF);
	}

	/**
	 * The REPORT actions make bad sequences throw instead of being replaced, and that exception is
	 * turned into null.
	 */
	private static String decodeUtf8Strict(byte[] data, int offset, int length) {
		CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		try {
			return decoder.decode(ByteBuffer.wrap(data, offset, length)).toString();
		}catch(CharacterCodingException ex) {
			return null;
		}
	}

	/**
	 * timeoutTask is assigned under probeLock before the probe is added to the list.
	 */
	private static final class PendingProbe {

		final CompletableFuture<Boolean> future;
		ScheduledFuture<?> timeoutTask;

		PendingProbe(CompletableFuture<Boolean> future) {
			this.future = future;
		}
	}

	/**
	 * expectedOpcode is the reply opcode that claimPendingRequest must see before it removes this
	 * entry.
	 */
	private static final class PendingRequest {

		final int expectedOpcode;
		final CompletableFuture<DynamicSecretsResult> future;
		ScheduledFuture<?> timeoutTask;

		PendingRequest(int expectedOpcode, CompletableFuture<DynamicSecretsResult> future) {
			this.expectedOpcode = expectedOpcode;
			this.future = future;
		}
	}

}
