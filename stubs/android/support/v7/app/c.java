/*
 * Stand-in for the support library's obfuscated alert dialog `c` and its builder `c.a`: a real
 * platform AlertDialog, built with the message, view, OK/Cancel buttons and cancel listener given.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    c(Context context) {
        super(context);
    }

    public static class a {
        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        /** Lets Back cancel the dialog. */
        public a a() {
            dialog.setCancelable(true);
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** Sets the content view. */
        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        /** Sets the OK button. */
        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getString(android.R.string.ok), listener);
            return this;
        }

        /** Sets the Cancel button. */
        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getString(android.R.string.cancel), listener);
            return this;
        }

        /** Sets what runs when the dialog is cancelled. */
        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public c b() {
            return dialog;
        }
    }
}
