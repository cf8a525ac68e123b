/*
 * Binder interface for roster listeners. asInterface returns the in-process implementation when
 * queryLocalInterface finds one under the descriptor string. Otherwise it wraps the IBinder in a
 * Proxy, which only hands back that binder and declares no remote calls.
 */
package com.obnovia.srv.messaging;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface RosterCRUDListener extends IInterface {
    public static abstract class Stub extends Binder implements RosterCRUDListener {

        public static RosterCRUDListener asInterface(IBinder iBinder) {
            // A null binder yields null instead of a Proxy.
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.obnovia.srv.im.RosterCRUDListener");
            if (iInterface != null && (iInterface instanceof RosterCRUDListener)) {
                return (RosterCRUDListener) iInterface;
            }
            return new Proxy(iBinder);
        }

        private static class Proxy implements RosterCRUDListener {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
