/*
 * Lays items out as a scrolling multi-column waterfall. A ScrollView holds a vertical LinearLayout
 * whose horizontal row carries one vertical LinearLayout per column, and each new item goes to the
 * column with the smallest tracked height. Subclasses supply data through the abstract methods,
 * and notifyDataSetChanged pulls new, changed and removed items from them, recording each
 * placement in a ViewItem keyed by position. When a touch ends, the settled scroll position
 * decides which positions are shown. A cached window around them is kept resumed, and positions
 * outside it go to onRecycleView.
 */
package com.valratro.xwaterfall;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.Map;

public abstract class XWaterFall extends ScrollView {

	private String TAG = "WaterFall";
	private int columnCount = 0;
	private int oneShow;
	/**
	 * Positions kept resumed beyond the shown range in the scroll direction; init sets 6 rows,
	 * e.g. 18 for 3 columns.
	 */
	private int positionCacheNum;
	/**
	 * Positions kept behind the shown range; init sets 3 rows, e.g. 9 for 3 columns.
	 */
	private int oppositeCacheNum;

	/**
	 * Keys run from 0 to viewCount - 1, since items are added in position order and deleted only
	 * from the end.
	 */
	private Map<Integer, ViewItem> viewItems = new HashMap<Integer, ViewItem>();

	private int curTopView = 0;

	private int viewCount;
	private RecyclePosition recycle = new RecyclePosition();

	private boolean isInit;
	/**
	 * Set by isScrollToBottom and read by notifyDataSetChanged to extend the kept window over
	 * newly loaded items.
	 */
	private boolean isScrollBottom;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * True when the vertical velocity at ACTION_UP was negative, meaning scrollY grows toward
	 * larger positions.
	 */
	private boolean isToBigger;

	/**
	 * setup must run before init, because init adds the columns to the row that setup creates. A
	 * waterFallWidth of 0 or less means the display width, which needs the context to be an
	 * Activity.
	 */
	public XWaterFall(Context context, int columnCount, int waterFallWidth) {
		super(context);
		setup(context);
		init(columnCount, waterFallWidth);
	}

	private void setup(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		// This runs inside the constructor, before a subclass's own field initializers, so
		// getNewChildNum must not depend on them.
		oneShow = getNewChildNum();
		svChild = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		svChild.setOrientation(LinearLayout.VERTICAL);
		llContent = new LinearLayout(context);
		llContent.setOrientation(LinearLayout.HORIZONTAL);
		svChild.addView(llContent, params);
		addView(svChild, params);
	}

	/**
	 * Each column gets width / columnCount, e.g. 1080 / 3 = 360 pixels.
	 */
	int width;

