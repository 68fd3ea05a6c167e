/*
 * Gives a millisecond clock based on System.nanoTime, which is unaffected by changes to the wall
 * clock.
 */
package net.melterio.eaglercraft.backend.util;

public class SteadyTime {

	public static long millis() {
		return System.nanoTime() / 1000000l;
	}

}
