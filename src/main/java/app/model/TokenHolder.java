package app.model;

import java.io.Serializable;

/**
 * Immutable wrapper for one string value, fixed at construction.
 */
public class TokenHolder implements Serializable {
	private final String value;

	public TokenHolder(String value) {
		this.value = value;
	}

	public String getUrl() {
		return value;
	}
}
