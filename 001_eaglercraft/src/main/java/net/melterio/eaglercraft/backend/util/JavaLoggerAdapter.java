/*
 * Forwards each ILoggerAdapter level to java.util.logging: info goes to INFO, warn to WARNING and
 * error to SEVERE.
 */
package net.melterio.eaglercraft.backend.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ILoggerAdapter over the java.util.logging Logger that the host hands the plug-in.
 */
public class JavaLoggerAdapter implements ILoggerAdapter {

	private final Logger logger;

	public JavaLoggerAdapter(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void info(String text) {
		logger.info(text);
	}

	@Override
	public void info(String text, Throwable t) {
		// log with a Throwable attaches it to the record, so handlers can print its stack trace.
		logger.log(Level.INFO, text, t);
	}

	@Override
	public void warn(String text) {
		logger.warning(text);
	}

	@Override
	public void warn(String text, Throwable t) {
		logger.log(Level.WARNING, text, t);
	}

	@Override
	public void error(String text) {
		logger.severe(text);
	}

	@Override
	public void error(String text, Throwable t) {
		logger.log(Level.SEVERE, text, t);
	}

}
