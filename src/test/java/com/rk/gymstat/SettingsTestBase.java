package com.rk.gymstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Helpers for the settings screens: lists, context menus, dialogs and the main database. */
public abstract class SettingsTestBase extends AppTest {

	/** The user presses Back on the screen, which closes it. */
	protected void back(ActivityController<? extends Activity> c) {
		c.get().onBackPressed();
		c.pause().stop().destroy();
		idle();
	}

	/** The child finished: its result goes back to parent for the request that opened it. */
	protected void done(Activity parent, Activity child) {
		deliver(parent, child, child.getIntent());
	}

	protected void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** Taps the view whose text is the string given (buttons wired only by android:onClick). */
	protected void clickText(Activity a, int stringId) {
		View v = findText(a.getWindow().getDecorView(), a.getString(stringId));
		assertNotNull("no view with text " + a.getString(stringId), v);
		v.performClick();
		idle();
	}

	private View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	protected void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The row view at pos, after a fresh layout of the list. */
	protected View row(ListView list, int pos) {
		idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** The texts shown in the view textId of every row. */
	protected List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
		return texts;
	}

	protected void tapRow(ListView list, int pos) {
		list.performItemClick(row(list, pos), pos, 0);
		idle();
	}

	/** Long-presses the row, then picks the context menu entry labelled titleId. */
	protected void contextMenu(Activity a, ListView list, int pos, int titleId) {
		View row = row(list, pos);
		AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
		if (l != null) l.onItemLongClick(list, row, pos, 0);
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		list.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(a.getString(titleId))) {
				a.onContextItemSelected(item);
				idle();
				return;
			}
		}
		throw new AssertionError("no context menu entry " + a.getString(titleId));
	}

	/** Presses a button of the dialog shown last. */
	protected void answer(int which) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", d);
		d.getButton(which).performClick();
		idle();
	}

	protected void yes() {
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	private StatDBHelper helper;

	/** The app's main database, as the screens open it (made with its starter data on first use). */
	protected SQLiteDatabase db() {
		if (helper == null) helper = new StatDBHelper(RuntimeEnvironment.getApplication(), "gym_database", null, 30);
		return helper.getWritableDatabase();
	}

	/** The first column of every row the query gives, as strings. */
	protected List<String> query(String sql, Object... args) {
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
		List<String> out = new ArrayList<String>();
		Cursor c = db().rawQuery(sql, a);
		while (c.moveToNext()) out.add(c.getString(0));
		c.close();
		return out;
	}

	protected int number(String sql, Object... args) {
		return Integer.parseInt(query(sql, args).get(0));
	}
}
