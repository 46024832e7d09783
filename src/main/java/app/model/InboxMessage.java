package app.model;

import android.content.Context;

import java.io.Serializable;

public class InboxMessage implements Serializable, Condition {

	private String messageId;
	private boolean read;
	private String message;
	private String userId;
	private boolean archived;

	/**
	 * Satisfied exactly when read; the message, the archived flag and the user id do not affect it.
	 */
	@Override
	public boolean isSatisfied(Context context) {
		return isRead();
	}

	public String getMessage() {
		return message;
	}

	public String getMessageId() {
		return messageId;
	}

	boolean isRead() {
		return read;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Returns the message, which is null until set.
	 */
	@Override
	public String toString() {
		return message;
	}
}
