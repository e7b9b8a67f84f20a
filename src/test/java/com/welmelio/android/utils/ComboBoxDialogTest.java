/*
 * Robolectric test that a ComboBoxDialog lists its adapter's items and hands clicks on its add
 * button and on a list row to the listeners given through its chained setters.
 */
package com.welmelio.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ComboBoxDialogTest {

    @Test
    public void showsAdapterItemsAndCallsListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new String[] {"Road bike", "MTB"});
        List<String> calls = new ArrayList<>();
        ComboBoxDialog dialog = new ComboBoxDialog(activity, adapter, false)
                .setAddListener(v -> calls.add("add"))
                .setItemClickListener((parent, view, position, id) -> calls.add("item " + position));
        dialog.show();
        // Runs the tasks queued on the main looper, so the work started by show is finished before
        // the dialog's views are looked up.
        ShadowLooper.idleMainLooper();

        ListView list = dialog.findViewById(R.id.combo_box_list);
        // A ListView makes no rows until it is measured and laid out, and a 480 by 800 area has
        // room for both items.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        assertEquals("MTB", ((TextView) list.getChildAt(1)).getText().toString());

        // performClick returns true only when a click listener is attached, so this also checks
        // that the add listener was installed.
        assertTrue(dialog.findViewById(R.id.combo_box_add).performClick());
        list.performItemClick(list.getChildAt(1), 1, adapter.getItemId(1));
        assertEquals(List.of("add", "item 1"), calls);
    }
}
