package app.model;

import java.io.Serializable;

/**
 * Immutable wrapper for one string url, fixed at construction.
 */
public class AudioMedia implements Serializable {
	private final String url;

	public AudioMedia(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
