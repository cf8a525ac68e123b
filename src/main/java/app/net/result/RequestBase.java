/*
 * Base for request objects that keep a Context, a Handler and an integer type for subclasses.
 */
package app.net.result;

import android.content.Context;
import android.os.Handler;

public abstract class RequestBase
{
	protected int type;
	protected Context context;
	protected Handler handler;
	
	public RequestBase(Context context, Handler handler, int type)
	{
		this.context = context;
		this.handler = handler;
		this.type = type;
	}
}
