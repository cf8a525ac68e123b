package app.net;

import android.content.Context;
import android.os.Handler;

/** Sends the shop owner's feedback or report (with a contact e-mail) to the platform. */
public class FeedbackHandler extends ForwardingClient {

    public FeedbackHandler(Context context, Handler handler, int what) {
        super(context, handler, what);
    }

    public void submitFeedback(String email, String content) {
        send("act=feedback&op=add", "email", email, "content", content);
    }
}
