// Stand-in for the IOSDialog library, which no package registry serves: a dialog with a title, a
// message and one button that closes it. Only the members that the app calls are here.
package com.quarador.android.widget.iosdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

public class IOSDialog extends Dialog {

    public IOSDialog(Context context) {
        super(context, R.style.ios_dialog_style);
        setContentView(R.layout.ios_dialog);
    }

    public static class Builder {
        private final IOSDialog dialog;

        public Builder(Context context) {
            dialog = new IOSDialog(context);
        }

        public Builder setTitle(String title) {
            ((TextView) dialog.findViewById(R.id.title)).setText(title);
            return this;
        }

        public Builder setMessage(int messageId) {
            ((TextView) dialog.findViewById(R.id.message)).setText(messageId);
            return this;
        }

        public Builder setPositiveButton(String text, final DialogInterface.OnClickListener listener) {
            TextView button = dialog.findViewById(R.id.confirm_btn);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                }
            });
            return this;
        }

        public IOSDialog show() {
            dialog.show();
            return dialog;
        }
    }
}
