/*
 * Builds the launcher activity and lets Host run it until the first child of the content view, the
 * track grid, has any children. It then prints the grid's span count and each child's text.
 * Nothing is asserted.
 */
package com.valdario.maya;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host would and prints what the main screen shows:
 * mvn -B -q test -Dtest=MainScreenExample
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenExample {
    @Test
    public void start() {
        Audioplayer_1589394064_b3b43d24c2 activity =
                Robolectric.buildActivity(Audioplayer_1589394064_b3b43d24c2.class).setup().get();
        // The cast assumes the content view's first child is the RecyclerView; any other view
        // there throws ClassCastException.
        RecyclerView grid =
                (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The grid fills only after looper work and service starts run, so right after setup it
        // can still be empty.
        new Host().runUntil(() -> grid.getChildCount() > 0);
        System.out.println("Columns: " + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("Track: " + ((TextView) grid.getChildAt(i)).getText());
        }
    }
}