	public void notifyDataSetChanged() {

		boolean isChange = false;

		// childCount is the new data size, while viewCount is how many items are placed.
		int childCount = getContentChildCount();
		int curCount = viewCount;
		// Marks are compared by reference, so a new mark object for a position replaces its view
		// in place.
		for (int i = 0; i < viewCount && i < childCount; i++) {
			ViewItem item = viewItems.get(i);
			if (item.mark != getMark(i)) {
				refreshView(item);
				isChange = true;
			}
		}

		if (viewCount > childCount) {
			// 删除的View
			for (int i = childCount; i < curCount; i++) {
				// The loop runs to curCount because deleteView lowers viewCount on each pass.
				deleteView(viewItems.get(i));
			}
			// The kept window and the shown range end at the new last item, so no later pass touches a
			// deleted one.
			recycle.notRecycleEnd = Math.min(recycle.notRecycleEnd, viewCount - 1);
			recycle.downRecycleStart = recycle.notRecycleEnd + 1;
			recycle.notRecycleStart = Math.min(recycle.notRecycleStart, viewCount);
			recycle.upRecycleEnd = recycle.notRecycleStart - 1;
			showStart = Math.min(showStart, viewCount - 1);
		}

		if (isChange) {
			refreshViewTop();
			// Items that the recomputed window newly keeps are resumed, and items it drops are recycled.
			RecyclePosition newRecycle = new RecyclePosition();
			initRecyclePosition(newRecycle, showStart, showEnd, true);
			processRecycle(recycle, newRecycle);
			recycle = newRecycle;
		}

		// 计算平均高度，如果已获取了高度，就不需要了
		if (getChildHeight(0) > 0) {
			// A positive height for position 0 switches placement from the average estimate to the
			// heights the subclass reports.
			isGetHeightWork = true;
		} else {
			refreshHeight();
		}

		// 加载新View

		int upPosition = viewCount + oneShow;
		// At most oneShow new items per call. For example, viewCount 20, oneShow 10 and 25 items
		// place positions 20 to 24.
		for (int i = viewCount; i < upPosition && i < childCount; i++) {
			View child = getView(i);
			addColumnView(child, i, getChildHeight(i));
		}

		if (isInit) {
			// The first screen resumes min(4 rows, oneShow) items, or as many as there are. For
			// example, 3 columns and oneShow 20 give 12.
			int initShowNum = (4 * getColumnCount() < oneShow ? (4 * getColumnCount()) : oneShow);
			initShowNum = (initShowNum < viewCount ? initShowNum : viewCount);
			for (int i = 0; i < initShowNum; i++) {
				onResumeView(i, viewItems.get(i).view);
			}
			initRecyclePosition(recycle, 0, initShowNum - 1, true);
			// Only the first screen has been resumed, so the kept window ends with it. The next
			// scroll resumes the items ahead of it.
			recycle.notRecycleEnd = initShowNum - 1;
			recycle.downRecycleStart = initShowNum;
			isInit = false;
		} else if (isScrollBottom) {
			// The window is extended positionCacheNum past its end, capped at the last item. For
			// example, end 30, cache 18 and 60 items give 48.
			int addPosition = (positionCacheNum + (recycle.notRecycleEnd) < viewItems.size() ? positionCacheNum + recycle.notRecycleEnd : viewItems.size() - 1);
			Log.v(TAG, "isScrollBottom : " + addPosition);
			RecyclePosition newRecycle = new RecyclePosition();
			initRecyclePosition(newRecycle, showStart, showEnd, true);
			processRecycle(recycle, newRecycle);
			recycle = newRecycle;

			for (int i = recycle.notRecycleEnd + 1; i <= addPosition; i++) {
				onResumeView(i, viewItems.get(i).view);
			}
			recycle.notRecycleEnd = addPosition;
		}
	}

	/**
	 * The new view takes the old one's slot in the same column, so columnPosition stays valid. It
	 * is resumed only inside the kept window. top is reset to 0 so initViewTop reads it again.
	 */
	private void refreshView(ViewItem item) {
		Log.v(TAG, "refreshView position: " + item.position);
		View view = getView(item.position);
		if (item.position >= recycle.notRecycleStart && item.position <= recycle.notRecycleEnd) {
			onResumeView(item.position, view);
		}
		columnArr[item.column].removeViewAt(item.columnPosition);
		columnArr[item.column].addView(view, item.columnPosition);

		item.view = view;
		item.mark = getMark(item.position);
		item.top = 0;
	}

	private boolean isGetHeightWork;

	private int avgHeight;

	private void refreshHeight() {
		long sum = 0;

		// Before the first load, no column has content, so the estimate is 1.
		if (!isInit) {

			for (int i = 0; i < columnCount; i++) {
				// An empty column measures 0.
				View child = columnArr[i].getChildAt(columnArr[i].getChildCount() - 1);
				heightArr[i] = (child == null ? 0 : child.getTop() + child.getHeight());
				Log.v(TAG, "列" + i + "高度:" + heightArr[i]);
				sum += heightArr[i];
			}

			// The estimate is total column height over item count. For example, columns of 800 and
			// 600 with 14 items give 100. With no items it falls to the worst case below.
			avgHeight = (int) (viewCount > 0 ? sum / viewCount : 0);

			// 最坏情况
			if (avgHeight <= 0)
				avgHeight = 1;
		} else {
			avgHeight = 1;
		}

		Log.v(TAG, "平均高度" + avgHeight);

	}

