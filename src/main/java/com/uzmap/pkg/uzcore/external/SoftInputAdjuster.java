/*
 * Resizes an activity's content view on every global layout so its bottom follows the bottom of
 * the window's visible area. install adds one listener per activity and records it in a static
 * map. uninstall takes the entry out, detaches the listener and restores the height recorded at
 * install time.
 */
package com.uzmap.pkg.uzcore.external;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 全屏或透明状态栏时系统不再为软键盘调整内容高度，
 * 安装后在每次布局时把内容视图的底部对齐窗口可见区域的底部
 */
public final class SoftInputAdjuster implements ViewTreeObserver.OnGlobalLayoutListener {

	// 值只弱引用调节器：调节器持有内容视图，视图又持有 Activity，强引用会让键永不回收
	private static final Map<Activity, WeakReference<SoftInputAdjuster>> installed = new WeakHashMap<Activity, WeakReference<SoftInputAdjuster>>();

	private final View content;
	private final int originalHeight;

	private SoftInputAdjuster(View content) {
		this.content = content;
		// Recorded before any adjustment so uninstall can put it back.
		this.originalHeight = content.getLayoutParams().height;
	}

	public static void install(Activity activity) {
		// A repeated install for the same activity adds no second listener.
		if (installed.containsKey(activity)) {
			return;
		}
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = parent.getChildAt(0);
		if (content == null) {
			return;
		}
		SoftInputAdjuster adjuster = new SoftInputAdjuster(content);
		content.getViewTreeObserver().addOnGlobalLayoutListener(adjuster);
		installed.put(activity, new WeakReference<SoftInputAdjuster>(adjuster));
	}

	public static void uninstall(Activity activity) {
		WeakReference<SoftInputAdjuster> ref = installed.remove(activity);
		// The adjuster may already have been collected, and then there is nothing to detach or
		// restore.
		SoftInputAdjuster adjuster = ref != null ? ref.get() : null;
		if (adjuster == null) {
			return;
		}
		View content = adjuster.content;
		content.getViewTreeObserver().removeOnGlobalLayoutListener(adjuster);
		content.getLayoutParams().height = adjuster.originalHeight;
		content.requestLayout();
	}

	@Override
	public void onGlobalLayout() {
		Rect frame = new Rect();
		content.getWindowVisibleDisplayFrame(frame);
		int[] location = new int[2];
		content.getLocationOnScreen(location);
		// Distance from the view's top on screen to the bottom of the visible frame; a frame
		// bottom of 1200 with the top at 80 gives 1120.
		int height = frame.bottom - location[1];
		ViewGroup.LayoutParams params = content.getLayoutParams();
		// Layout is requested only when the height changed, since requestLayout leads to another
		// global layout and would otherwise call back here endlessly.
		if (params.height != height) {
			params.height = height;
			content.requestLayout();
		}
	}
}
