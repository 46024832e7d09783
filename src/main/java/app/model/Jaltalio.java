/*
 * Models one item made of questions, with its type, parsed status, reward, date and display flags.
 * Status text passes through JaltalioStatus.parse, and the isPending, isExpired, isSuccess and
 * isOptedOut checks read the result. Question accessors index the questions list, and
 * getPrimaryQuestion falls back to the first question when none was set.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class Jaltalio implements Serializable {

	public enum JaltalioStatus {
		PENDING,
		EXPIRED,
		SUCCESS,
		UNKNOWN,
		JaltalioResponsePending,
		OPTED_OUT;

		/**
		 * valueOf needs an exact, case-sensitive constant name, and any other text becomes
		 * UNKNOWN. The value must not be null: valueOf then throws NullPointerException, which
		 * this catch does not handle.
		 */
		public static JaltalioStatus parse(String value) {
			try {
				return JaltalioStatus.valueOf(value);
			} catch(IllegalArgumentException e) {
				return UNKNOWN;
			}
		}
	}

	public enum JaltalioType {
		FREEVERTS,
		ASKVERTS
	}

	private String id;
	private String title;
	private ArrayList questions = new ArrayList();
	private JaltalioType type;
	/**
	 * Starts as UNKNOWN, so every status check is false until setStatus runs.
	 */
	private JaltalioStatus status = JaltalioStatus.UNKNOWN;
	private Double reward;
	private Date date;
	private boolean showResults = false;
	private boolean hidden = false;
	private boolean skipped = false;
	private boolean defaultRanking = false;
	/**
	 * Defaults to 1; this class only stores and returns it.
	 */
	private Integer maximumQuestions = 1;
	private ArrayList requiredCapabilities = new ArrayList();
	private Question primaryQuestion;

	public Jaltalio() {
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setMaximumQuestions(Integer maximumQuestions) {
		this.maximumQuestions = maximumQuestions;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShowResults(boolean showResults) {
		this.showResults = showResults;
	}

	/**
	 * Takes raw text: "EXPIRED" makes isExpired true, while "expired" gives UNKNOWN.
	 */
	public void setStatus(String status) {
		this.status = JaltalioStatus.parse(status);
	}

	public void setType(JaltalioType type) {
		this.type = type;
	}

	/**
	 * Active means it shows results and is in neither pending status.
	 */
	public boolean isActive() {
		return showResults && !isPending();
	}

	public void setQuestions(ArrayList questions) {
		this.questions = questions;
	}

	public boolean isSkipped() {
		return skipped;
	}

	/**
	 * True when a ranking question starts with every choice ranked in its given order. Nothing
	 * sets it yet, so choices start unranked.
	 */
	public boolean hasDefaultRanking() {
		return defaultRanking;
	}

	public boolean showsResults() {
		return showResults;
	}

	/**
	 * Scans every question without stopping early and returns true if any reports isImageReply.
	 * Every entry must be a Question, or the cast throws.
	 */
	public boolean hasFlaggedQuestion() {
		boolean hasFlaggedQuestion = false;
		Iterator it = questions.iterator();
		while (it.hasNext()) {
			Question question = (Question) it.next();
			if (question.isImageReply())
				hasFlaggedQuestion = true;
		}
		return hasFlaggedQuestion;
	}

	/**
	 * Only the upper bound is checked. An index at or past the size gives null, while a negative
	 * index reaches ArrayList.get and throws IndexOutOfBoundsException.
	 */
	public Question getQuestion(int index) {
		if (index < questions.size())
			return (Question) questions.get(index);
		return null;
	}

	public Double getReward() {
		return reward;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns the live list, so changes made by the caller alter this object.
	 */
	public ArrayList getRequiredCapabilities() {
		return requiredCapabilities;
	}

	/**
	 * Falls back to the first question when none was set; with an empty list, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public Question getPrimaryQuestion() {
		if (primaryQuestion == null)
			return (Question) questions.get(0);
		return primaryQuestion;
	}

	public Integer getMaximumQuestions() {
		return maximumQuestions;
	}

	/**
	 * Uses the first question's original body, or an empty string when there are no questions. toString
	 * relies on this.
	 */
	public String getFirstQuestionText() {
		if (questions.size() > 0)
			return ((Question) questions.get(0)).getOriginalBody();
		return "";
	}

	public String getTitle() {
		return title;
	}

	public JaltalioType getType() {
		return type;
	}

	public boolean isSuccess() {
		return JaltalioStatus.SUCCESS == status;
	}

	public boolean isExpired() {
		return JaltalioStatus.EXPIRED == status;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * True from two questions up; getQuestionCount gives the exact number.
	 */
	public boolean hasMultipleQuestions() {
		return questions.size() > 1;
	}

	public boolean isOptedOut() {
		return JaltalioStatus.OPTED_OUT == status;
	}

	/**
	 * Both PENDING and JaltalioResponsePending count as pending.
	 */
	public boolean isPending() {
		return JaltalioStatus.PENDING == status || JaltalioStatus.JaltalioResponsePending == status;
	}

	public int getQuestionCount() {
		return questions.size();
	}

	@Override
	public String toString() {
		return getFirstQuestionText();
	}

	public void setReward(Double reward) {
		this.reward = reward;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setSkipped(boolean skipped) {
		this.skipped = skipped;
	}

	public void setRequiredCapabilities(ArrayList requiredCapabilities) {
		this.requiredCapabilities = requiredCapabilities;
	}

	public void setDate(Date d) {
		this.date = d;
	}

	public void setPrimaryQuestion(Question primaryQuestion) {
		this.primaryQuestion = primaryQuestion;
	}
}