	/**
	 * Ties go to the lowest column index. For example, heights 300, 250 and 250 choose column 1.
	 * The added height is stored in item.height so that deleteView can subtract the same amount.
	 */
	private void addColumnView(View view, int position, int height) {

		int minHeightColumn = 0;
		for (int i = 1; i < columnCount; i++) {
			if (heightArr[i] < heightArr[minHeightColumn]) {
				minHeightColumn = i;
			}
		}

		columnArr[minHeightColumn].addView(view);
		viewCount++;

		if (isGetHeightWork) {
			heightArr[minHeightColumn] += height;
		} else {
			heightArr[minHeightColumn] += avgHeight;
		}

		columnChildCount[minHeightColumn]++;
		ViewItem item = new ViewItem();
		item.view = view;
		item.height = (isGetHeightWork ? height : avgHeight);
		item.position = position;
		// The view was appended, so its index in the column is the new child count minus one.
		item.columnPosition = columnChildCount[minHeightColumn] - 1;
		item.mark = getMark(position);
		item.column = minHeightColumn;

		viewItems.put(position, item);
	}

	private void deleteView(ViewItem item) {
		columnArr[item.column].removeView(item.view);
		viewCount--;

		columnChildCount[item.column]--;
		// The height added for the item is taken off, as its position may lie past the data.
		heightArr[item.column] -= item.height;

		viewItems.remove(item.position);
	}

	private LinearLayout[] columnArr;
	private int[] columnChildCount;
	private long[] heightArr;

	private Map<Integer, Integer>[] maTop;

	private void init(int columnCount, int waterFallWidth) {
		isInit = true;
		if (waterFallWidth <= 0) {
			WindowManager wm = ((Activity) context).getWindowManager();
			width = wm.getDefaultDisplay().getWidth();
		} else {
			width = waterFallWidth;
		}
		if (columnCount > 0) {
			columnArr = new LinearLayout[columnCount];

			columnChildCount = new int[columnCount];
			heightArr = new long[columnCount];
			maTop = new HashMap[columnCount];

			this.columnCount = columnCount;
			// The setters below can replace these defaults later.
			positionCacheNum = columnCount * 6;
			oppositeCacheNum = columnCount * 3;

			for (int i = 0; i < columnCount; i++) {
				LinearLayout llColumn = new LinearLayout(context);
				int columnWidth = width / columnCount;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(columnWidth, LayoutParams.WRAP_CONTENT);
				llColumn.setOrientation(LinearLayout.VERTICAL);
				llContent.addView(llColumn, params);
				columnArr[i] = llColumn;
				heightArr[i] = 0;
				maTop[i] = new HashMap<Integer, Integer>();
			}
		}
	}

	public int getColumnCount() {
		return columnCount;
	}

	/**
	 * Header and footer sit inside svChild with the columns, so they scroll with them and count in
	 * the measured height used by isScrollToBottom.
	 */
	public final void addHeadView(View view) {
		svChild.addView(view, 0);
	}

	public final void addFootView(View view) {
		svChild.addView(view);
	}

	/**
	 * top 0 is treated as not yet read, so only new or refreshed items query their view. top is
	 * relative to the item's column.
	 */
	private void initViewTop() {
		for (int i = 0; i < viewCount; i++) {
			if (viewItems.get(i).top == 0) {
				ViewItem item = viewItems.get(i);
				item.top = item.view.getTop();
			}
		}
	}

	/**
	 * Every top is re-read, because a replaced view can shift the items below it in its column.
	 */
	private void refreshViewTop() {
		for (int i = 0; i < viewCount; i++) {
			ViewItem item = viewItems.get(i);
			item.top = item.view.getTop();
		}
	}

