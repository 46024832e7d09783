package app.model;

import java.io.Serializable;

/**
 * Immutable three-string value; only the first element, the stream URL, has a getter.
 */
public class VideoMedia implements Serializable {

	private final String first;
	private final String second;
	private final String third;

	public VideoMedia(String first, String second, String third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public String getUrl() {
		return first;
	}

}
