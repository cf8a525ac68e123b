/*
 * Turns an IBinder into a CommCallbackListener. A null binder yields null. If queryLocalInterface
 * finds a local object registered under the descriptor string that implements the interface, that
 * object is returned. Otherwise the binder is wrapped in Proxy, whose only operation is handing
 * the binder back.
 */
package com.obnovia.srv.messaging;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface CommCallbackListener extends IInterface {
	public static abstract class Stub extends Binder implements CommCallbackListener {
		private static class Proxy implements CommCallbackListener {
			private IBinder remote;

			Proxy(IBinder iBinder) {
				remote = iBinder;
			}

			public IBinder asBinder() {
				return remote;
			}
		}

		/**
		 * Cast an IBinder object into an com.obnovia.srv.messaging.CommCallbackListener interface,
		 * generating a proxy if needed.
		 */
		public static CommCallbackListener asInterface(IBinder binder) {
			CommCallbackListener comm = null;
			if (binder == null)
				return null;
			IInterface stub = binder
					.queryLocalInterface("com.obnovia.srv.im.CommCallbackListener");
			if ((stub != null) && ((stub instanceof CommCallbackListener))) {
				comm = ((CommCallbackListener) stub);
			} else {
				comm = new Proxy(binder);
			}
			return comm;
		}
	}
}
