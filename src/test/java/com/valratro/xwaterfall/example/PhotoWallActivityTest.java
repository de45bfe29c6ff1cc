/*
 * Runs the example activity end to end against a local server of 36 pictures. It launches the
 * activity with the URLs in its intent and waits for the loader's pool. It then checks that the
 * header, columns and footer are stacked in order and that the columns are equal in width. It also
 * checks that the first batch holds 15 items, whose first 12 show pictures sampled near the column
 * width. Last, it drags to the bottom until a second batch of 15 arrives with its pictures shown.
 */
package com.valratro.xwaterfall.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valratro.xwaterfall.TestSupport;
import com.valratro.xwaterfall.TestSupport.PictureServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the example as its host would, with pictures served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class PhotoWallActivityTest {

    @Test
    public void showsTheServedPicturesAndLoadsMoreAtTheBottom() throws Exception {
        try (PictureServer server = new PictureServer(36)) {
            Intent intent = new Intent().putExtra("urls", server.urls());
            PhotoWallActivity activity = Robolectric.buildActivity(PhotoWallActivity.class, intent).setup().get();
            // setup() runs the activity through create, start and resume, which starts the first
            // loads on the pool.
            TestSupport.waitForLoader();

            // the title, the columns and the footer scroll together, in that order
            ViewGroup content = (ViewGroup) activity.wall.getChildAt(0);
            TextView title = (TextView) content.getChildAt(0), footer = (TextView) content.getChildAt(2);
            ViewGroup columns = (ViewGroup) content.getChildAt(1);
            assertEquals("Photo wall", title.getText().toString());
            assertEquals("36 pictures", footer.getText().toString());
            assertTrue(title.getBottom() <= columns.getTop() && columns.getBottom() <= footer.getTop());
            // The same width the activity gives ShareValue.imgWidth.
            int columnWidth = activity.getWindowManager().getDefaultDisplay().getWidth() / 3;
            for (int c = 0; c < 3; c++) assertEquals(columnWidth, columns.getChildAt(c).getWidth());
            // 15 is the batch size the example asks for.
            assertEquals(15, countItems(columns));
            for (int position = 0; position < 12; position++) {
                Bitmap bitmap = ((BitmapDrawable) item(columns, position).getDrawable()).getBitmap();
                // Sampling keeps a picture at least the target width and below twice it: a
                // 400-wide picture with a 160 target samples by 2, giving 200.
                assertTrue(bitmap.getWidth() >= columnWidth && bitmap.getWidth() < 2 * columnWidth);
            }

            // Drags down up to 10 times, stopping as soon as the bottom callback has added items.
            for (int i = 0; i < 10 && countItems(columns) == 15; i++) {
                TestSupport.drag(activity.wall, 2000, false);
            }
            TestSupport.waitForLoader();
            // Two batches of 15.
            assertEquals(30, countItems(columns));
            // Prints each column's positions, with a star on the items that show a picture.
            print(columns);
            // The second batch is expected to show its pictures after the drag to the bottom.
            for (int position = 15; position < 30; position++) assertNotNull(item(columns, position).getDrawable());
        }
    }

    private static int countItems(ViewGroup columns) {
        int count = 0;
        // Items sit in the columns, so the counts of the columns' children are summed.
        for (int c = 0; c < columns.getChildCount(); c++) count += ((ViewGroup) columns.getChildAt(c)).getChildCount();
        return count;
    }

    private static ImageView item(ViewGroup columns, int position) {
        // findViewWithTag searches every column, matching the Integer tag by equals.
        ImageView view = columns.findViewWithTag(position);
        assertNotNull("item " + position, view);
        return view;
    }

    private static void print(ViewGroup columns) {
        for (int c = 0; c < columns.getChildCount(); c++) {
            ViewGroup column = (ViewGroup) columns.getChildAt(c);
            StringBuilder line = new StringBuilder("column " + c + ":");
            for (int i = 0; i < column.getChildCount(); i++) {
                ImageView view = (ImageView) column.getChildAt(i);
                line.append(' ').append(view.getTag()).append(view.getDrawable() == null ? "" : "*");
            }
            System.out.println(line + "  (* shows a picture)");
        }
    }
}
