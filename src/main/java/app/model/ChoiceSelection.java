package app.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class ChoiceSelection implements Serializable {

	private Integer questionId;
	private String key;
	private String title;
	private Integer[] choiceIds;
	private Integer limit;
	private boolean multiple;

	public Integer getQuestionId() {
		return questionId;
	}

	public String getTitle() {
		return title;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Returns a fixed-size list backed by the stored array, so writes show through to it. Throws
	 * NullPointerException when no ids were set.
	 */
	public List getChoiceIds() {
		return Arrays.asList(choiceIds);
	}

	public void setQuestionId(Integer questionId) {
		this.questionId = questionId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setChoiceIds(Integer[] choiceIds) {
		this.choiceIds = choiceIds;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}
}
