package cn.sharesdk.cmcc.utils;

/**
 * Outcome of a carrier login: complete with the result's JSON, error, or cancel.
 */
public interface CmccCallback<T> {

	/**
	 * In the login tests, parameter is JSON with securityPhone and token.
	 */
	void complete(T parameter);

	void error(Throwable t);

	/**
	 * Sent when the user backs out of the login page.
	 */
	void cancel();
}
