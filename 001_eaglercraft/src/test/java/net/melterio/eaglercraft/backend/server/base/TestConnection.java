/*
 * Builds an EaglerXServer from the shipped settings.json plus overrides, with its own
 * warning-capturing logger and an event list as the sink. register must run before player is used;
 * it attaches one player to the EmbeddedChannel. receive and sent encode and decode with
 * GameMessageFraming in the two directions. advanceTime is the only thing that moves the channel's
 * clock.
 */
package net.melterio.eaglercraft.backend.server.base;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.melterio.eaglercraft.backend.server.api.event.IBaseServerEvent;
import net.melterio.eaglercraft.backend.server.base.config.ConfigDataSettings;
import net.melterio.eaglercraft.backend.util.JavaLoggerAdapter;
import net.melterio.eaglercraft.v1_8.socket.protocol.EaglerProtocol;
import net.melterio.eaglercraft.v1_8.socket.protocol.GameMessageFraming;
import net.melterio.eaglercraft.v1_8.socket.protocol.pkt.GameMessagePacket;

/**
 * A server as the host creates it, with one player registered on an EmbeddedChannel; the test
 * plays the client's part through the project's framing.
 */
class TestConnection {

	/**
	 * Every event the server fires, in order, because events::add is the server's event callback.
	 */
	final List<IBaseServerEvent<String>> events = new ArrayList<>();
	/**
	 * Raw message text of records logged at exactly WARNING.
	 */
	final List<String> warnings = new ArrayList<>();
	final EmbeddedChannel channel = new EmbeddedChannel();
	final EaglerXServer<String> server;
	/**
	 * Null until register runs.
	 */
	EaglerPlayerInstance<String> player;

	/**
	 * Overrides are "section.key=json value" over the shipped settings.json.
	 */
	TestConnection(String... overrides) {
		// An anonymous logger with parent handlers off keeps messages off the console. Each
		// connection gets its own logger, so warnings never mix between instances.
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				if(record.getLevel() == Level.WARNING) {
					warnings.add(record.getMessage());
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		server = new EaglerXServer<>(settings(overrides), new JavaLoggerAdapter(logger), events::add);
		// time moves only when a test advances it
		channel.freezeTime();
	}

	/**
	 * Each override splits on its first two '.' or '=' characters, so "a.b=c.d" gives section "a",
	 * key "b" and value "c.d". The value is parsed as JSON, so 3 stays a number and false a
	 * boolean. A section missing from settings.json makes getAsJsonObject return null and fails
	 * here.
	 */
	static ConfigDataSettings settings(String... overrides) {
		JsonObject json = JsonParser.parseReader(new InputStreamReader(
				TestConnection.class.getResourceAsStream("/settings.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		for(String override : overrides) {
			String[] parts = override.split("[.=]", 3);
			json.getAsJsonObject(parts[0]).add(parts[1], JsonParser.parseString(parts[2]));
		}
		return ConfigDataSettings.load(new StringReader(json.toString()));
	}

	/**
	 * Every capability is recorded as negotiated at version 1. Returning this lets a test chain it
	 * after the constructor.
	 */
	TestConnection register(EaglerProtocol protocol, UUID... capabilities) {
		Map<UUID, Integer> negotiated = new HashMap<>();
		for(UUID capability : capabilities) {
			negotiated.put(capability, 1);
		}
		player = server.registerPlayer(channel, protocol, negotiated, "player");
		return this;
	}

	void receive(GameMessagePacket packet) {
		channel.writeInbound(GameMessageFraming.encode(packet));
	}

	/**
	 * The next packet the player sent, or null.
	 */
	@SuppressWarnings("unchecked")
	<T extends GameMessagePacket> T sent() throws IOException {
		// readOutbound gives null when no message is queued. The buffer is released in finally, so
		// it is freed even when decoding throws.
		ByteBuf message = channel.readOutbound();
		if(message == null) {
			return null;
		}
		try {
			return (T) GameMessageFraming.decode(message);
		}finally {
			message.release();
		}
	}

	void advanceTime(long millis) {
		// The clock was frozen at construction. Tasks become due only after this advance, and they
		// run only when runScheduledPendingTasks is called.
		channel.advanceTimeBy(millis, TimeUnit.MILLISECONDS);
		channel.runScheduledPendingTasks();
	}

	<T> List<T> events(Class<T> type) {
		// isInstance matches subtypes too, so event implementations are found by their interface.
		return events.stream().filter(type::isInstance).map(type::cast).toList();
	}

}
