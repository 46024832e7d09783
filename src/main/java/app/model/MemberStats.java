package app.model;

import java.io.Serializable;

/**
 * The member's figures from the stats call: dollars earned, response and askvert counts, pending
 * questions and average response time.
 */
public class MemberStats implements Serializable {

	private Long numResponses;
	private Long numAskverts;
	private String avgResponseTime;
	private String dollarsEarned;
	private Long numPendingQuestions;

	public String getDollarsEarned() {
		return dollarsEarned;
	}

	/**
	 * Askverts less responses: zero when numAskverts is unset, and a missing numResponses counts
	 * as 0. 1000 responses of 1500 askverts give 500, but 1500 askverts alone give 1500.
	 */
	public Long getUnansweredCount() {
		return (numAskverts != null) ? numAskverts - (numResponses != null ? numResponses : 0) : 0;
	}

	public Long getNumPendingQuestions() {
		return numPendingQuestions;
	}

	public Long getNumAskverts() {
		return numAskverts;
	}

	public void setAvgResponseTime(String avgResponseTime) {
		this.avgResponseTime = avgResponseTime;
	}

	public void setDollarsEarned(String dollarsEarned) {
		this.dollarsEarned = dollarsEarned;
	}

	public void setNumPendingQuestions(Long numPendingQuestions) {
		this.numPendingQuestions = numPendingQuestions;
	}

	public void setNumResponses(Long numResponses) {
		this.numResponses = numResponses;
	}

	public void setNumAskverts(Long numAskverts) {
		this.numAskverts = numAskverts;
	}
}
