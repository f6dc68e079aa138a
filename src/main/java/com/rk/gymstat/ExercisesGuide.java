/*
 * Shows a built-in exercise guide parsed from a raw XML resource in the user's language. It
 * appears either as an expandable list of muscle groups and their exercises, or as one exercise's
 * detail page. loadGuide builds a fresh Group/Entry tree on each call, findEntry searches it by
 * any title, and showList or showEntry renders it. Tapping an exercise opens a new ExercisesGuide
 * on that entry's main title. In SELECT_MODE, addToList instead finds or inserts the matching
 * excersizes row and the activity finishes with its _id. findExerciseInfo lets other screens open
 * an entry from a typed title.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exercise guide read from raw/exercises_guide_eng or _rus: muscle groups with their exercises, or
 * one exercise's entry (extra GUIDE_TITLE). With SELECT_MODE a tap adds the exercise to the user's
 * list and returns its excersizes _id as int extra ID.
 */
public class ExercisesGuide extends Activity {
	/**
	 * Carries an entry's main title; the detail instance parses the guide again and finds the
	 * entry through findEntry.
	 */
	private static final String EXTRA_TITLE = "GUIDE_TITLE";

	private List<Group> mGroups;
	private Entry mEntry;
	/**
	 * Set by each addToList call: true when that call inserted a row. onAddToListClick reads it to
	 * pick its toast.
	 */
	private boolean mAddedNew;

	private static class Group {
		String title;
		List<Entry> items = new ArrayList<Entry>();
	}

	// titles: the main title first, then the other titles
	private static class Entry {
		List<String> titles = new ArrayList<String>();
		String type, target, other, desc;
		/**
		 * Stays "weight" unless the XML gives a measure attribute.
		 */
		int measure = StatDBHelper.EXCER_MEASURE_WEIGHT;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preferences.localize(this);

		mGroups = loadGuide(this, Preferences.getLang(this));
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		// A title that matches nothing leaves mEntry null, so the group list is shown instead.
		if (title != null) mEntry = findEntry(mGroups, title);

		setContentView(mEntry != null ? R.layout.exercises_guide_item : R.layout.exercises_guide);
		Preferences.setBackground(this, R.id.background_view);
		Preferences.applyOrientation(this);
		((TextView) findViewById(R.id.view_caption)).setText(R.string.exer_guide_title);

		if (mEntry != null) showEntry();
		else showList();
	}

	/**
	 * Opens the guide entry whose main or other title equals title (ignoring case), or shows the
	 * exercise_not_found toast.
	 */
	public static void findExerciseInfo(Context c, String title) {
		// The language comes from Preferences when an Activity is given, else from the device
		// locale.
		String lang = c instanceof Activity ? Preferences.getLang((Activity) c)
				: c.getResources().getConfiguration().locale.getLanguage();
		Entry e = findEntry(loadGuide(c, lang), title);
		if (e == null) {
			Toast.makeText(c, R.string.exercise_not_found, Toast.LENGTH_SHORT).show();
			return;
		}
		// The main title is passed even when the match was on another title, so the opened screen
		// finds the same entry.
		Intent i = new Intent(c, ExercisesGuide.class).putExtra(EXTRA_TITLE, e.titles.get(0));
		// Starting an activity from a non-activity context needs a new task.
		if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(i);
	}

