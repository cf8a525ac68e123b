/*
 * Defines a binder interface for a messaging service along with its marshalling code. A caller
 * gets an IWIMService from Stub.asInterface: either the service object itself in the same process,
 * or a Proxy for another process. Each Proxy method writes the interface token and its arguments
 * into a Parcel and sends a numbered transaction. The service's Stub subclass reads the arguments
 * back in onTransact, calls the matching method and writes the reply. Both sides must agree on the
 * descriptor string, on each method's transaction number, and on the exact order and encoding of
 * every argument and result.
 */
package com.obnovia.srv.messaging;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a call through a Proxy crosses a process boundary.
 * When asInterface returns the local object, calls are plain Java calls and nothing is parcelled.
 */
public interface IWIMService extends IInterface {
    /**
     * Sent as transaction 1. The message is optional: a 1 or 0 marker int comes first, then the
     * message's parcel fields only when the marker is 1. The reply string is returned as the
     * result.
     */
    String formatMessage(ImMessage message) throws RemoteException;

    /**
     * Sent as transaction 10 with no arguments beyond the interface token.
     */
    String getSessionId() throws RemoteException;

    /**
     * Sent as transaction 7. The boolean comes back as an int, and the Proxy reads any nonzero
     * value as true.
     */
    boolean isConnected() throws RemoteException;

    /**
     * Sent as transaction 2, with the jid as the only argument.
     */
    String queryUserInfo(String jid) throws RemoteException;

    /**
     * Sent as transaction 12: the event type string, then the listener's binder. The layout is
     * identical to registerListener, so only the code tells the two calls apart.
     */
    void unregisterListener(String eventType, CommCallbackListener listener) throws RemoteException;

    /**
     * Sent as transaction 21. The long is written before the string, and the Stub must read them
     * in that same order.
     */
    void updateStatus(long timestamp, String status) throws RemoteException;

    /**
     * Sent as transaction 3, with the same optional-message encoding as formatMessage.
     */
    void sendMessage(ImMessage msg) throws RemoteException;

    /**
     * Sent as transaction 23.
     */
    void sendMessageTo(ImMessage message, String sender, String to) throws RemoteException;

    /**
     * Sent as transaction 13, with the same argument layout as unregisterListener.
     */
    void registerListener(String eventType, CommCallbackListener listener) throws RemoteException;

    /**
     * Sent as transaction 4. The listener travels as its binder, which the Stub rebuilds with
     * IChatMsgListener.Stub.asInterface.
     */
    void registerCallback(String userId, IChatMsgListener listener) throws RemoteException;

    /**
     * The four trailing booleans are positional: they cross the binder as four ints in the order
     * playSound, vibrate, notifyScreenOff, forceShowIcon. Reordering them on one side only silently
     * swaps their meaning.
     */
    void sendMessageWithFlags(String userId, ImMessage message, boolean playSound, boolean vibrate, boolean notifyScreenOff, boolean forceShowIcon) throws RemoteException;

    /**
     * Sent as transaction 14: two strings, then the listener binder.
     */
    void subscribe(String eventType, String topic, CommCallbackListener listener) throws RemoteException;

    /**
     * Sent as transaction 6: username, then userSig, then the listener binder.
     */
    void registerConnListener(String username, String userSig, ILoginListener listener) throws RemoteException;

    /**
     * Sent as transaction 8: key, then msgType, then the handler binder.
     */
    void registerHandler(String key, String msgType, RosterCRUDListener handler) throws RemoteException;

    /**
     * Sent as transaction 11. The array is written with writeByteArray and read back with
     * createByteArray.
     */
    void sendBytes(byte[] bytes, CommCallbackListener listener) throws RemoteException;

    /**
     * Sent as transaction 17. The argument layout matches sendBroadcastOnce, which uses code 16.
     */
    boolean sendBroadcast(String receiverId, BroadcastBean bean) throws RemoteException;

    /**
     * Sent as transaction 16. The bean uses the same 1 or 0 marker scheme as the messages.
     */
    boolean sendBroadcastOnce(String toId, BroadcastBean bean) throws RemoteException;

    /**
     * Sent as transaction 20.
     */
    void cancelSubscription(String jid) throws RemoteException;

    /**
     * Sent as transaction 19.
     */
    void leaveGroup(String room) throws RemoteException;

    /**
     * Sent as transaction 9.
     */
    void markRead(String user) throws RemoteException;

    /**
     * Sent as transaction 5.
     */
    void connect(String fromId) throws RemoteException;

    /**
     * Sent as transaction 22.
     */
    void joinRoom(String room) throws RemoteException;

