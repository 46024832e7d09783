/*
 * Share text and link, an enabled flag that starts true, and a subject and body for each channel,
 * kept in a map keyed by ShareChannel.
 */
package app.model;

import java.io.Serializable;
import java.util.HashMap;

public class ShareSettings implements Serializable {

	public static enum ShareChannel {
		EMAIL,
		TWITTER,
		FACEBOOK,
		SMS
	}

	public static class ShareContent implements Serializable {
		public String subject;
		public String body;
	}

	public String title, message, link, imageUrl, tags;

	public boolean enabled = true;

	private HashMap contents = new HashMap();

	/**
	 * A null channel or null content is ignored without error; a repeated channel replaces the
	 * earlier content.
	 */
	public void putContent(ShareChannel channel, ShareContent content) {
		if (channel == null || content == null)
			return;
		contents.put(channel, content);
	}

	/**
	 * Returns null for a channel that has no content stored.
	 */
	public ShareContent getContent(ShareChannel channel) {
		return (ShareContent) contents.get(channel);
	}
}
