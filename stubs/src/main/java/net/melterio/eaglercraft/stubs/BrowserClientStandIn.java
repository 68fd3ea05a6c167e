/*
 * Stand-in for the browser client, which cannot be had here: the other end of a player's
 * connection. It decodes the server's packets with the project's framing and answers as the
 * client does, keeping its pages, assets and secrets in memory.
 */
package net.melterio.eaglercraft.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.melterio.eaglercraft.backend.server.api.dynamicresources.DynamicResourcesProtocol;
import net.melterio.eaglercraft.backend.server.api.dynamicsecrets.DynamicSecretsProtocol;
import net.melterio.eaglercraft.v1_8.socket.protocol.GameMessageFraming;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.GameMessageHandler;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.GameMessagePacket;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.client.CPacketDynamicResourcesEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.client.CPacketDynamicSecretsEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.server.SPacketDynamicResourcesEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.server.SPacketDynamicSecretsEAG;
import net.melterio.eaglercraft.v1_8.socket.protocol.util.SimpleInputBufferImpl;

public class BrowserClientStandIn extends SimpleChannelInboundHandler<ByteBuf> implements GameMessageHandler {

	private static final class PartialAsset {
		final String mimeType;
		final int totalChunks;
		final int totalBytes;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int nextChunk = 0;
		PartialAsset(String mimeType, int totalChunks, int totalBytes) {
			this.mimeType = mimeType;
			this.totalChunks = totalChunks;
			this.totalBytes = totalBytes;
		}
	}

	private final String era;
	private final String runtime;
	private final Set<String> features;
	private final boolean cloudAvailable;

	private final Map<String, JsonObject> pages = new HashMap<>();
	private final Map<String, PartialAsset> partialAssets = new HashMap<>();
	private final Map<String, byte[]> assets = new HashMap<>();
	private final Map<String, String> secrets = new HashMap<>();
	private Channel channel;

	public BrowserClientStandIn(String era, String runtime, Set<String> features, boolean cloudAvailable) {
		this.era = era;
		this.runtime = runtime;
		this.features = features;
		this.cloudAvailable = cloudAvailable;
	}

