// Part of the stub server that stands in for the app's HTTP server (see StubServer).
package server;

import org.json.JSONException;

/**
 * Answers one kind of request (one act, or one act&op). Add one for a new job as its own class
 * server.actions.A_&lt;act&gt; or server.actions.A_&lt;act&gt;_&lt;op&gt; (found by name), or register it with
 * StubServer.register("act=X&op=Y", action).
 */
public interface Action {

    /** The reply to send; build it with Reply.ok / Reply.error / Reply.sync. */
    Reply handle(Request request, Store store) throws JSONException;
}
