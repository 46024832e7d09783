/*
 * A saved push registration: its token, the app version it was saved under, and its sender id.
 */
package app.model;

public class PushRegistration {

	private int appVersion;
	private String token;
	private String senderId;

	public PushRegistration() {
	}

	public int getAppVersion() {
		return appVersion;
	}

	public String getToken() {
		return token;
	}

	/**
	 * A null senderId falls back to PushUtils.SENDER_ID.
	 */
	public String getSenderId() {
		return senderId == null ? PushUtils.SENDER_ID : senderId;
	}

	/**
	 * Valid only when the token is non-empty, the version matches appVersionCode, and the sender
	 * id equals PushUtils.getSenderId. Saved under version 5 and checked against 6, for example,
	 * it is invalid.
	 */
	public boolean isValidFor(int appVersionCode) {
		return token != null && token.length() > 0 && appVersion == appVersionCode &&
			getSenderId().equals(PushUtils.getSenderId());
	}

	public void setAppVersion(int appVersion) {
		this.appVersion = appVersion;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}
}
