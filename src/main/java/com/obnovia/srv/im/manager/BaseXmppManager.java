/*
 * Holds the Smack connection and the WIMService for subclasses. It wraps that service as an
 * Android context so subclasses can send broadcasts and open preferences with it.
 */
package com.obnovia.srv.im.manager;

import android.content.ContextWrapper;

import com.obnovia.srv.messaging.WIMService;
import com.obnovia.srv.im.dao.ImDatabase;

import org.jivesoftware.smack.XMPPConnection;

public class BaseXmppManager extends ContextWrapper{
    private XMPPConnection connection;
    protected WIMService imService;

    public BaseXmppManager(WIMService context, XMPPConnection connection) {
        super(context);
        this.connection = connection;
        this.imService = context;
        // An ImDatabase is created with the service before any subclass constructor body runs.
        new ImDatabase(context);
    }


    public XMPPConnection getConnection() {
        return connection;
    }
}
