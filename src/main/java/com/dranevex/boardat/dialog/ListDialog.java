/*
 * Shows a title, a list of item strings and one cancel button, and reports the tapped item or a
 * cancel through onSelect. The constructor only stores values. onCreate binds the items to an
 * adapter and wires both click paths, and each path notifies the listener and then dismisses the
 * dialog.
 */
package com.dranevex.boardat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.boardat.phone.R;

public class ListDialog extends Dialog {

    private Context context = null;
    private String title = "";
    private String[] buttons = null;
    private String[] items = null;

    private DialogListener listener = null;

    private TextView titleView = null;
    private TextView cancelView = null;
    private ListView listView = null;

    public ListDialog(Context context, String title, String[] items, String[] buttons, DialogListener listener) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.title = title;
        this.buttons = buttons;
        this.items = items;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.js_list_select_dialog);

        titleView = (TextView) findViewById(R.id.listDialogTitle);
        titleView.setText(title);

        cancelView = (TextView) findViewById(R.id.listDialogCancel);
        // Only buttons[0] is used, as the cancel label. A null or empty array falls back to the
        // default label.
        if (buttons == null){
            cancelView.setText("取消");
        }else if (buttons.length > 0){
            cancelView.setText(buttons[0]);
        }else {
            cancelView.setText("取消");
        }

        cancelView.setClickable(true);
        cancelView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (listener != null){
                    // A cancel is reported as index -1 with a null item, which no list position
                    // can produce.
                    listener.onSelect(-1, null);
                }
                dismiss();
            }
        });

        listView = (ListView) findViewById(R.id.listDialogListView);
        // Each item string is shown in the text1 view of the js_list_item row layout.
        listView.setAdapter(new ArrayAdapter<>(context, R.layout.js_list_item, R.id.text1, items));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null){
                    // position indexes items directly, so the reported string is the text of the
                    // tapped row.
                    listener.onSelect(position,items[position]);
                }
                dismiss();
            }
        });
    }

}
