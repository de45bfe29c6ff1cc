/*
 * Tests the waterfall layout through a three-column subclass whose item heights, marks and count
 * are controlled by the test. Each test starts an activity, fills the wall through
 * notifyDataSetChanged, and idles the main looper so layout runs. The column of each item is found
 * by walking up from its view. The resume and recycle callbacks record which items are live in a
 * map. Scrolling is driven with TestSupport.drag, and the checks cover placement, height
 * estimates, the cache windows, short lists and changed or removed items.
 */
package com.valratro.xwaterfall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class XWaterFallTest {

    /** A wall of 3 columns, 20 new items a call, whose item heights are a function of the position. */
    static class Wall extends XWaterFall {
        /**
         * One distinct object per position; replacing an entry makes that item count as changed,
         * and shrinking the array shortens the list.
         */
        Object[] marks;
        boolean knownHeights = true;
        /**
         * resumed records resume order; kept is true after a resume, false after a recycle, and
         * has no entry for items never resumed.
         */
        final List<Integer> resumed = new ArrayList<>();
        final Map<Integer, Boolean> kept = new HashMap<>();

        Wall(Activity activity, int items) {
            super(activity, 3, 300);
            marks = new Object[items];
            for (int i = 0; i < items; i++) marks[i] = new Object();
        }

        static int height(int position) {
            // Heights cycle through 150, 180, 210 and 240.
            return 150 + 30 * (position % 4);
        }

        @Override public View getView(int position) {
            View view = new View(getContext());
            view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height(position)));
            view.setTag(position);
            return view;
        }
        @Override public Object getMark(int position) { return marks[position]; }
        /**
         * Returning 0 when heights are switched off forces the wall to estimate them.
         */
        @Override public int getChildHeight(int position) { return knownHeights ? height(position) : 0; }
        @Override public int getContentChildCount() { return marks.length; }
        @Override public int getNewChildNum() { return 20; }
        @Override protected void onResumeView(int position, View view) { resumed.add(position); kept.put(position, true); }
        @Override protected void onRecycleView(int position, View view) { kept.put(position, false); }
        /**
         * Asks for the next batch of 20 each time the bottom is reached.
         */
        @Override public void onScrollToBottom() { notifyDataSetChanged(); }
    }

    private static Wall show(int items, boolean knownHeights, int calls) {
        // setup() creates, starts and resumes the activity, so the wall is attached and can be
        // laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Wall wall = new Wall(activity, items);
        wall.knownHeights = knownHeights;
        activity.setContentView(wall);
        for (int i = 0; i < calls; i++) {
            wall.notifyDataSetChanged();
            // Idling between calls lets each batch be laid out and its columns measured before the
            // next batch is placed.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return wall;
    }

    private static int[] columnsOf(Wall wall, int from, int to) {
        int[] columns = new int[to - from];
        for (int i = from; i < to; i++) {
            View view = wall.findViewWithTag(i);
            // The item's parent is its column, and the column's parent holds the columns in order,
            // so the index is the column number.
            columns[i - from] = ((ViewGroup) view.getParent().getParent()).indexOfChild((View) view.getParent());
        }
        return columns;
    }

    /** Every item whose view shows in the viewport has been resumed and not recycled since. */
    private static void assertOnScreenKept(Wall wall) {
        int top = wall.getScrollY(), bottom = top + wall.getHeight();
        for (int i = 0; i < wall.getContentChildCount(); i++) {
            View view = wall.findViewWithTag(i);
            // A view counts as on screen if any part overlaps the viewport; views not attached are
            // skipped.
            if (view != null && view.getTop() < bottom && view.getBottom() > top) {
                assertEquals("item " + i, true, wall.kept.get(i));
            }
        }
    }

    private static int[] keptRange(Wall wall) {
        int first = -1, last = -1;
        for (int i = 0; i < wall.getContentChildCount(); i++) {
            // The live items must form one run with no gaps; {-1, -1} means none are live.
            if (Boolean.TRUE.equals(wall.kept.get(i))) {
                if (first < 0) first = i;
                assertTrue("kept window has a gap at " + i, last < 0 || last == i - 1);
                last = i;
            }
        }
        return new int[] {first, last};
    }

    @Test
    public void laysItemsIntoTheShortestColumnAndResumesTheFirstScreen() {
        Wall wall = show(60, true, 1);
        // Heights 150,180,210 fill columns 0-2; then 3 goes to column 0 (150→390), 4 to column 1
        // (180→330), 5 to column 2 (210→390), 6 to column 1 (→540), 7 to the first of the tied
        // columns at 390 (column 0), and 8 to column 2.
        assertArrayEquals(new int[] {0, 1, 2, 0, 1, 2, 1, 0, 2}, columnsOf(wall, 0, 9));
        // One call adds only 20 items, positions 0 to 19.
        assertNull(wall.findViewWithTag(20));
        // The wall's only child holds the content, and its first child is the row of columns,
        // because this wall has no header.
        ViewGroup columns = (ViewGroup) ((ViewGroup) wall.getChildAt(0)).getChildAt(0);
        for (int c = 0; c < 3; c++) assertEquals(100, columns.getChildAt(c).getWidth());
        // The test expects positions 0 to 11 to be resumed, in order, for the first screen.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), wall.resumed);

        TestSupport.drag(wall, 500, false);
        assertTrue(wall.getScrollY() > 400);
        assertOnScreenKept(wall);
    }

    @Test
    public void estimatesHeightsFromTheMeasuredColumnsWhenUnknown() {
        Wall wall = show(60, false, 1);
        // Before any column has been measured, the first items are expected to go to each column
        // in turn.
        assertArrayEquals(new int[] {0, 1, 2, 0, 1, 2}, columnsOf(wall, 0, 6));
        wall.notifyDataSetChanged();
        // measured columns of 1380, 1350 and 1170 over 20 items give 195 an item
        assertArrayEquals(new int[] {2, 1, 2, 0, 1}, columnsOf(wall, 20, 25));
    }

    @Test
    public void recyclesAndResumesWhileScrollingWithinTheCacheNumbers() {
        // Three calls load all 60 items into each of two identical walls; with no cache, none
        // keeps only what is on screen, which sets the baseline for some.
        Wall none = show(60, true, 3), some = show(60, true, 3);
        none.setPositionCacheNum(0);
        none.setOppositeCacheNum(0);
        some.setPositionCacheNum(6);
        some.setOppositeCacheNum(3);
        // a slow drag toward the bottom, then a fling back up
        for (int dy : new int[] {1500, -600}) {
            for (Wall wall : new Wall[] {none, some}) {
                // The downward drag ends slowly; the upward one is released fast, as a fling.
                TestSupport.drag(wall, dy, dy < 0);
                assertOnScreenKept(wall);
            }
            int[] shown = keptRange(none);
            // The position cache extends the window in the direction of travel and the opposite
            // cache extends it the other way, so the two counts swap when the direction turns.
            int ahead = dy > 0 ? 6 : 3, behind = dy > 0 ? 3 : 6;
            assertArrayEquals(new int[] {shown[0] - behind, shown[1] + ahead}, keptRange(some));
            // The item just before the window was resumed earlier, so it is expected to have been
            // recycled rather than never seen.
            assertEquals(false, some.kept.get(shown[0] - behind - 1));
            // After the downward drag, the item just past the window was never resumed (null);
            // after scrolling back up it was resumed and then recycled (false).
            assertEquals(dy > 0 ? null : false, some.kept.get(shown[1] + ahead + 1));
        }
    }

    @Test
    public void laysOutFewerItemsThanTheFirstScreenAndEmptyColumns() {
        // 2 items in 3 columns: the first call resumes both, the second measures an empty column
        Wall wall = show(2, false, 2);
        assertEquals(Arrays.asList(0, 1), wall.resumed);
        assertArrayEquals(new int[] {0, 1}, columnsOf(wall, 0, 2));
        // An empty list must remove every item view.
        wall.marks = new Object[0];
        wall.notifyDataSetChanged();
        assertNull(wall.findViewWithTag(0));
    }

    @Test
    public void rebuildsChangedItemsInPlaceAndDropsItemsPastTheEnd() {
        // The second call adds only the 10 items that remain, for 30 in all.
        Wall wall = show(30, true, 2);
        View old5 = wall.findViewWithTag(5), old25 = wall.findViewWithTag(25), kept9 = wall.findViewWithTag(9);
        ViewGroup column5 = (ViewGroup) old5.getParent(), column25 = (ViewGroup) old25.getParent();
        int index5 = column5.indexOfChild(old5), index25 = column25.indexOfChild(old25);
        // New mark objects flag items 5 and 25 as changed.
        wall.marks[5] = new Object();
        wall.marks[25] = new Object();
        wall.resumed.clear();
        wall.notifyDataSetChanged();
        // Item 5 is on screen, so its new view is resumed; item 25 is off screen, so its view is
        // replaced without a resume.
        assertTrue(wall.resumed.contains(5));
        assertFalse(wall.resumed.contains(25));
        // A changed item gets a new view at the same index in the same column.
        assertTrue(column5.getChildAt(index5) != old5 && column5.getChildAt(index5).getTag().equals(5));
        assertTrue(column25.getChildAt(index25) != old25 && column25.getChildAt(index25).getTag().equals(25));
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.drag(wall, 300, false);
        assertOnScreenKept(wall);

        // at the bottom, then fewer items than the first one shown, with a changed mark
        TestSupport.drag(wall, 3000, false);
        // The list is cut to 10 items while the view sits at the bottom, below every item that
        // remains.
        wall.marks = Arrays.copyOf(wall.marks, 10);
        wall.marks[0] = new Object();
        wall.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 9 keeps its mark, so its view must be kept rather than rebuilt.
        assertSame(kept9, wall.findViewWithTag(9));
        assertNull(wall.findViewWithTag(10));
        assertNull(wall.findViewWithTag(29));
        assertOnScreenKept(wall);
        TestSupport.drag(wall, -300, false);
        assertOnScreenKept(wall);
    }
}