	/**
	 * A client that enables both channels says hello on each as soon as it connects.
	 */
	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		channel = ctx.channel();
		sendResourcesHello();
		sendSecretsHello(0);
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, ByteBuf message) throws IOException {
		GameMessageFraming.decode(message).handlePacket(this);
	}

	public void sendClientEvent(String eventJson) {
		send(new CPacketDynamicResourcesEAG(DynamicResourcesProtocol.OP_CLIENT_EVENT,
				eventJson.getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public void handleServer(SPacketDynamicResourcesEAG packet) {
		if(packet.opcode == DynamicResourcesProtocol.OP_SERVER_PROBE) {
			sendResourcesHello();
			return;
		}
		if(packet.opcode == DynamicResourcesProtocol.OP_SERVER_ASSET_CHUNK) {
			handleAssetChunk(packet.data);
			return;
		}
		JsonObject obj = JsonParser.parseString(new String(packet.data, StandardCharsets.UTF_8)).getAsJsonObject();
		boolean all = obj.has("all") && obj.get("all").getAsBoolean();
		switch(packet.opcode) {
		case DynamicResourcesProtocol.OP_SERVER_OPEN_PAGE:
			pages.put(obj.get("id").getAsString(), obj);
			break;
		case DynamicResourcesProtocol.OP_SERVER_PATCH_PAGE:
			JsonObject page = pages.get(obj.get("id").getAsString());
			if(page != null) {
				obj.entrySet().forEach(e -> page.add(e.getKey(), e.getValue()));
			}
			break;
		case DynamicResourcesProtocol.OP_SERVER_CLOSE_PAGE:
			if(all) {
				pages.clear();
			}else {
				pages.remove(obj.get("id").getAsString());
			}
			break;
		case DynamicResourcesProtocol.OP_SERVER_ASSET_EVICT:
			if(all) {
				assets.clear();
			}else {
				assets.remove(obj.get("assetId").getAsString());
			}
			break;
		default:
			System.out.println("client: unknown dynamicresources opcode " + packet.opcode);
			return;
		}
		System.out.println("client: dynamicresources op " + packet.opcode + " " + obj + " -> pages " + pages
				+ ", assets " + assets.keySet());
	}

	private void handleAssetChunk(byte[] data) {
		String assetId = null;
		String error = null;
		try {
			SimpleInputBufferImpl in = new SimpleInputBufferImpl(new ByteBufInputStream(Unpooled.wrappedBuffer(data)));
			assetId = in.readStringMC(DynamicResourcesProtocol.MAX_ASSET_ID_LENGTH * 4);
			String mimeType = in.readStringMC(64);
			int totalChunks = in.readVarInt();
			int chunkIndex = in.readVarInt();
			int totalBytes = in.readVarInt();
			byte[] chunk = in.readByteArrayMC(DynamicResourcesProtocol.ASSET_CHUNK_SIZE);
			if(chunkIndex == 0) {
				partialAssets.put(assetId, new PartialAsset(mimeType, totalChunks, totalBytes));
			}
			PartialAsset partial = partialAssets.get(assetId);
			if(partial == null || chunkIndex != partial.nextChunk || totalChunks != partial.totalChunks) {
				error = "chunk " + chunkIndex + " out of order";
			}else {
				partial.bytes.write(chunk);
				if(++partial.nextChunk < totalChunks) {
					return;
				}
				if(partial.bytes.size() != partial.totalBytes) {
					error = "got " + partial.bytes.size() + " of " + partial.totalBytes + " bytes";
				}else {
					assets.put(assetId, partial.bytes.toByteArray());
					System.out.println("client: asset " + assetId + " (" + partial.mimeType + ") put together from "
							+ totalChunks + " chunks, " + totalBytes + " bytes, ack ok");
				}
			}
		}catch(IOException ex) {
			error = ex.getMessage();
		}
		partialAssets.remove(assetId);
		JsonObject ack = new JsonObject();
		ack.addProperty("assetId", assetId);
		ack.addProperty("status", error == null ? "ok" : "error");
		if(error != null) {
			ack.addProperty("reason", error);
			System.out.println("client: asset " + assetId + " ack error: " + error);
		}
		send(new CPacketDynamicResourcesEAG(DynamicResourcesProtocol.OP_CLIENT_ASSET_ACK,
				ack.toString().getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public void handleServer(SPacketDynamicSecretsEAG packet) {
		ByteBuffer in = ByteBuffer.wrap(packet.data);
		int requestId = in.getInt();
		if(packet.opcode == DynamicSecretsProtocol.OP_SERVER_PROBE) {
			sendSecretsHello(requestId);
			return;
		}
		String key = readString(in);
		int status = DynamicSecretsProtocol.STATUS_OK;
		byte[] secret = new byte[0];
		switch(packet.opcode) {
		case DynamicSecretsProtocol.OP_SERVER_GET_SECRET:
			String value = secrets.get(key);
			if(value == null) {
				status = DynamicSecretsProtocol.STATUS_NOT_FOUND;
			}else {
				secret = value.getBytes(StandardCharsets.UTF_8);
			}
			break;
		case DynamicSecretsProtocol.OP_SERVER_PUT_SECRET:
			secrets.put(key, readString(in));
			break;
		case DynamicSecretsProtocol.OP_SERVER_DELETE_SECRET:
			if(secrets.remove(key) == null) {
				status = DynamicSecretsProtocol.STATUS_NOT_FOUND;
			}
			break;
		default:
			System.out.println("client: unknown dynamicsecrets opcode " + packet.opcode);
			return;
		}
		boolean get = packet.opcode == DynamicSecretsProtocol.OP_SERVER_GET_SECRET;
		ByteBuffer out = ByteBuffer.allocate(get ? 7 + secret.length : 5);
		out.putInt(requestId).put((byte) status);
		if(get) {
			out.putShort((short) secret.length).put(secret);
		}
		System.out.println("client: dynamicsecrets op " + packet.opcode + " key " + key + " -> status " + status
				+ ", keys " + secrets.keySet());
		send(new CPacketDynamicSecretsEAG(packet.opcode, out.array()));
	}

	private void sendResourcesHello() {
		JsonObject hello = new JsonObject();
		hello.addProperty("v", DynamicResourcesProtocol.PROTOCOL_VERSION);
		hello.addProperty("era", era);
		hello.addProperty("runtime", runtime);
		JsonArray featureArray = new JsonArray();
		features.forEach(featureArray::add);
		hello.add("features", featureArray);
		send(new CPacketDynamicResourcesEAG(DynamicResourcesProtocol.OP_CLIENT_HELLO,
				hello.toString().getBytes(StandardCharsets.UTF_8)));
	}

	private void sendSecretsHello(int requestId) {
		byte[] hello = ByteBuffer.allocate(6).putInt(requestId).put((byte) DynamicSecretsProtocol.PROTOCOL_VERSION)
				.put((byte) (cloudAvailable ? DynamicSecretsProtocol.FLAG_CLOUD_AVAILABLE : 0)).array();
		send(new CPacketDynamicSecretsEAG(DynamicSecretsProtocol.OP_CLIENT_HELLO, hello));
	}

	private void send(GameMessagePacket packet) {
		channel.writeAndFlush(GameMessageFraming.encode(packet));
	}

	private static String readString(ByteBuffer in) {
		byte[] bytes = new byte[in.getShort() & 0xFFFF];
		in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

}
