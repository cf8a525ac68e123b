/*
 * Receives a finished request's name, its opaque argument and its result.
 */
package app.net.result;

public interface ResultCallback
{
	void onResult(String name, Object callbackArg, HttpResult result);
}
