package app.model;

import java.io.Serializable;

public class TimingData implements Serializable {

	private Long startTime;
	private Long endTime;
	private String traceId;
	private String sessionId;
	private Long count;

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Zero when endTime is unset, and a missing startTime counts as 0. Start 1000 and end 1500
	 * give 500, but end 1500 alone gives 1500.
	 */
	public Long getDuration() {
		return (endTime != null) ? endTime - (startTime != null ? startTime : 0) : 0;
	}

	public Long getCount() {
		return count;
	}

	public Long getEndTime() {
		return endTime;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}
}
