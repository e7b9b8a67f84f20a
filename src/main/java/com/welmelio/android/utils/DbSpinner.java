/*
 * A spinner whose click opens a ComboBoxDialog over cursorAdapter in place of the usual dropdown.
 * It passes on the prompt as title along with the add, item-click and long-click listeners held in
 * its fields. setText shows one string by making it the only entry of arrayAdapter. Both adapters
 * and the listeners are set from outside this class, and arrayAdapter must be set before setText
 * is called.
 */
package com.welmelio.android.utils;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SimpleCursorAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbSpinner extends AppCompatSpinner {

    private static final Logger logger = LoggerFactory.getLogger(DbSpinner.class);

    protected Context context;
    protected ComboBoxDialog dialog;
    protected SimpleCursorAdapter cursorAdapter;
    protected ArrayAdapter<String> arrayAdapter;
    View.OnClickListener  addListener;
    AdapterView.OnItemLongClickListener itemLongClickListener;
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Builds a fresh dialog on each click, replacing the dialog field, and returns true to mark
     * the click handled.
     */
    @Override
    public boolean performClick() {
        logger.trace("DbSpinner::performClick");

        dialog = new ComboBoxDialog(context,cursorAdapter,false);
        dialog.setCancelable(true);

        dialog.setTitle(getPrompt());

        dialog.setAddListener(addListener);

        dialog.setItemClickListener(itemClickListener);

        dialog.setItemLongClickListener(itemLongClickListener);

        dialog.show();

        return true;
    }

    public void setText(String text) {
        // Null is shown as an empty entry.
        if (text==null) {
            text = "";
        }
        // Clearing first leaves exactly one entry, so position 0 is always that text.
        arrayAdapter.clear();
        arrayAdapter.add(text);
        setSelection(0);
    }

    public DbSpinner(Context context, AttributeSet attrs){
        super(context,attrs);
        // Kept so that performClick can build the dialog.
        this.context = context;
    }

}
