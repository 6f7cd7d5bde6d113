/*
 * Checks three view-level pieces in a Robolectric activity: Glide's configured decode format, a
 * grid layout manager whose column count follows the laid-out width, and a recycler view that lets
 * go of its adapter when removed from its parent. Layout runs only when the main looper is idled,
 * so assertions before and after an idle show the state at attach and after layout.
 */
package com.obneren.toyor.aljanah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ListWidgetsTest {

    /**
     * Has no items, so only attaching and detaching the view matter, not binding.
     */
    private static class EmptyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 0;
        }
    }

    @Test
    public void glideReadsTheModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The field is private and read by reflection; if Glide renames it, this test fails with
        // `NoSuchFieldException`.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    @Test
    public void columnGridKeepsDefaultUntilLaidOutThenAdaptsToWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recyclerView = new RecyclerView(activity);
        // Starts at 2 columns; the test expects 3 at a width of 1600 pixels.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1600, 100));
        // attached at width 0: the default stays until the layout pass
        assertEquals(2, layoutManager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        // The layout pass has run, and the width is the 1600 given in the layout params.
        assertEquals(1600, recyclerView.getWidth());
        assertEquals(3, layoutManager.getSpanCount());
        // reattached, it adapts from the default again, not from the adapted count
        frame.removeView(recyclerView);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1600, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, layoutManager.getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recyclerView = new DetachingRecyclerView(activity);
        recyclerView.setAdapter(new EmptyAdapter());
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(recyclerView.getAdapter());
        ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);
        assertNull(recyclerView.getAdapter());
    }
}
