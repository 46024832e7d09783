/*
 * Refers to a question by label, with the Question itself attached later through setQuestion;
 * hasQuestion reports whether that has happened.
 */
package app.model;

import java.io.Serializable;

public class QuestionRef implements Serializable {
	private Question question;
	private String label;
	
	public QuestionRef() {
	}

	public QuestionRef(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}

	public Question getQuestion() {
		return question;
	}
	
	public boolean hasQuestion() {
		return question != null;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}
}
