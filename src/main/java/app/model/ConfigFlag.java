package app.model;

import android.content.Context;

import java.io.Serializable;

public class ConfigFlag implements Serializable, Condition {

	private String name;
	private boolean enabled;
	private String value;
	private String description;
	private boolean visible;

	/**
	 * Satisfied exactly when enabled; value, visibility and description do not affect it.
	 */
	@Override
	public boolean isSatisfied(Context context) {
		return isEnabled();
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	boolean isEnabled() {
		return enabled;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns value, which is null until set.
	 */
	@Override
	public String toString() {
		return value;
	}
}
