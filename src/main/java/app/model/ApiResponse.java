/*
 * Wraps the result of a request: a status code plus either a body or an error message, depending
 * on which constructor is used. Failure is worked out on demand from the status and body.
 */
package app.model;

public class ApiResponse {

	private final Integer statusCode;

	private final String errorMessage;

	private final Object body;
	private boolean failure;

	public ApiResponse(Integer statusCode, Object body) {
		this.statusCode = statusCode;
		this.body = body;
		this.errorMessage = null;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public Object getBody() {
		return body;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	/**
	 * statusCode must be non-null here because it is unboxed; a 401 is never 200, so the failure
	 * check always holds for it.
	 */
	public boolean isUnauthorized() {
		return isFailure() && 401 == statusCode;
	}

	/**
	 * Any status other than 200, or a null body, counts as failure, e.g. status 200 with a null
	 * body. The result is also written to the failure field.
	 */
	public boolean isFailure() {
		boolean isFailure = 200 != statusCode || body == null;
		setFailure(isFailure);
		return isFailure;
	}

	public void setFailure(boolean failure) {
		this.failure = failure;
	}

	public ApiResponse(Integer statusCode, String errorMessage) {
		this.statusCode = statusCode;
		this.errorMessage = errorMessage;
		this.body = null;
	}
}