    /**
     * Sent as transaction 18, carrying only the interface token.
     */
    void logout() throws RemoteException;

    /**
     * The service side subclasses Stub and implements the interface methods. The constructor
     * registers this object under the descriptor, so queryLocalInterface in the same process finds
     * it and no Proxy is built.
     */
    abstract class Stub extends Binder implements IWIMService {
        public Stub() {
            attachInterface(this, "com.obnovia.srv.im.IWIMService");
        }

        /**
         * Returns null for a null binder. It returns the object itself when the binder lives in
         * this process and implements IWIMService, and a Proxy that parcels every call in all
         * other cases.
         */
        public static IWIMService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface("com.obnovia.srv.im.IWIMService");
            // The instanceof check keeps an object registered under the same descriptor, but of
            // another type, from being cast; such a binder is wrapped in a Proxy instead.
            if (iInterface == null || !(iInterface instanceof IWIMService)) {
                return new Proxy(obj);
            }
            return (IWIMService) iInterface;
        }

        /**
         * A Stub is its own binder, so handing it to another process exposes this very object to
         * incoming transactions.
         */
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each numbered case first checks the token the Proxy wrote; enforceInterface throws
         * SecurityException when the token does not match. The case then reads the arguments in
         * the order they were written, calls the implementation, writes the no-exception header
         * followed by any result, and returns true to mark the code as handled.
         */
        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    // The marker decides whether parcel fields follow. On 0 the creator is not
                    // called and nothing more is read, so the implementation receives null.
                    ImMessage message = data.readInt() != 0 ? ImMessage.CREATOR.createFromParcel(data) : null;
                    String result = formatMessage(message);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case 2:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    String result2 = queryUserInfo(data.readString());
                    reply.writeNoException();
                    reply.writeString(result2);
                    return true;
                case 3:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    sendMessage(data.readInt() != 0 ? ImMessage.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    // The listener arrives as a binder and is wrapped by
                    // IChatMsgListener.Stub.asInterface before the implementation sees it.
                    registerCallback(data.readString(), IChatMsgListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    connect(data.readString());
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    // Java evaluates arguments from left to right, so the two readString calls
                    // pick up username and then userSig, the order in which the Proxy wrote them.
                    registerConnListener(data.readString(), data.readString(), ILoginListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    boolean result3 = isConnected();
                    reply.writeNoException();
                    // The boolean result is encoded as 1 or 0 for the Proxy's readInt.
                    reply.writeInt(result3 ? 1 : 0);
                    return true;
                case 8:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    registerHandler(data.readString(), data.readString(), RosterCRUDListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 9:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    markRead(data.readString());
                    reply.writeNoException();
                    return true;
                case 10:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    String result4 = getSessionId();
                    reply.writeNoException();
                    reply.writeString(result4);
                    return true;
                case 11:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    // createByteArray reads back the length-prefixed array that writeByteArray
                    // produced on the Proxy side.
                    sendBytes(data.createByteArray(), CommCallbackListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 12:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    // Same layout as case 13. Swapping the two codes on one side only would turn
                    // unregistering into registering.
                    unregisterListener(data.readString(), CommCallbackListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 13:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    registerListener(data.readString(), CommCallbackListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 14:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    // Left-to-right evaluation reads eventType before topic, and both strings
                    // before the binder.
                    subscribe(data.readString(), data.readString(), CommCallbackListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 15:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    // Trace with a null message: the stream holds userId, then 0, then four ints.
                    // The marker reads as 0, createFromParcel is skipped, and the next four
                    // readInt calls give playSound, vibrate, notifyScreenOff and forceShowIcon.
                    // With a message present, its fields are consumed between the marker and the
                    // flags. Any change to ImMessage's parcel layout therefore shifts every flag
                    // read here.
                    sendMessageWithFlags(data.readString(), data.readInt() != 0 ? ImMessage.CREATOR.createFromParcel(data) : null, data.readInt() != 0, data.readInt() != 0, data.readInt() != 0, data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 16:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    // The bean is optional like the messages: the marker int comes first, and the
                    // BroadcastBean fields follow only when the marker is 1.
                    boolean result5 = sendBroadcastOnce(data.readString(), data.readInt() != 0 ? BroadcastBean.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    reply.writeInt(result5 ? 1 : 0);
                    return true;
                case 17:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    // Same encoding as case 16, under another code.
                    boolean result6 = sendBroadcast(data.readString(), data.readInt() != 0 ? BroadcastBean.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    reply.writeInt(result6 ? 1 : 0);
                    return true;
                case 18:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    // There are no arguments, so only the token is checked before the call.
                    logout();
                    reply.writeNoException();
                    return true;
                case 19:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    leaveGroup(data.readString());
                    reply.writeNoException();
                    return true;
                case 20:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    cancelSubscription(data.readString());
                    reply.writeNoException();
                    return true;
                case 21:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    // The long must be read before the string, matching the Proxy's writeLong
                    // followed by writeString.
                    updateStatus(data.readLong(), data.readString());
                    reply.writeNoException();
                    return true;
                case 22:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    joinRoom(data.readString());
                    reply.writeNoException();
                    return true;
                case 23:
                    data.enforceInterface("com.obnovia.srv.im.IWIMService");
                    // Left-to-right evaluation guarantees the whole message is consumed before
                    // readString fetches sender and then to.
                    sendMessageTo(data.readInt() != 0 ? ImMessage.CREATOR.createFromParcel(data) : null, data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                // This is the value of Binder.INTERFACE_TRANSACTION. It answers a descriptor query
                // with the same string the constructor registers, without calling
                // enforceInterface.
                case 1598968902:
                    reply.writeString("com.obnovia.srv.im.IWIMService");
                    return true;
                // Any other code is left to Binder's default handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side used when the service lives in another process. Each method builds a request
         * parcel and sends it with flags 0, so the call blocks until the service replies. It then
         * reads the reply back.
         */
        private static class Proxy implements IWIMService {
            /**
             * The binder of the remote service, returned as it is by asBinder.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public String formatMessage(ImMessage message) throws RemoteException {
                // Each call uses two pooled parcels, one for the request and one for the reply.
                // The finally block recycles both even when transact or readException throws.
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    if (message != null) {
                        _parcel.writeInt(1);
                        message.writeToParcel(_parcel, 0);
                    } else {
                        _parcel.writeInt(0);
                    }
                    // Flags 0 make this a two-way call, so the reply parcel is filled before
                    // transact returns.
                    this.remote.transact(1, _parcel, _parcel1, 0);
                    // readException must come before the result. It consumes the header written by
                    // writeNoException and rethrows an exception if the service wrote one instead.
                    _parcel1.readException();
                    return _parcel1.readString();
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            /**
             * Writes the jid as the only argument and returns whatever string the service wrote,
             * which may be null.
             */
            @Override // com.obnovia.srv.messaging.IWIMService
            public String queryUserInfo(String jid) throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    _parcel.writeString(jid);
                    this.remote.transact(2, _parcel, _parcel1, 0);
                    _parcel1.readException();
                    return _parcel1.readString();
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            /**
             * Same optional-message encoding as formatMessage, but transaction 3 writes no result,
             * so nothing is read after the exception header.
             */
            @Override // com.obnovia.srv.messaging.IWIMService
            public void sendMessage(ImMessage msg) throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    if (msg != null) {
                        _parcel.writeInt(1);
                        msg.writeToParcel(_parcel, 0);
                    } else {
                        _parcel.writeInt(0);
                    }
                    this.remote.transact(3, _parcel, _parcel1, 0);
                    _parcel1.readException();
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public void registerCallback(String userId, IChatMsgListener listener) throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    _parcel.writeString(userId);
                    // A null listener is sent as a null binder.
                    _parcel.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(4, _parcel, _parcel1, 0);
                    _parcel1.readException();
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public void connect(String fromId) throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    _parcel.writeString(fromId);
                    this.remote.transact(5, _parcel, _parcel1, 0);
                    _parcel1.readException();
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public void registerConnListener(String username, String userSig, ILoginListener listener) throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    // username is written before userSig, and case 6 reads them in that order.
                    _parcel.writeString(username);
                    _parcel.writeString(userSig);
                    _parcel.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(6, _parcel, _parcel1, 0);
                    _parcel1.readException();
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public boolean isConnected() throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                // The result stays false unless the reply int is nonzero.
                boolean _result = false;
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    this.remote.transact(7, _parcel, _parcel1, 0);
                    _parcel1.readException();
                    if (_parcel1.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public void registerHandler(String key, String msgType, RosterCRUDListener handler) throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    _parcel.writeString(key);
                    _parcel.writeString(msgType);
                    _parcel.writeStrongBinder(handler != null ? handler.asBinder() : null);
                    this.remote.transact(8, _parcel, _parcel1, 0);
                    _parcel1.readException();
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public void markRead(String user) throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    _parcel.writeString(user);
                    this.remote.transact(9, _parcel, _parcel1, 0);
                    _parcel1.readException();
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public String getSessionId() throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    this.remote.transact(10, _parcel, _parcel1, 0);
                    _parcel1.readException();
                    return _parcel1.readString();
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public void sendBytes(byte[] bytes, CommCallbackListener listener) throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    // The array is written before the listener binder, matching the argument order
                    // that case 11 reads.
                    _parcel.writeByteArray(bytes);
                    _parcel.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(11, _parcel, _parcel1, 0);
                    _parcel1.readException();
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public void unregisterListener(String eventType, CommCallbackListener listener) throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    _parcel.writeString(eventType);
                    _parcel.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(12, _parcel, _parcel1, 0);
                    _parcel1.readException();
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public void registerListener(String eventType, CommCallbackListener listener) throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    _parcel.writeString(eventType);
                    _parcel.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(13, _parcel, _parcel1, 0);
                    _parcel1.readException();
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public void subscribe(String eventType, String topic, CommCallbackListener listener) throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    _parcel.writeString(eventType);
                    _parcel.writeString(topic);
                    _parcel.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(14, _parcel, _parcel1, 0);
                    _parcel1.readException();
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public void sendMessageWithFlags(String userId, ImMessage message, boolean playSound, boolean vibrate, boolean notifyScreenOff, boolean forceShowIcon) throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    _parcel.writeString(userId);
                    // With a null message only the 0 marker is written, so the four flag ints
                    // follow it directly.
                    if (message != null) {
                        _parcel.writeInt(1);
                        message.writeToParcel(_parcel, 0);
                    } else {
                        _parcel.writeInt(0);
                    }
                    _parcel.writeInt(playSound ? 1 : 0);
                    _parcel.writeInt(vibrate ? 1 : 0);
                    _parcel.writeInt(notifyScreenOff ? 1 : 0);
                    _parcel.writeInt(forceShowIcon ? 1 : 0);
                    this.remote.transact(15, _parcel, _parcel1, 0);
                    _parcel1.readException();
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public boolean sendBroadcastOnce(String toId, BroadcastBean bean) throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                // The result stays false unless the reply int is nonzero.
                boolean _result = false;
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    _parcel.writeString(toId);
                    if (bean != null) {
                        _parcel.writeInt(1);
                        bean.writeToParcel(_parcel, 0);
                    } else {
                        _parcel.writeInt(0);
                    }
                    this.remote.transact(16, _parcel, _parcel1, 0);
                    _parcel1.readException();
                    if (_parcel1.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public boolean sendBroadcast(String receiverId, BroadcastBean bean) throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                // Same as sendBroadcastOnce apart from the transaction code.
                boolean _result = false;
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    _parcel.writeString(receiverId);
                    if (bean != null) {
                        _parcel.writeInt(1);
                        bean.writeToParcel(_parcel, 0);
                    } else {
                        _parcel.writeInt(0);
                    }
                    this.remote.transact(17, _parcel, _parcel1, 0);
                    _parcel1.readException();
                    if (_parcel1.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public void logout() throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    // The request carries only the interface token.
                    this.remote.transact(18, _parcel, _parcel1, 0);
                    _parcel1.readException();
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public void leaveGroup(String room) throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    _parcel.writeString(room);
                    this.remote.transact(19, _parcel, _parcel1, 0);
                    _parcel1.readException();
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public void cancelSubscription(String jid) throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    _parcel.writeString(jid);
                    this.remote.transact(20, _parcel, _parcel1, 0);
                    _parcel1.readException();
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public void updateStatus(long timestamp, String status) throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    // The long is written before the string, the order in which case 21 reads
                    // them.
                    _parcel.writeLong(timestamp);
                    _parcel.writeString(status);
                    this.remote.transact(21, _parcel, _parcel1, 0);
                    _parcel1.readException();
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public void joinRoom(String room) throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    _parcel.writeString(room);
                    this.remote.transact(22, _parcel, _parcel1, 0);
                    _parcel1.readException();
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }

            @Override // com.obnovia.srv.messaging.IWIMService
            public void sendMessageTo(ImMessage message, String sender, String to) throws RemoteException {
                Parcel _parcel = Parcel.obtain();
                Parcel _parcel1 = Parcel.obtain();
                try {
                    _parcel.writeInterfaceToken("com.obnovia.srv.im.IWIMService");
                    // The message and its flag precede sender and to, mirroring case 23.
                    if (message != null) {
                        _parcel.writeInt(1);
                        message.writeToParcel(_parcel, 0);
                    } else {
                        _parcel.writeInt(0);
                    }
                    _parcel.writeString(sender);
                    _parcel.writeString(to);
                    this.remote.transact(23, _parcel, _parcel1, 0);
                    _parcel1.readException();
                } finally {
                    _parcel1.recycle();
                    _parcel.recycle();
                }
            }
        }
    }
}
