/*
 * Checks under Robolectric screen configurations that ColumnGridLayoutManager widens its span
 * count in landscape, and that CustomCheckboxPreference lets its title wrap once bound.
 */
package com.ralmevel.simognawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Lays out a RecyclerView with a 2-column ColumnGridLayoutManager in a fresh activity; idling
     * the main looper lets the layout pass run before the span count is read.
     */
    private static int spanCountOnScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void landscapeGridGetsCellsAsWideAsInPortrait() {
        // The shorter side is 480dp, so portrait cells are 240dp wide, and 800dp holds 3 whole
        // cells of that width.
        assertEquals(3, spanCountOnScreen());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-port-mdpi")
    public void portraitGridKeepsItsSpanCount() {
        // In portrait the requested 2 columns stay.
        assertEquals(2, spanCountOnScreen());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(
                LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null));
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // Before binding, the layout limits the title to one line.
        assertEquals(1, title.getMaxLines());

        // Binding is what lifts that limit.
        preference.onBindViewHolder(holder);

        assertTrue(title.getMaxLines() > 1);
    }
}
