/*
 * Shows a photo wall of URLs passed in the starting intent, with a text header and footer that
 * scroll with the columns. The shared picture width is set to one column's share of the display
 * before the first batch is requested. Each item is an empty ImageView until it is resumed, when
 * ImageLoader fills it from its URL. On recycle the view is cleared and the loader's copy of the
 * bitmap is dropped. Reaching the bottom requests up to 15 more items.
 */
package com.valratro.xwaterfall.example;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valratro.xwaterfall.XWaterFall;
import com.valratro.xwaterfall.loader.ImageLoader;
import com.valratro.xwaterfall.util.ShareValue;

/**
 * The example app: a photo wall of the pictures whose URLs come in the intent's extra "urls".
 */
public class PhotoWallActivity extends Activity {

    static final int COLUMNS = 3;

    PhotoWall wall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] urls = getIntent().getStringArrayExtra("urls");
        // Set before the first batch loads; on a display 480 pixels wide, each picture targets 160
        // pixels.
        ShareValue.imgWidth = getWindowManager().getDefaultDisplay().getWidth() / COLUMNS;
        wall = new PhotoWall(this, urls);

        TextView title = new TextView(this);
        title.setText("Photo wall");
        // Header and footer are added before the wall is shown; the test expects them above and
        // below the columns.
        wall.addHeadView(title);
        TextView footer = new TextView(this);
        footer.setText(urls.length + " pictures");
        wall.addFootView(footer);

        setContentView(wall);
        // The first batch is requested only after the wall is the content view.
        wall.notifyDataSetChanged();
    }

    static class PhotoWall extends XWaterFall {

        private final String[] urls;

        PhotoWall(Context context, String[] urls) {
            super(context, COLUMNS, 0);
            this.urls = urls;
        }

        @Override
        public View getView(int position) {
            ImageView view = new ImageView(getContext());
            // With adjustViewBounds and WRAP_CONTENT, the height follows the picture's aspect once
            // it is loaded.
            view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            view.setAdjustViewBounds(true);
            view.setTag(position);
            return view;
        }

        @Override
        public Object getMark(int position) {
            return urls[position];
        }

        @Override
        public int getChildHeight(int position) {
            // Heights are not known before the pictures load, so every item reports 0.
            return 0;
        }

        @Override
        public int getContentChildCount() {
            return urls.length;
        }

        @Override
        public int getNewChildNum() {
            return 15;
        }

        @Override
        protected void onResumeView(int position, View view) {
            ImageLoader.loadImg(urls[position], (ImageView) view);
        }

        @Override
        protected void onRecycleView(int position, View view) {
            ((ImageView) view).setImageDrawable(null);
            ImageLoader.deleteBitmap(urls[position]);
        }

        @Override
        public void onScrollToBottom() {
            notifyDataSetChanged();
        }
    }
}
