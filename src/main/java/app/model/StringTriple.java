package app.model;

import java.io.Serializable;

/**
 * Immutable three-string value; only the first element has a getter.
 */
public class StringTriple implements Serializable {

	private final String first;
	private final String second;
	private final String third;

	public StringTriple(String first, String second, String third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public String getFirst() {
		return first;
	}

}
