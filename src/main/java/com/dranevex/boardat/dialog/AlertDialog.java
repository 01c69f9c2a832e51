/*
 * A one-button modal dialog that shows a title and a message. When its button is pressed, it
 * notifies an optional IDialogResultListener through onAlertDialogClose and then dismisses itself.
 * The constructor only stores values, and the views are looked up and filled in onCreate.
 */
package com.dranevex.boardat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dranevex.boardat.phone.R;

public class AlertDialog extends Dialog {
	
	private String title = "";
	private String text = "";
	private String[] btnNames = null;
	private IDialogResultListener listener = null;
	
	private TextView alertTitle = null;
	private TextView alertText = null;
	private TextView alertConfirm = null;
	
	public AlertDialog(Context context, String title, String text, String[] btnNames, IDialogResultListener listener) {
		super(context, R.style.MyDialog);
		// A null title or text becomes an empty string, so setText in onCreate always receives a
		// string.
		this.title = title == null ? "" : title;
		this.text = text == null ? "" : text;
		this.btnNames = btnNames;
		this.listener = listener;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.js_alert_dialog);
        
        alertTitle = (TextView)findViewById(R.id.alertTitle);
        alertText = (TextView)findViewById(R.id.alertText);
        alertConfirm = (TextView) findViewById(R.id.alertConfirm);
        
        alertTitle.setText(title);
        alertText.setText(text);
        
        // Only the first button name is used, and a null or empty array falls back to the built-in
        // default label.
        if(btnNames == null){
        	alertConfirm.setText("确定");
        }
        else {
        	if(btnNames.length > 0){
        		alertConfirm.setText(btnNames[0]);
        	}
        	else{
        		alertConfirm.setText("确定");
        	}
        }
        
        alertConfirm.setClickable(true);
        alertConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is optional; when it is set, it is called before dismiss.
				if(listener != null){
					listener.onAlertDialogClose();
				}
				AlertDialog.this.dismiss();
			}
		});
    }
}
