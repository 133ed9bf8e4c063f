/*
 * Process-wide holder of the application context and a transparent-background flag, filled by init
 * and read through getInstance, which returns null until init has run.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

/**
 * 应用运行时：由宿主应用启动时初始化一次
 */
public final class AppRuntime {

	private static AppRuntime instance;
	private final Context context;
	private final boolean transparentBackground;

	private AppRuntime(Context context, boolean transparentBackground) {
		this.context = context;
		this.transparentBackground = transparentBackground;
	}

	public static void init(Context context, boolean transparentBackground) {
		// Stores the application context, not the passed one, so an Activity given here is not
		// kept for the life of the process; each call replaces the previous instance.
		instance = new AppRuntime(context.getApplicationContext(), transparentBackground);
	}

	public static AppRuntime getInstance() {
		return instance;
	}

	public Context getContext() {
		return context;
	}

	public boolean isTransparentBackground() {
		return transparentBackground;
	}
}
