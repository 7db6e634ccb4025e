/*
 * run may send interim reports through reportMonitor before it returns its answer. Its exceptions
 * pass to the caller.
 */
package fox.core.comm.socket;

/**
 * Answers the requests sent to one service of a MessageHandler.
 */
public interface IMessageService {
	public ResponseMessage run(String source, RequestMessage request, ReportMonitor reportMonitor) throws Exception;
}
