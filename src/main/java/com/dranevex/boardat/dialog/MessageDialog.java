/*
 * Shows an alert with a title, a message and a single button, and calls onConfirm on the listener
 * when that button is pressed, then dismisses. The constructor stores the text and the callback,
 * and onCreate applies them to the layout's views.
 */
package com.dranevex.boardat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dranevex.boardat.phone.R;

public class MessageDialog extends Dialog {

    private String title = "";
    private String message = "";
    private String[] buttons = null;

    private DialogListener listener = null;

    private TextView titleView = null;
    private TextView messageView = null;
    private TextView confirmView = null;

    public MessageDialog(Context context, String title, String message, String[] buttons, DialogListener listener) {
        super(context, R.style.MyDialog);
        // A null title or message becomes an empty string. With a null listener the button only
        // dismisses the dialog.
        this.title = (title == null) ? "" : title;
        this.message = (message == null) ? "" : message;
        this.buttons = buttons;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.js_alert_dialog);

        this.titleView = (TextView) findViewById(R.id.alertTitle);
        this.messageView = (TextView) findViewById(R.id.alertText);
        this.confirmView = (TextView) findViewById(R.id.alertConfirm);

        this.titleView.setText(title);
        this.messageView.setText(message);

        // Only buttons[0] is used, as the button label. A null or empty array keeps the default
        // label.
        if (buttons == null){
            confirmView.setText("确定");
        }else if (buttons.length > 0){
            confirmView.setText(buttons[0]);
        }else{
            confirmView.setText("确定");
        }

        confirmView.setClickable(true);
        confirmView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (listener != null){
                    // This is called before dismiss, so the listener runs while the dialog is
                    // still showing.
                    listener.onConfirm();
                }
                dismiss();
            }
        });
    }
}
