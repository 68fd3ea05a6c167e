/*
 * A three-level logger in which each level takes a message, optionally with a Throwable.
 */
package net.melterio.eaglercraft.backend.util;

public interface ILoggerAdapter {

	void info(String text);

	void info(String text, Throwable t);

	void warn(String text);

	void warn(String text, Throwable t);

	void error(String text);

	void error(String text, Throwable t);

}
