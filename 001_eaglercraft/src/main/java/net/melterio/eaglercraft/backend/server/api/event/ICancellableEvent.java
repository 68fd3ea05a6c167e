package net.melterio.eaglercraft.backend.server.api.event;

/**
 * Implemented by events that a listener may cancel with setCancelled(true).
 */
public interface ICancellableEvent {

	/**
	 * Gets whether or not this event is cancelled
	 * 
	 * @return boolean
	 */
	boolean isCancelled();

	/**
	 * Sets whether or not this event is cancelled
	 * 
	 * @param flag the new value of the cancelled flag
	 */
	void setCancelled(boolean flag);

}
