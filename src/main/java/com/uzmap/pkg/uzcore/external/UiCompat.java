/*
 * Holds a shared translucent status bar colour and a helper that sets a view's background
 * drawable.
 */
package com.uzmap.pkg.uzcore.external;

import android.graphics.drawable.Drawable;
import android.view.View;

public final class UiCompat {

	/**
	 * 半透明状态栏颜色（黑色，透明度 20%）
	 */
	public static final int translucentBarColor = 0x33000000;

	public static void setBackground(View view, Drawable background) {
		view.setBackground(background);
	}
}
