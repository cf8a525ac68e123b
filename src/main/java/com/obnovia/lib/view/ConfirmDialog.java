package com.obnovia.lib.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's confirm dialog: an optional title line, a message (or a custom view such as an input
 * form) and up to two buttons. The positive listener decides itself whether to dismiss (a form
 * stays open after a failed check); the negative button always closes the dialog after its
 * listener has run.
 * <p>
 * {@code tag} names the screen or purpose of the dialog: while a dialog with a non-empty tag is
 * showing, a second one under the same tag is not shown (e.g. repeated update prompts);
 * {@link #removeTag(String)} frees the tag again. {@code type} 0 and 4 are forms holding a custom
 * view with input fields (the window resizes for the soft keyboard); 1 and 2 are plain message
 * dialogs.
 */
public class ConfirmDialog {

    /** A button of the dialog was pressed. */
    public interface DialogButtonListener {
        void onClick();
    }

    private static final String TAG = "ConfirmDialog";
    private static final Map<String, ConfirmDialog> showing = new HashMap<>();
    private static String currentActivityName = "";

    private final Context context;
    private final String tag;
    private final Dialog dialog;
    private final TextView titleView;
    private final TextView messageView;
    private final FrameLayout customFrame;
    private final Button positiveButton;
    private final Button negativeButton;

    public ConfirmDialog(Context context, String tag, int type) {
        this.context = context;
        this.tag = tag == null ? "" : tag;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int pad = dp(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, pad / 2);

        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setGravity(Gravity.CENTER);
        titleView.setVisibility(View.GONE);
        root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, pad / 2, 0, pad / 2);
        messageView.setVisibility(View.GONE);
        root.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        customFrame = new FrameLayout(context);
        customFrame.setVisibility(View.GONE);
        root.addView(customFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        negativeButton = new Button(context);
        negativeButton.setVisibility(View.GONE);
        positiveButton = new Button(context);
        positiveButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        buttons.addView(negativeButton, lp);
        buttons.addView(positiveButton, new LinearLayout.LayoutParams(lp));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (type == 0 || type == 4) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
        dialog.setOnDismissListener(d -> release());
    }

    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                context.getResources().getDisplayMetrics());
    }

    /** The header line; an empty text hides it. */
    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /** The body text; an empty text hides it. */
    public void setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    /** A custom body (input form) shown below the message. */
    public void setView(View view) {
        customFrame.removeAllViews();
        if (view != null) {
            customFrame.addView(view);
        }
        customFrame.setVisibility(view == null ? View.GONE : View.VISIBLE);
    }

    public void setPositiveButton(DialogButtonListener listener, String text) {
        bind(positiveButton, listener, text, false);
    }

    public void setNegativeButton(DialogButtonListener listener, String text) {
        bind(negativeButton, listener, text, true);
    }

    private void bind(Button button, final DialogButtonListener listener, String text, final boolean closes) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick();
            }
            if (listener == null || closes) {
                dismiss();
            }
        });
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public Dialog getDialog() {
        return dialog;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void show() {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        synchronized (showing) {
            if (!tag.isEmpty()) {
                ConfirmDialog other = showing.get(tag);
                if (other != null && other != this && other.isShowing()) {
                    Log.d(TAG, "dialog '" + tag + "' already showing on " + currentActivityName);
                    return;
                }
                showing.put(tag, this);
            }
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        release();
    }

    private void release() {
        synchronized (showing) {
            if (showing.get(tag) == this) {
                showing.remove(tag);
            }
        }
    }

    /** Frees a tag so a dialog under it may be shown again. */
    public static void removeTag(String tag) {
        synchronized (showing) {
            showing.remove(tag);
        }
    }

    /** Records the screen in front (base activities call this on create). */
    public static void setCurrentActivityName(String name) {
        currentActivityName = name == null ? "" : name;
    }
}
