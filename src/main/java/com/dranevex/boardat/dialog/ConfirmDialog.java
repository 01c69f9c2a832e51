/*
 * Shows a yes/no dialog built from a layout resource and reports which button was pressed through
 * the listener. The constructor only stores the text and the callback. onCreate looks up the
 * views, fills them and wires both buttons, and either button reports the choice and then
 * dismisses the dialog.
 */
package com.dranevex.boardat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dranevex.boardat.phone.R;

public class ConfirmDialog extends Dialog {

    private String title = "";
    private String message = "";
    private String[] buttons = null;

    private DialogListener listener = null;

    private TextView titleView = null;
    private TextView messageView = null;
    private TextView confirmView = null;
    private TextView cancelView = null;

    /**
     * A null title or message becomes an empty string, so setText never receives null. The buttons
     * array and the listener are kept as given, and either may be null.
     */
    public ConfirmDialog(Context context, String title, String message, String[] buttons, DialogListener listener) {
        super(context, R.style.MyDialog);
        this.title = (title == null) ? "" : title;
        this.message = (message == null) ? "" : message;
        this.buttons = buttons;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.js_confirm_dialog);

        this.titleView = (TextView) findViewById(R.id.confirmTitle);
        this.messageView = (TextView) findViewById(R.id.confirmText);
        this.confirmView = (TextView) findViewById(R.id.confirmConfirm);
        this.cancelView = (TextView) findViewById(R.id.confirmCancel);

        this.titleView.setText(title);
        this.messageView.setText(message);

        // Labels are chosen by array length. A null or empty array keeps both default labels, and
        // one entry sets only the confirm label. Two or more entries set confirm then cancel and
        // ignore the rest, so {"Yes"} gives confirm "Yes" with the default cancel label.
        if (buttons == null){
            confirmView.setText("确定");
            cancelView.setText("取消");
        }else if (buttons.length > 1){
            confirmView.setText(buttons[0]);
            cancelView.setText(buttons[1]);
        }else if (buttons.length > 0){
            confirmView.setText(buttons[0]);
            cancelView.setText("取消");
        }else{
            confirmView.setText("确定");
            cancelView.setText("取消");
        }

        confirmView.setClickable(true);
        confirmView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The listener is told the choice before the dialog is dismissed: true from this
                // button, false from the cancel button.
                if (listener != null){
                    listener.onResult(true);
                }
                dismiss();
            }
        });

        cancelView.setClickable(true);
        cancelView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (listener != null){
                    listener.onResult(false);
                }
                dismiss();
            }
        });
    }

}