	private void recycleAndResumeView(int top, boolean isToBigger) {

		Log.v(TAG, "recycleAndResumeView" + "top:" + top + "变大 :" + isToBigger);

		RecyclePosition newRecycle = new RecyclePosition();

		initViewTop();

		// The search starts from the previous showStart. Scrolling forward, it walks on to the
		// first item below the scroll top and steps back one row. Scrolling back, it walks back to
		// the first item at or above the top and steps back one row less one. For example, 3
		// columns with the first item below at position 10 give showStart 7.
		int i = showStart;
		while (i >= 0 && i < viewCount) {
			ViewItem item = viewItems.get(i);
			if (isToBigger) {
				if (item.top > top) {
					showStart = i - getColumnCount();
					break;
				}
				i++;
			} else {
				if (item.top <= top) {
					showStart = i - getColumnCount() + 1;
					break;
				}
				i--;
			}
		}

		if (showStart < 0) {
			showStart = 0;
		}

		int endTop = getHeight() + top;

		// showEnd is the item before the first one whose top passes the bottom of the viewport, or
		// the last item if none does.
		showEnd = viewCount - 1;
		for (int j = showStart; j < viewCount; j++) {
			ViewItem item = viewItems.get(j);
			if (item.top > endTop) {
				showEnd = j - 1;
				break;
			}
		}

		// 先计算
		initRecyclePosition(newRecycle, showStart, showEnd, isToBigger);
		// 再回收
		processRecycle(recycle, newRecycle);

		recycle = newRecycle;
		Log.v(TAG, "回收结束:top:" + getScrollY() + "变大 :" + isToBigger);
	}

	/**
	 * Positions newly inside r's kept window are resumed, and those newly outside it are recycled.
	 * For example, going from 10..40 to 15..45 resumes 41..45 and recycles 10..14.
	 */
	private void processRecycle(RecyclePosition old, RecyclePosition r) {
		for (int i = r.notRecycleStart; i < old.notRecycleStart; i++) {
			onResumeView(i, viewItems.get(i).view);
		}

		for (int i = old.notRecycleEnd + 1; i <= r.notRecycleEnd; i++) {
			onResumeView(i, viewItems.get(i).view);
		}

		// up
		for (int i = old.upRecycleEnd + 1; i <= r.upRecycleEnd; i++) {
			onRecycleView(i, viewItems.get(i).view);
		}

		for (int i = r.downRecycleStart; i < old.downRecycleStart; i++) {
			onRecycleView(i, viewItems.get(i).view);
		}

		//down
		for (int i = r.downRecycleEnd + 1; i < r.downRecycleEnd && i < viewCount; i++) {
			onRecycleView(i, viewItems.get(i).view);
		}
	}

	int showStart;
	int showEnd;

	/**
	 * The window extends positionCacheNum toward the direction of travel and oppositeCacheNum
	 * behind, clamped to 0..viewCount - 1. For example, with 3 columns and shown positions 30..41
	 * moving forward, 21..59 are kept if there are at least 60 items.
	 */
	private void initRecyclePosition(RecyclePosition r, int showStart, int showEnd, boolean isToBigger) {
		Log.v(TAG, "显示: " + showStart + " ~ " + showEnd);

		if (isToBigger) {
			r.notRecycleStart = (showStart - oppositeCacheNum > 0 ? showStart - oppositeCacheNum : 0);
			r.notRecycleEnd = (showEnd + positionCacheNum < viewCount ? showEnd + positionCacheNum : (viewCount - 1));

		} else {
			r.notRecycleStart = (showStart - positionCacheNum > 0 ? showStart - positionCacheNum : 0);
			r.notRecycleEnd = (showEnd + oppositeCacheNum < viewCount ? showEnd + oppositeCacheNum : (viewCount - 1));

		}

		r.upRecycleEnd = r.notRecycleStart - 1;
		r.downRecycleStart = r.notRecycleEnd + 1;
		r.downRecycleEnd = viewCount - 1;

		Log.v(TAG, "不回收:" + r.notRecycleStart + " ~ " + r.notRecycleEnd);
		Log.v(TAG, "回收小于:" + r.upRecycleEnd + " 大于 " + r.downRecycleStart + "的View");
	}

