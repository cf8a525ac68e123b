/*
 * Defines a Binder callback with onMessage(ImMessage) and onEvent() that can be called across
 * processes. Proxy packs each call into a Parcel headed by the descriptor token and sends it with
 * transact. On the receiving side, Stub.onTransact checks the token, unpacks the arguments and
 * calls the local implementation, then writes a no-exception reply that the proxy reads back.
 * asInterface makes direct calls when the binder lives in the same process and uses the proxy
 * otherwise.
 */
package com.obnovia.srv.messaging;

public abstract interface IChatMsgListener extends android.os.IInterface {
	public static abstract class Stub extends android.os.Binder implements
			com.obnovia.srv.messaging.IChatMsgListener {
		private static final String DESCRIPTOR = "com.obnovia.srv.im.IChatMsgListener";

		private static class Proxy implements
				com.obnovia.srv.messaging.IChatMsgListener {
			private android.os.IBinder remote;

			Proxy(android.os.IBinder remote) {
				this.remote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return remote;
			}

			public void onMessage(ImMessage message)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A leading 1 or 0 flag tells the receiver whether a message follows, so null
					// crosses the boundary as null.
					if ((message != null)) {
						_data.writeInt(1);
						message.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_onMessage, _data, _reply,
							0);
					// Rethrows on this side any exception that the remote implementation reported
					// in the reply.
					_reply.readException();
				} finally {
					// Parcels come from a pool and are returned in finally, even when transact
					// throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onEvent() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_onEvent, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
			// can find it within the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an
		 * com.obnovia.srv.messaging.IChatMsgListener interface, generating a proxy if
		 * needed.
		 */
		public static com.obnovia.srv.messaging.IChatMsgListener asInterface(
				android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj
					.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.obnovia.srv.messaging.IChatMsgListener))) {
				return ((com.obnovia.srv.messaging.IChatMsgListener) iin);
			}
			return new com.obnovia.srv.messaging.IChatMsgListener.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			// Answers the system's descriptor query.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onMessage: {
				data.enforceInterface(DESCRIPTOR);
				ImMessage message = null;
				if ((0 != data.readInt())) {
					message = ImMessage.CREATOR.createFromParcel(data);
				} else {
					message = null;
				}
				this.onMessage(message);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onEvent: {
				data.enforceInterface(DESCRIPTOR);
				this.onEvent();
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Proxy and stub must agree on these codes: onMessage is FIRST_CALL_TRANSACTION and
		 * onEvent is the next one.
		 */
		static final int TRANSACTION_onEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

		static final int TRANSACTION_onMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
	}

	public void onMessage(ImMessage message) throws android.os.RemoteException;

	public void onEvent() throws android.os.RemoteException;
}
