/*
 * Checks how the app starts: the splash screen waits, asks for the theme once and then opens the
 * main menu, and a later start skips the question. tags() and items() read the main menu's grid
 * adapter, so each test compares the menu's tag order before and after presses and Back.
 */
package com.rk.gymstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The start: Splash asks for the theme once, then opens MainMenu; the menu's tags and Back. */
public class StartTest extends AppTest {

	/**
	 * Reduces the grid's items to their tags, so whole menus compare as one list string.
	 */
	private List<String> tags(MainMenu menu) {
		List<String> tags = new ArrayList<String>();
		for (MenuAdapter.MenuItemInfo item : items(menu)) tags.add(item.tag);
		return tags;
	}

	private List<MenuAdapter.MenuItemInfo> items(MainMenu menu) {
		ListAdapter a = ((GridView) menu.findViewById(R.id.gridViewMenu)).getAdapter();
		List<MenuAdapter.MenuItemInfo> items = new ArrayList<MenuAdapter.MenuItemInfo>();
		for (int i = 0; i < a.getCount(); i++) items.add((MenuAdapter.MenuItemInfo) a.getItem(i));
		return items;
	}

	@Test
	public void firstStartAsksThemeThenOpensMainMenu() throws Exception {
		// setup() takes the splash through create, start and resume.
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		idle();
		// The splash moves on by itself after about 2 s.
		Thread.sleep(2300);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("theme question", dialog);
		// The positive answer picks the white theme, which is then stored under "theme-color".
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("white", PreferenceManager.getDefaultSharedPreferences(splash).getString("theme-color", ""));
		assertTrue(splash.isFinishing());
		MainMenu menu = follow(splash, MainMenu.class);
		List<String> tags = tags(menu);
		assertEquals(6, tags.size());
		assertEquals("[start, history, tools, settings, help, exit]", tags.toString());
		// Prints each title to the test output; nothing is asserted on titles.
		for (MenuAdapter.MenuItemInfo item : items(menu)) System.out.println("MainMenu shows: " + item.title);
	}

	@Test
	public void secondStartSkipsQuestionAndBackLeavesToolsMenu() {
		// With the theme already given, the start shows no question dialog.
		MainMenu menu = startApp("white");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		press(menu, "tools");
		assertEquals("[measures, calculators, graph, tabata, guide, forward]", tags(menu).toString());
		// The first Back from the tools level returns to the top-level items without finishing;
		// only a second Back finishes the menu.
		menu.onBackPressed();
		assertEquals("[start, history, tools, settings, help, exit]", tags(menu).toString());
		assertFalse(menu.isFinishing());
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
	}
}
