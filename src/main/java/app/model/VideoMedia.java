package app.model;

import java.io.Serializable;

/**
 * Immutable video of a question: its stream, preview and thumbnail URLs; only the stream URL has a
 * getter.
 */
public class VideoMedia implements Serializable {

	private final String url;
	private final String previewUrl;
	private final String thumbnailUrl;

	public VideoMedia(String url, String previewUrl, String thumbnailUrl) {
		this.url = url;
		this.previewUrl = previewUrl;
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getUrl() {
		return url;
	}

}