	private void showList() {
		List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
		for (Group g : mGroups) {
			Map<String, String> gm = new HashMap<String, String>();
			gm.put("title", g.title);
			groupData.add(gm);
			List<Map<String, String>> children = new ArrayList<Map<String, String>>();
			// The three keys fill the three child row text views, in the order of the arrays
			// below.
			for (Entry e : g.items) {
				Map<String, String> m = new HashMap<String, String>();
				m.put("top", e.type);
				m.put("title", e.titles.get(0));
				m.put("bottom", e.target);
				children.add(m);
			}
			childData.add(children);
		}

		SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(this,
				groupData, R.layout.guide_group_row,
				new String[] { "title" }, new int[] { R.id.guideGroupRowTitle },
				childData, R.layout.guide_exercise_row,
				new String[] { "top", "title", "bottom" },
				new int[] { R.id.guideExerciseRowTitleTop, R.id.guideExerciseRowTitle, R.id.guideExerciseRowTitleBottom }) {
			@Override
			public View getGroupView(int group, boolean expanded, View convertView, ViewGroup parent) {
				// The expander icon follows the expanded state; styles are applied again because
				// views are recycled.
				View v = super.getGroupView(group, expanded, convertView, parent);
				((ImageView) v.findViewById(R.id.guideGroupRowImage)).setImageResource(
						expanded ? R.drawable.expander_ic_maximized : R.drawable.expander_ic_minimized);
				Preferences.setWhiteViewsStyles(ExercisesGuide.this, v);
				return v;
			}

			@Override
			public View getChildView(int group, int child, boolean last, View convertView, ViewGroup parent) {
				View v = super.getChildView(group, child, last, convertView, parent);
				Preferences.setWhiteViewsStyles(ExercisesGuide.this, v);
				return v;
			}
		};

		ExpandableListView list = (ExpandableListView) findViewById(R.id.listViewGuideExercises);
		list.setAdapter(adapter);
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id) {
				// The group and child indexes map straight into mGroups, because the adapter data
				// was built from it in the same order.
				Entry e = mGroups.get(group).items.get(child);
				// The caller reads ID as an int, and addToList returns one.
				if (getIntent().getBooleanExtra("SELECT_MODE", false)) {
					setResult(RESULT_OK, new Intent().putExtra("ID", addToList(e)));
					finish();
				} else {
					startActivity(new Intent(ExercisesGuide.this, ExercisesGuide.class)
							.putExtra(EXTRA_TITLE, e.titles.get(0)));
				}
				return true;
			}
		});
	}

	private void showEntry() {
		((TextView) findViewById(R.id.textGuideExerTitle)).setText(mEntry.titles.get(0));
		((TextView) findViewById(R.id.textGuideExerTitleAlt)).setText(
				TextUtils.join(", ", mEntry.titles.subList(1, mEntry.titles.size())));
		((TextView) findViewById(R.id.textGuideExerType)).setText(mEntry.type);
		((TextView) findViewById(R.id.textGuideExerTarget)).setText(mEntry.target);
		((TextView) findViewById(R.id.textGuideExerOther)).setText(mEntry.other);
		((TextView) findViewById(R.id.textGuideExerDesc)).setText(mEntry.desc);
	}

	public void onAddToListClick(View v) {
		// Adds the shown entry; the toast then tells whether addToList inserted a row or found an
		// existing one.
		addToList(mEntry);
		Toast.makeText(this, mAddedNew ? R.string.exercise_added_to_list : R.string.exercise_already_exists,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns the _id of the user's exercise titled (ignoring case) as any of the entry's titles,
	 * or inserts one under the main title with the usual defaults.
	 */
	private int addToList(Entry e) {
		// Opens its own helper and closes it before returning.
		StatDBHelper dbHelper = new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);
		int id = -1;
		Cursor c = dbHelper.getReadableDatabase().rawQuery("select _id, title from excersizes", null);
		// Scans user exercises until one row's title equals any entry title ignoring case; e.g. a
		// stored "bench press" matches an entry titled "Bench press", so nothing is inserted.
		while (id < 0 && c.moveToNext()) {
			for (String t : e.titles) {
				if (t.compareToIgnoreCase(Db.getString(c, "title")) == 0) id = Db.getInt(c, "_id");
			}
		}
		c.close();

		// Set before the insert, so it reports whether a row was missing rather than whether the
		// insert worked.
		mAddedNew = id < 0;
		if (mAddedNew) {
			ContentValues values = new ContentValues();
			values.put(StatDBHelper.EXCER_TITLE, e.titles.get(0));
			values.put(StatDBHelper.EXCER_MEASURE, e.measure);
			// Defaults for the new row: a 180-second timer, no after-timer, an empty comment, and
			// not one-handed.
			values.put(StatDBHelper.EXCER_TIMER_SEC, 180);
			values.put(StatDBHelper.EXCER_TIMER_AFTER_SEC, 0);
			values.put(StatDBHelper.EXCER_COMMENT, "");
			values.put(StatDBHelper.EXCER_ONEHAND, 0);
			// insert returns the new row id, or -1 on failure, which is then returned as is.
			id = (int) dbHelper.getWritableDatabase().insert(StatDBHelper.TABLE_EXCER, null, values);
		}
		dbHelper.close();
		return id;
	}

	private static Entry findEntry(List<Group> groups, String title) {
		// Only the search title is trimmed; other titles were trimmed when loaded. The first match
		// in document order wins.
		String t = title.trim();
		for (Group g : groups) {
			for (Entry e : g.items) {
				for (String s : e.titles) {
					if (s.equalsIgnoreCase(t)) return e;
				}
			}
		}
		return null;
	}

	/**
	 * Reads <group title><exercise title alt="a|b" type target other measure>description</exercise>.
	 */
	private static List<Group> loadGuide(Context c, String lang) {
		List<Group> groups = new ArrayList<Group>();
		// "ru" picks the Russian file; any other language gets the English one.
		String xml = Db.readRawTextFile(c, lang.equals("ru") ? R.raw.exercises_guide_rus : R.raw.exercises_guide_eng);
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(xml));
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				// Only start tags matter; text, end tags and other events are passed over.
				if (parser.getEventType() != XmlPullParser.START_TAG) continue;
				if (parser.getName().equals("group")) {
					Group g = new Group();
					g.title = attr(parser, "title");
					groups.add(g);
				} else if (parser.getName().equals("exercise") && !groups.isEmpty()) {
					Entry e = new Entry();
					e.titles.add(attr(parser, "title"));
					// Other titles split on "|", with blanks and surrounding spaces dropped; e.g.
					// "Pull-up| Overhand pull-ups|" yields two titles.
					for (String s : attr(parser, "alt").split("\\|")) {
						if (s.trim().length() > 0) e.titles.add(s.trim());
					}
					e.type = attr(parser, "type");
					e.target = attr(parser, "target");
					e.other = attr(parser, "other");
					if (attr(parser, "measure").length() > 0) e.measure = Integer.parseInt(attr(parser, "measure"));
					// nextText reads the element's text and moves to its end tag, so the loop
					// continues after this exercise.
					e.desc = parser.nextText().trim();
					// Each exercise joins the group opened most recently.
					groups.get(groups.size() - 1).items.add(e);
				}
			}
		} catch (Exception e) {
		}
		// A parse error ends reading; the groups read up to that point are returned.
		return groups;
	}

	private static String attr(XmlPullParser parser, String name) {
		// A missing attribute gives "", so callers can split or test length without a null check.
		String v = parser.getAttributeValue(null, name);
		return v == null ? "" : v;
	}
}
