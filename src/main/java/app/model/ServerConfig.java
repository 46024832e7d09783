package app.model;

import java.io.Serializable;

public class ServerConfig implements Serializable {

	private String authToken;
	private String id;
	private boolean valid = true;

	public ServerConfig() {
	}

	public String getAuthToken() {
		return authToken;
	}

	public String getId() {
		return id;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Clears the auth token and id and marks the user valid again, matching its state right after
	 * construction.
	 */
	public void reset() {
		this.authToken = null;
		this.id = null;
		this.valid = true;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
