/*
 * A name paired with a boxed count. Both stay null until their setters run, so unboxing getCount
 * before that throws.
 */
package app.model;

import java.io.Serializable;

public class NamedCount implements Serializable {

	private String name;
	private Integer count;
	
	public NamedCount() {
	}

	public String getName() {
		return name;
	}

	public Integer getCount() {
		return count;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCount(Integer count) {
		this.count = count;
	}
}
