/*
 * Enumerates the two reasons the program names for a block; neither carries data.
 */
package app.model;

public enum BlockReason {
	OFFENSIVE,
	STOP_SENDING
}
