/*
 * Static helpers that adjust an Activity's window: status bar color and icon contrast, translucent
 * layout under the status bar, fullscreen, keep-screen-on and the secure flag. Manufacturer and
 * SDK level are read once at class load. They choose between platform flags and reflection-based
 * vendor calls for icon contrast. translucentApplied is shared state: once setTranslucentStatus
 * has run, setFullScreen stops installing or removing the soft input adjuster.
 */
package com.uzmap.pkg.device;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.uzmap.pkg.uzcore.AppRuntime;
import com.uzmap.pkg.uzcore.external.SoftInputAdjuster;
import com.uzmap.pkg.uzcore.external.UiCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class StatusBarUtil {

	/**
	 * Set once translucent mode is applied and never cleared in this class, not even by
	 * resetStatusBar.
	 */
	static boolean translucentApplied = false;
	/**
	 * Lowercased once at class load. A missing manufacturer becomes an empty string, which matches
	 * neither vendor check.
	 */
	static final String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
	static final int sdkVersion = Build.VERSION.SDK_INT;
	
	/**
	 * The window background becomes transparent only when the runtime asks for it, and the status
	 * bar turns black on Lollipop and later. The decor root's own background is removed on the UI
	 * thread, and only if one is set.
	 */
	public static void applyStatusBar(Activity activity) {
		Window window = activity.getWindow();
		if (AppRuntime.getInstance().isTransparentBackground()) {
			window.setBackgroundDrawableResource(android.R.color.transparent);
		}
		if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			window.setStatusBarColor(Color.BLACK);
		}
		final View root = window.getDecorView().getRootView();
		if (root.getBackground() != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UiCompat.setBackground(root, null);
				}
			});
		}
	}
	
	/**
	 * Posts the work to the UI thread, so it can be called from any thread, but the change happens
	 * after this method returns.
	 */
	public static void setStatusBarColor(final Activity activity, final int color, final boolean darkStyle) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				applyStatusBarColor(activity, color, darkStyle);
			}
		});
	}
	
	private static void applyStatusBarColor(Activity activity, int color, boolean darkStyle) {
		Window window = activity.getWindow();
		if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			// A color of -1 keeps the current color. Otherwise the translucent flag is cleared and
			// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added, which setStatusBarColor needs in order
			// to take effect.
			if (-1 != color) {
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(color);
			}
		}
		if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
			// The first vendor path applies below M or on ROM versions under 9, and the second
			// below N. Anything else on M or later toggles SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, whose
			// set state gives dark icons. Example: a device matching the first vendor on API 28
			// with ROM version 10 takes the platform flag. Other devices from KitKat to Lollipop
			// MR1 get no change.
			if (isXiaomi() && (sdkVersion < Build.VERSION_CODES.M || getRomVersion() < 9)) {
				setMiuiDarkIcon(window, darkStyle);
			} else if (isMeizu() && sdkVersion < Build.VERSION_CODES.N) {
				setMeizuDarkIcon(window, darkStyle);
			} else if (sdkVersion >= Build.VERSION_CODES.M) {
				int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
				if (darkStyle) {
					systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
				} else {
					systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
				}
				window.getDecorView().setSystemUiVisibility(systemUiVisibility);
			}
		}
	}
	
	/**
	 * No effect below KitKat. Both translucent flags are cleared first and only the status flag is
	 * added back, so the navigation bar ends up non-translucent.
	 */
	public static void setTranslucentStatus(Activity activity) {
		if (sdkVersion < Build.VERSION_CODES.KITKAT) {
			return;
		}
		Window window = activity.getWindow();
		if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			window.setStatusBarColor(UiCompat.translucentBarColor);
		}
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		int flags = window.getAttributes().flags;
		if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
		}
		flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		window.addFlags(flags);
		// LAYOUT_STABLE with LAYOUT_FULLSCREEN lets content draw under the status bar while insets
		// stay fixed. The assignment replaces all other system UI flags, including the light
		// status bar flag.
		int systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		window.getDecorView().setSystemUiVisibility(systemUiVisibility);
		// Content now sits under the status bar, so the soft input adjuster is installed unless
		// adjustPan is set. The flag set next stops setFullScreen from removing it later.
		adjustForSoftInput(activity, true);
		translucentApplied = true;
	}
	
	public static void setFullScreen(Activity activity, boolean fullscreen) {
		Window activityWindow = activity.getWindow();
		    
		WindowManager.LayoutParams params = activityWindow.getAttributes();        
		if (fullscreen) {
		    params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		    activityWindow.setAttributes(params);
		} else {
		    params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		    activityWindow.setAttributes(params);

		}
		// After translucent mode, the adjuster stays as installed there. Otherwise it follows the
		// fullscreen state.
		if (!translucentApplied) {
			adjustForSoftInput(activity, fullscreen);
		}		
	}
	
	public static boolean setKeepScreenOn(Activity activity, boolean on) {
		Window activityWindow = activity.getWindow();
		WindowManager.LayoutParams params = activityWindow.getAttributes();
		if (on) {
		    params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		    activityWindow.setAttributes(params);
		} else {
		    params.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		    activityWindow.setAttributes(params);
		}
		return true;
	}
	
	public static void setSecure(Activity activity, boolean value) {
		Window window = activity.getWindow();                           
		int flag = WindowManager.LayoutParams.FLAG_SECURE;
		if (!value) {
			window.clearFlags(flag);
		} else {
			// setFlags with the flag as both value and mask changes only FLAG_SECURE, which keeps
			// the window out of screenshots and non-secure displays.
			window.setFlags(flag, flag);
		}
	}
	
	/**
	 * Only removes the soft input adjuster; window flags and translucentApplied stay as they are.
	 */
	public static void resetStatusBar(Activity activity) {
		SoftInputAdjuster.uninstall(activity);		
	}
	
	private static void adjustForSoftInput(Activity activity, boolean fullscreen) {
		int mode = activity.getWindow().getAttributes().softInputMode;
		// Acts only when the adjustPan bit is clear. adjustResize (0x10) qualifies, while
		// adjustPan (0x20) and adjustNothing (0x30, which shares that bit) leave the adjuster
		// alone.
		if ((mode & WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN) == 0) {
			if (fullscreen) {
				SoftInputAdjuster.install(activity);
			} else {
				SoftInputAdjuster.uninstall(activity);
			}
		}
	}
	
	private static boolean setMeizuDarkIcon(Window window, boolean isDarkIcon) {
		boolean success = false;
		try {
			WindowManager.LayoutParams lp = window.getAttributes();
			// Reads a dark-icon bit and a private flags field from LayoutParams by reflection,
			// sets or clears that bit, then reapplies the params so the window picks it up. Any
			// failure, such as the fields not existing, returns false.
			Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
			Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
			darkFlag.setAccessible(true);
			meizuFlags.setAccessible(true);
			int bit = darkFlag.getInt(null);
			int value = meizuFlags.getInt(lp);
			if (isDarkIcon) {
				value |= bit;
			} else {
				value &= ~bit;
			}
			meizuFlags.setInt(lp, value);
			window.setAttributes(lp);
			success = true;
		} catch (Exception e) {}

		return success;
	}

	@SuppressWarnings("rawtypes")
	private static boolean setMiuiDarkIcon(Window window, boolean isDarkIcon) {
		boolean result = false;
		try {
			if (window != null) {
				Class clazz = window.getClass();
				Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
				Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
				// The field is static, so the argument passed to getInt is ignored.
				int darkModeFlag = field.getInt(layoutParams);
				Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
				// setExtraFlags takes a value and then a mask. Passing the flag as both sets it,
				// and passing 0 with the flag as the mask clears it.
				if (isDarkIcon) {
					setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);
				} else {
					setExtraFlags.invoke(window, 0, darkModeFlag);
				}
				result = true;
			}
		} catch (Exception e) {}
		return result;
	}
	
	private static boolean isMeizu() {
		return manufacturer.equalsIgnoreCase("meizu");
	}
	
	private static boolean isXiaomi() {
		return manufacturer.equalsIgnoreCase("xiaomi");
	}
	
	private static int getRomVersion() {
		return RomInfo.getVersion();
	}

}
