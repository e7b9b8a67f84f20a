package com.welmelio.android.ipantman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app refers to some layouts, views and strings by literal resource numbers. This fails if a
 * resource change renumbers them or the row layout changes shape.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void sensorListRowHoldsTheViewsTheListUses() {
        Context context = RuntimeEnvironment.getApplication();
        // SensorFragment inflates the row by number and casts its root to RelativeLayout.
        RelativeLayout row = (RelativeLayout) LayoutInflater.from(context).inflate(2131361853, null);
        // The ids SensorFragment binds the cursor columns to, plus the live value view.
        for (int id : new int[] {2131230917, 2131230892, 2131230944, 2131230893, 2131230934, 2131230862,
                2131230902, R.id.dev_value}) {
            // Each bound view must be a TextView, since its value is set as text.
            assertTrue(row.findViewById(id) instanceof TextView);
        }
        assertTrue(row.findViewById(R.id.type_icon) instanceof ImageView);
        // getView and setValueInList walk only the direct children.
        List<Integer> children = new ArrayList<>();
        // Only direct children are listed, so a view nested one level deeper would count as
        // missing.
        for (int i = 0; i < row.getChildCount(); i++) {
            children.add(row.getChildAt(i).getId());
        }
        assertTrue(children.contains(R.id.type_icon));
        assertTrue(children.contains(R.id.dev_value));
        assertTrue(children.contains(R.id.db_id_value));
        // The pinned number and R.id.db_id_value must name the same view.
        assertEquals(2131230892, R.id.db_id_value);
        // Pinned string ids keep the values the code uses.
        assertEquals("pref_bt_only", context.getString(2131558555));
        assertEquals("Heart Rate", context.getString(2131558500));
    }
}
