/*
 * Robolectric tests for StatusBarUtil on an activity whose content is a bare view. They check
 * window flags, status bar colour, system UI visibility, and whether a soft-input adjuster is
 * sizing the content. Further cases check that an adjuster does not keep a destroyed activity
 * alive and how RomInfo reads the MIUI version property.
 */
package com.uzmap.pkg.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.uzmap.pkg.uzcore.AppRuntime;
import com.uzmap.pkg.uzcore.external.UiCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class StatusBarUtilTest {

	private Activity activity;
	private Window window;
	private View content;

	@Before
	public void setUp() {
		// This static flag outlives a single test, so it is cleared to keep one test's translucent
		// setup from carrying into the next.
		StatusBarUtil.translucentApplied = false;
		AppRuntime.init(RuntimeEnvironment.getApplication(), true);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		window = activity.getWindow();
		content = new View(activity);
		// setContentView puts this view as the first child of the content frame, which is the view
		// an adjuster resizes.
		activity.setContentView(content);
	}

	private boolean hasFlag(int flag) {
		return (window.getAttributes().flags & flag) != 0;
	}

	/** Lays the window out and tells whether the soft-input adjuster sized the content. */
	private boolean adjusted() {
		// An installed adjuster swaps the MATCH_PARENT height for a pixel height, and uninstall
		// restores the recorded MATCH_PARENT.
		content.getViewTreeObserver().dispatchOnGlobalLayout();
		return content.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT;
	}

	@Test
	public void applyStatusBarMakesWindowTransparentAndBarBlack() {
		StatusBarUtil.applyStatusBar(activity);
		assertEquals(PixelFormat.TRANSPARENT, window.getAttributes().format);
		assertEquals(Color.BLACK, window.getStatusBarColor());
		assertNull(window.getDecorView().getBackground());
	}

	@Test
	public void setStatusBarColorSetsColorAndDarkIcons() {
		StatusBarUtil.setStatusBarColor(activity, Color.RED, false);
		assertEquals(Color.RED, window.getStatusBarColor());
		assertTrue(hasFlag(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS));
		assertEquals(0, window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

		// A colour of -1 is expected to leave red in place and only switch the status bar icons to
		// dark.
		StatusBarUtil.setStatusBarColor(activity, -1, true);
		assertEquals(Color.RED, window.getStatusBarColor());
		assertTrue((window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);

		StatusBarUtil.setStatusBarColor(activity, -1, false);
		assertEquals(0, window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}

	@Test
	public void setTranslucentStatusLaysOutUnderBarAndFitsContentToVisibleFrame() {
		StatusBarUtil.setTranslucentStatus(activity);
		assertEquals(UiCompat.translucentBarColor, window.getStatusBarColor());
		assertTrue(hasFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS));
		assertTrue((window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
		assertTrue(adjusted());
		Rect frame = new Rect();
		content.getWindowVisibleDisplayFrame(frame);
		int[] location = new int[2];
		content.getLocationOnScreen(location);
		// Same formula as the adjuster: the content's top plus its height must land on the bottom
		// of the visible frame.
		assertEquals(frame.bottom, location[1] + content.getLayoutParams().height);

		// Leaving full screen keeps the adjuster while the translucent status is applied; only
		// resetStatusBar removes it.
		StatusBarUtil.setFullScreen(activity, false);
		assertTrue(adjusted());
		StatusBarUtil.resetStatusBar(activity);
		assertFalse(adjusted());
	}

	@Test
	public void setFullScreenTogglesFlagAndAdjuster() {
		StatusBarUtil.setFullScreen(activity, true);
		// The repeated call must change nothing, and turning full screen off afterwards still
		// removes the adjuster.
		StatusBarUtil.setFullScreen(activity, true);
		assertTrue(hasFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
		assertTrue(adjusted());
		StatusBarUtil.setFullScreen(activity, false);
		assertFalse(hasFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
		assertFalse(adjusted());
	}

	@Test
	public void destroyedActivityIsNotKeptByItsAdjuster() {
		WeakReference<Activity> destroyed = destroyedFullScreenActivity();
		// Up to 20 collection rounds, stopping early once the activity is gone.
		for (int i = 0; i < 20 && destroyed.get() != null; i++) {
			System.gc();
		}
		assertNull(destroyed.get());
	}

	/**
	 * Kept in its own method so no local variable in the test frame still refers to the activity
	 * or its controller when collection is forced.
	 */
	private static WeakReference<Activity> destroyedFullScreenActivity() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		Activity other = controller.get();
		other.setContentView(new View(other));
		StatusBarUtil.setFullScreen(other, true);
		// The activity is destroyed while its adjuster is still installed.
		controller.pause().stop().destroy();
		return new WeakReference<Activity>(other);
	}

	@Test
	public void noAdjusterUnderAdjustPan() {
		// Under adjust-pan the system pans the window itself, and full screen is expected to
		// install no adjuster.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		StatusBarUtil.setFullScreen(activity, true);
		assertFalse(adjusted());
	}

	@Test
	public void keepScreenOnAndSecureToggleTheirFlags() {
		// Each flag is set and cleared on its own; setKeepScreenOn is also expected to return
		// true.
		assertTrue(StatusBarUtil.setKeepScreenOn(activity, true));
		StatusBarUtil.setSecure(activity, true);
		assertTrue(hasFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		assertTrue(hasFlag(WindowManager.LayoutParams.FLAG_SECURE));
		StatusBarUtil.setKeepScreenOn(activity, false);
		StatusBarUtil.setSecure(activity, false);
		assertFalse(hasFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		assertFalse(hasFlag(WindowManager.LayoutParams.FLAG_SECURE));
	}

	@Test
	public void romVersionReadsMiuiMajorVersion() {
		// With the property unset the result is 0; "V12" yields 12, and "unknown", having no
		// digits, gives 0.
		assertEquals(0, RomInfo.getVersion());
		ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
		assertEquals(12, RomInfo.getVersion());
		ShadowSystemProperties.override("ro.miui.ui.version.name", "unknown");
		assertEquals(0, RomInfo.getVersion());
	}
}
