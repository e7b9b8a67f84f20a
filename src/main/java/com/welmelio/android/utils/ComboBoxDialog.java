/*
 * A Dialog that shows a text field, a list backed by the given adapter and an add button, all
 * taken from the combo_box_dialog layout. Callers attach behaviour through setters that return the
 * dialog, so the calls can be chained before show.
 */
package com.welmelio.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ComboBoxDialog extends Dialog {

    protected EditText editText = null;
    protected ListView listView = null;
    protected Button addButton = null;
    protected ListAdapter  adapter = null;

    public ComboBoxDialog(Context context,ListAdapter adapter,boolean autoAddNew) {
        super(context);
        // The content must be set before the findViewById lookups, since they search that layout.
        setContentView(R.layout.combo_box_dialog);
        this.adapter = adapter;
        editText = (EditText) findViewById(R.id.combo_box_text);
        listView = (ListView) findViewById(R.id.combo_box_list);
        addButton = (Button) findViewById(R.id.combo_box_add);
        listView.setAdapter(this.adapter);
    }

    /**
     * Back cancels the dialog, so a cancel listener, if one is set, runs before dismissal.
     */
    @Override
    public void onBackPressed() {
        cancel();
    }

    /**
     * Each setter replaces any earlier listener of its kind and returns this for chaining.
     */
    public ComboBoxDialog setAddListener(View.OnClickListener listener) {
        addButton.setOnClickListener(listener);
        return this;
    }
    public ComboBoxDialog setItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
        return this;
    }
    public ComboBoxDialog setItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        listView.setOnItemLongClickListener(listener);
        return this;
    }

}