	/**
	 * Polls every 100 ms: an unchanged scrollY means scrolling has stopped, so the window is
	 * recomputed. Otherwise it records the new value and posts again. The no-argument Handler is
	 * bound to the looper of the thread that builds the view.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int top = getScrollY();
			if (lastScrollY == top) {

				recycleAndResumeView(top, isToBigger);

				if (isScrollToBottom()) {
					onScrollToBottom();
				}

			} else {
				lastScrollY = getScrollY();
				handler.sendEmptyMessageDelayed(0, 100);
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.v(TAG, "ACTION_DOWN ");
			break;
		case MotionEvent.ACTION_UP:
			// a tap without ACTION_MOVE has no live tracker yet
			if (!isFirstTouch || vTracker == null) {
				vTracker = VelocityTracker.obtain();
			}
			vTracker.addMovement(ev);
			// 1000 provides pixels per second
			vTracker.computeCurrentVelocity(1000);
			float speed = vTracker.getYVelocity();
			Log.v(TAG, "ACTION_UP速度 " + speed);

			if (speed < 0) {
				isToBigger = true;
			} else {
				isToBigger = false;
			}

			lastScrollY = getScrollY();
			// Releases faster than 100 pixels per second are treated as flings, and the
			// recalculation waits for scrolling to stop. Slower releases recompute at once.
			if (Math.abs(speed) > 100) {
				handler.sendEmptyMessageDelayed(0, 100);
			} else {
				recycleAndResumeView(lastScrollY, isToBigger);
				if (isScrollToBottom()) {
					onScrollToBottom();
				}

			}
			// The tracker goes back to the pool, and clearing isFirstTouch makes the next
			// ACTION_MOVE obtain a fresh one.
			vTracker.recycle();
			isFirstTouch = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// run through velocity tracker
			if (!isFirstTouch || vTracker == null) {
				isFirstTouch = true;
				vTracker = VelocityTracker.obtain();
			}

			vTracker.addMovement(ev);
			break;
		}
		// The ScrollView still performs the actual scrolling.
		return super.onTouchEvent(ev);
	}

	/**
	 * A true result is reported once. The next call returns false even if the view is still at the
	 * bottom.
	 */
	public boolean isScrollToBottom() {
		if (!isScrollBottom && svChild.getMeasuredHeight() <= getScrollY() + getHeight())
			isScrollBottom = true;
		else
			isScrollBottom = false;
		return isScrollBottom;
	}

	private boolean isFirstTouch;
	VelocityTracker vTracker; // 滑动速度变量
	int lastScrollY;

	/**
	 * Does nothing here. It is called after a settled scroll when isScrollToBottom turns true.
	 */
	public void onScrollToBottom() {
	}

	private View headView;
	private View footView;
	private LinearLayout llContent;
	private LinearLayout llRoot;
	private LinearLayout svChild;

	@Override
	protected void onFinishInflate() {
		Log.v(TAG, "height " + getHeight() + "width" + getWidth());
		super.onFinishInflate();
	}

	class ViewItem {
		int position;
		View view;
		/**
		 * Compared by reference with getMark to detect replaced data.
		 */
		Object mark;
		int top;
		// the height added to its column
		int height;
		int column;
		// 在所在列中的位置
		int columnPosition;
	}

	/**
	 * Positions notRecycleStart..notRecycleEnd stay resumed. Those up to upRecycleEnd, and from
	 * downRecycleStart to downRecycleEnd, are recycled.
	 */
	class RecyclePosition {
		int upRecycleEnd;
		int downRecycleStart;
		int downRecycleEnd;
		int notRecycleStart;
		int notRecycleEnd;
	}

	/**
	 * 根据历史中的数据标记
	 * 
	 * @param position
	 * @return
	 */
	public abstract Object getMark(int position);

	/**
	 * A positive value for position 0 makes placement use these heights. Otherwise the average
	 * estimate is used.
	 */
	public abstract int getChildHeight(int position);

	/**
	 * 显示数据项大小
	 * 
	 * @return
	 */
	public abstract int getContentChildCount();

	/**
	 * 一屏显示数据项大小
	 * 
	 * @return
	 */
	public abstract int getNewChildNum();

	/**
	 * Called for each newly loaded position and again when its mark changes. The returned view is
	 * added to a column, so it must not already have a parent.
	 */
	public abstract View getView(int position);

	/**
	 * Called when a position leaves the kept window. onResumeView is called when one enters it.
	 */
	protected abstract void onRecycleView(int position, View view);

	protected abstract void onResumeView(int position, View view);

	/**
	 * Takes effect at the next window computation. Windows already applied are not changed.
	 */
	public void setPositionCacheNum(int num) {
		this.positionCacheNum = num;
	}

	public void setOppositeCacheNum(int num) {
		this.oppositeCacheNum = num;
	}
}
