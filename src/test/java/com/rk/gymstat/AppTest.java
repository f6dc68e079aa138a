package com.rk.gymstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Drives the app the way its users reach each screen: Splash, then MainMenu, then the screens it starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** Starts the app from Splash with the theme chosen earlier, and returns the MainMenu it opens. */
	protected MainMenu startApp(String theme) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("theme-color", theme).commit();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		idle();
		splash.findViewById(R.id.splash_layout).dispatchTouchEvent(
				android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		return follow(splash, MainMenu.class);
	}

	protected MainMenu startApp() {
		return startApp("black");
	}

	/** Presses the grid cell whose tag is given, as a tap would. */
	protected void press(MainMenu menu, String tag) {
		GridView grid = (GridView) menu.findViewById(R.id.gridViewMenu);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((MenuAdapter.MenuItemInfo) grid.getAdapter().getItem(i)).tag.equals(tag)) {
				grid.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu cell " + tag);
	}

	/** Presses the tags in turn from the main menu, e.g. "tools", "forward", "standarts". */
	protected void press(MainMenu menu, String... tags) {
		for (String tag : tags) press(menu, tag);
	}

	/** The activity that from started last, which must be of class cls, created and resumed. */
	protected <T extends Activity> T follow(Activity from, Class<T> cls) {
		return open(from, cls).get();
	}

	/** Like follow, but keeps the controller so the test can pause, resume and leave the screen. */
	protected <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return c;
	}

	/** Hands the result that child finished with back to parent, for the request that started child. */
	protected void deliver(Activity parent, Activity child, Intent request) {
		ShadowActivity sc = shadowOf(child);
		shadowOf(parent).receiveResult(request, sc.getResultCode(), sc.getResultIntent());
		idle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
