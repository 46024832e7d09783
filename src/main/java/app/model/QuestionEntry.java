/*
 * Pairs a label with a Question; both public fields stay null until assigned.
 */
package app.model;

import java.io.Serializable;

public class QuestionEntry implements Serializable {
	public String label;
	public Question question;
}
