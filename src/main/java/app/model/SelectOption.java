/*
 * Holds an immutable key, label and hint for one option. toString gives the label, and the hint
 * has no getter.
 */
package app.model;

import java.io.Serializable;

public class SelectOption implements Serializable {

	private final String key;
	private final String label;
	private final String hint;

	public SelectOption(String key, String label, String hint) {
		this.key = key;
		this.label = label;
		this.hint = hint;
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return getLabel();
	}
}
