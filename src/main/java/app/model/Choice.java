/*
 * Answer choice with an id, a display label and text. Its type defaults to DEFAULT, and only
 * FREEFORMANSWERCHOICE makes isFreeForm true.
 */
package app.model;

import java.io.Serializable;

public class Choice implements Serializable {

	private Integer id;
	private String label;
	private String text;
	private ChoiceType type = ChoiceType.DEFAULT;

	public static enum ChoiceType {
		FREEFORMANSWERCHOICE,
		DEFAULT
	}

	public String getText() {
		return text;
	}

	public Integer getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}
	
	public boolean isFreeForm() {
		return type == ChoiceType.FREEFORMANSWERCHOICE;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setType(ChoiceType type) {
		this.type = type;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * Returns the label, which is null until setLabel is called.
	 */
	@Override
	public String toString() {
		return label;
	}
}
