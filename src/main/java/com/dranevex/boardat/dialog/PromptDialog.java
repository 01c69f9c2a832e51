/*
 * Asks for a line of text in a dialog with a title, a message, a prefilled input field and confirm
 * and cancel buttons. onCreate asks for the soft keyboard, then fills and focuses the field.
 * Confirm passes the typed text to onInput and cancel passes null. Both hide the keyboard first
 * and then dismiss the dialog.
 */
package com.dranevex.boardat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dranevex.boardat.phone.R;

public class PromptDialog extends Dialog {

    private String title = "";
    private String message = "";
    private String content = "";
    private String[] buttons = null;

    private DialogListener listener = null;

    private TextView titleView = null;
    private TextView messageView = null;
    private EditText contentView = null;
    private TextView confirmView = null;
    private TextView cancelView = null;

    /**
     * content is the starting text of the input field. Like title and message, it becomes an empty
     * string when null.
     */
    public PromptDialog(Context context, String title, String message, String content, String[] buttons, DialogListener listener) {
        super(context, R.style.MyDialog);
        this.title = (title == null) ? "" : title;
        this.message = (message == null) ? "" : message;
        this.content = (content == null) ? "" : content;
        this.buttons = buttons;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks the system to show the soft keyboard when the window appears; the focus request on
        // the input field below pairs with this.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        setContentView(R.layout.js_prompt_dialog);

        this.titleView = (TextView) findViewById(R.id.promptTitle);
        this.messageView = (TextView) findViewById(R.id.promptText);
        this.contentView = (EditText) findViewById(R.id.promptContent);
        this.confirmView = (TextView) findViewById(R.id.promptConfirm);
        this.cancelView = (TextView) findViewById(R.id.promptCancel);

        this.titleView.setText(title);
        this.messageView.setText(message);
        this.contentView.setText(content);

        this.contentView.setFocusable(true);
        this.contentView.requestFocus();

        // Labels are chosen by array length. Two or more entries set confirm and cancel, one entry
        // sets confirm only, and a null or empty array keeps both defaults.
        if (buttons == null){
            confirmView.setText("确定");
            cancelView.setText("取消");
        }else if (buttons.length > 1) {
            confirmView.setText(buttons[0]);
            cancelView.setText(buttons[1]);
        }else if (buttons.length > 0){
            confirmView.setText(buttons[0]);
            cancelView.setText("取消");
        }else {
            confirmView.setText("确定");
            cancelView.setText("取消");
        }

        confirmView.setClickable(true);
        confirmView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Hides the keyboard using the clicked view's window token before the dialog goes
                // away.
                InputMethodManager imm = (InputMethodManager) ((view.getContext()).getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

                // The text is read before dismiss. An empty field yields an empty string, never
                // null.
                String input = contentView.getText().toString();
                if (listener != null){
                    listener.onInput(input);
                }
                dismiss();
            }
        });

        cancelView.setClickable(true);
        cancelView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) ((view.getContext()).getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

                if (listener != null){
                    // null marks a cancel, which sets it apart from confirming an empty field,
                    // since that sends an empty string.
                    listener.onInput(null);
                }
                dismiss();
            }
        });
    }
}
