package app.model;

import java.io.Serializable;

public class ServerConfig implements Serializable {

	private String url;
	private String token;
	private boolean enabled = true;

	public ServerConfig() {
	}

	public String getUrl() {
		return url;
	}

	public String getToken() {
		return token;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Clears url and token and re-enables the config, matching its state right after construction.
	 */
	public void reset() {
		this.url = null;
		this.token = null;
		this.enabled = true;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setToken(String token) {
		this.token = token;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
