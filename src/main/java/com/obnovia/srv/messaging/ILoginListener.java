/*
 * Binder callback that reports a login outcome: onSuccess with no arguments, or onError with an
 * int code. Proxy writes the descriptor token and any code into a Parcel, transacts, and reads the
 * reply for a remote exception. Stub.onTransact verifies the token, reads the code and calls the
 * local implementation.
 */
package com.obnovia.srv.messaging;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILoginListener extends IInterface {
	abstract class Stub extends Binder implements ILoginListener {
		private static class Proxy implements ILoginListener {
			private IBinder remote;

			Proxy(IBinder iBinder) {
				remote = iBinder;
			}

			public void onError(int code) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.obnovia.srv.im.ILoginListener");
					// The code is the only payload, and onTransact reads it back with a single
					// readInt.
					_data.writeInt(code);
					

					remote.transact(Stub.TRANSACTION_onError, _data, _reply, 0);
					// Throws here if the remote onError reported an exception.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public IBinder asBinder() {
				return remote;
			}

			public void onSuccess() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.obnovia.srv.im.ILoginListener");
					remote.transact(Stub.TRANSACTION_onSuccess, _data, _reply,
							0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Fixed codes shared by both sides. 1 equals IBinder.FIRST_CALL_TRANSACTION, so onSuccess
		 * takes the first call slot and onError the second.
		 */
		static final int TRANSACTION_onError = 2;
		static final int TRANSACTION_onSuccess = 1;

		public Stub() {
			attachInterface(this, "com.obnovia.srv.im.ILoginListener");
		}

		/**
		 * Returns null for a null binder, the local Stub when it lives in this process, and a
		 * Proxy otherwise.
		 */
		public static ILoginListener asInterface(IBinder binder) {
			ILoginListener listener = null;
			if (binder == null)
				return null;
			IInterface stub = binder
					.queryLocalInterface("com.obnovia.srv.im.ILoginListener");
			if ((stub != null) && ((stub instanceof ILoginListener))) {
				listener = (ILoginListener) stub;
			} else {
				listener = new Proxy(binder);
			}
			return listener;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString("com.obnovia.srv.im.ILoginListener");
				return true;
			case TRANSACTION_onSuccess:
				// enforceInterface throws SecurityException if the caller's token differs from the
				// descriptor.
				data.enforceInterface("com.obnovia.srv.im.ILoginListener");
				onSuccess();
				reply.writeNoException();
				return true;
			case TRANSACTION_onError:
				data.enforceInterface("com.obnovia.srv.im.ILoginListener");
				onError(data.readInt());
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
	}

	void onError(int code) throws RemoteException;

	void onSuccess() throws RemoteException;
}
