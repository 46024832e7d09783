/*
 * Records a selection made on a question: the answer choice id, body, image link, chosen choice
 * ids, the next question id and a validity flag, each set through its setter.
 */
package app.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class ChoiceSelection implements Serializable {

	private Integer answerChoiceId;
	private String body;
	private String imageUrl;
	private Integer[] choiceIds;
	private Integer nextQuestionId;
	private boolean valid;

	public Integer getAnswerChoiceId() {
		return answerChoiceId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getBody() {
		return body;
	}

	/**
	 * Returns a fixed-size list view backed by the array, so set() writes through while add or
	 * remove throw. setChoiceIds must have been called first.
	 */
	public List getChoiceIds() {
		return Arrays.asList(choiceIds);
	}

	public void setAnswerChoiceId(Integer answerChoiceId) {
		this.answerChoiceId = answerChoiceId;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setChoiceIds(Integer[] choiceIds) {
		this.choiceIds = choiceIds;
	}

	public void setNextQuestionId(Integer nextQuestionId) {
		this.nextQuestionId = nextQuestionId;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
