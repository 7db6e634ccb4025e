/*
 * Callback contract receiving a result flag, an error message and a result payload.
 */
package fox.core;

public interface ICallback{
	public static final int SUCCESS = 0;
	public static final int CANCEL = 1;
	public static final int ERROR = 2;
	public void run(int flag, String errmsg, Object data);
}
