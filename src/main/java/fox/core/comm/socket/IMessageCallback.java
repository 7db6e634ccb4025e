/*
 * Each method receives the source, the status code as text and untyped content. Which method runs
 * depends on the kind of outcome.
 */
package fox.core.comm.socket;

/**
 * Receives the outcome of a sent request: the answer, an error status, or an interim report.
 */
public interface IMessageCallback {
	public void onMessage(String source, String statusCode, Object content);

	public void onException(String source, String statusCode, Object content);

	public void onReport(String source, String statusCode, Object content);
}
