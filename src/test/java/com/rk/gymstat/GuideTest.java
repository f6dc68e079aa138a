/*
 * Robolectric tests of the exercise guide, driven through the app's real screens with the AppTest
 * helpers. Each test reaches ExercisesGuide as a user would: from the main menu, from
 * EditTrainingDay's from-guide button, or from the help icon in EditExerciseItem. The tests check
 * the shown texts and toasts, and read back the rows in gym_database through StatDBHelper. tap
 * expands a group and clicks a child by their adapter titles, so tests name items by visible text
 * rather than by position.
 */
package com.rk.gymstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The exercises guide: browsing and adding, EditTrainingDay's "from guide", the help icon, the Russian data. */
public class GuideTest extends AppTest {

	private StatDBHelper helper() {
		return new StatDBHelper(RuntimeEnvironment.getApplication(), "gym_database", null, 30);
	}

	/** Runs sql with args and returns the first column of each row, as strings. */
	private List<String> query(String sql, String... args) {
		// Each call opens and closes its own helper, so it reads what the activities have already
		// written.
		StatDBHelper h = helper();
		Cursor c = h.getReadableDatabase().rawQuery(sql, args);
		List<String> out = new ArrayList<String>();
		while (c.moveToNext()) out.add(c.getString(0));
		c.close();
		h.close();
		return out;
	}

	private void deleteExercise(String title) {
		StatDBHelper h = helper();
		SQLiteDatabase db = h.getWritableDatabase();
		// Exactly one row must go, so the title must be seeded once; removing it first lets the
		// test's own add insert it fresh.
		assertEquals(1, db.delete("excersizes", "title=?", new String[] { title }));
		h.close();
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Taps the group titled group to open it, then its exercise titled title. */
	private void tap(ExercisesGuide guide, String group, String title) {
		ExpandableListView list = (ExpandableListView) guide.findViewById(R.id.listViewGuideExercises);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			if (!group.equals(((Map<?, ?>) a.getGroup(g)).get("title"))) continue;
			// Tapping the header expands the group; performItemClick takes a flat list position,
			// which is derived from the packed group position.
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
			idle();
			assertTrue(list.isGroupExpanded(g));
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				if (!title.equals(((Map<?, ?>) a.getChild(g, c)).get("title"))) continue;
				list.performItemClick(null,
						list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
				idle();
				return;
			}
		}
		// Reached when the group or the exercise title is absent from the adapter.
		throw new AssertionError("no " + group + " / " + title + " in the guide");
	}

	private Button button(View v, String text) {
		// Searches the view tree depth-first for a Button with exactly this text; null if there is
		// none.
		if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), text);
				if (b != null) return b;
			}
		}
		return null;
	}

	@Test
	public void browseShowsEntryAndAddsItToTheListOnce() {
		deleteExercise("Pull-ups");
		MainMenu menu = startApp();
		press(menu, "tools", "guide");
		ExercisesGuide guide = follow(menu, ExercisesGuide.class);
		assertEquals(string(R.string.exer_guide_title), text(guide, R.id.view_caption));
		// The English guide has five groups.
		assertEquals(5, ((ExpandableListView) guide.findViewById(R.id.listViewGuideExercises))
				.getExpandableListAdapter().getGroupCount());
		tap(guide, "Back", "Pull-ups");

		ExercisesGuide entry = follow(guide, ExercisesGuide.class);
		assertEquals("Pull-ups", text(entry, R.id.textGuideExerTitle));
		// Other titles are joined with ", " in file order.
		assertEquals("Pull-up, Overhand pull-ups", text(entry, R.id.textGuideExerTitleAlt));
		assertEquals("Back (latissimus dorsi)", text(entry, R.id.textGuideExerTarget));
		assertTrue(text(entry, R.id.textGuideExerDesc).startsWith("Hang from a bar"));

		entry.findViewById(R.id.add_exercise_to_list).performClick();
		assertEquals(string(R.string.exercise_added_to_list), ShadowToast.getTextOfLatestToast());
		// the guide's measure (repeats), the usual timer
		assertEquals("[0|180|0|]", query("select measure||'|'||timer_sec||'|'||one_hane_exercise||'|'||comment "
				+ "from excersizes where title='Pull-ups'").toString());

		// The second click finds the row by title: the already-exists toast shows and the row
		// count stays at 1.
		entry.findViewById(R.id.add_exercise_to_list).performClick();
		assertEquals(string(R.string.exercise_already_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(1, query("select _id from excersizes where title='Pull-ups'").size());
	}

	@Test
	public void fromGuideAddsTheExerciseToTheDay() {
		deleteExercise("Leg press");
		MainMenu menu = startApp();
		press(menu, "settings", "training-prog");
		TrainingDaysEditor days = follow(menu, TrainingDaysEditor.class);
		((ListView) days.findViewById(R.id.listViewTrainingDays)).performItemClick(null, 0, 0);
		EditTrainingDay day = follow(days, EditTrainingDay.class);
		String dayId = String.valueOf(day.getIntent().getIntExtra("ID", 0));
		ListView rows = (ListView) day.findViewById(R.id.listViewExercises);
		int before = rows.getAdapter().getCount();

		// The from-guide button is found by its label, not by id.
		button(day.findViewById(R.id.background_view), string(R.string.add_exercise_from_guid)).performClick();
		ExercisesGuide guide = follow(day, ExercisesGuide.class);
		tap(guide, "Legs", "Leg press");
		// In SELECT_MODE a single tap finishes the guide with RESULT_OK.
		assertTrue(guide.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
		Object id = shadowOf(guide).getResultIntent().getExtras().get("ID");
		// The caller reads ID as an int, so it must not arrive as a long or a string.
		assertTrue("ID is an int", id instanceof Integer);
		assertEquals(query("select _id from excersizes where title='Leg press'").toString(), "[" + id + "]");

		// Hands the guide's result back to EditTrainingDay, using the guide's own intent as the
		// request.
		deliver(day, guide, guide.getIntent());
		assertEquals(before + 1, rows.getAdapter().getCount());
		// The newest row in the day by order_pos must be the exercise just chosen.
		assertEquals("Leg press", query("select e.title from days_exercises de join excersizes e on e._id=de.exer_id "
				+ "where de.day_id=? order by de.order_pos desc limit 1", dayId).get(0));
	}

	@Test
	public void helpIconOpensTheEntryOfTheTypedTitle() {
		MainMenu menu = startApp();
		press(menu, "settings", "exercises");
		EditExercises list = follow(menu, EditExercises.class);
		((ListView) list.findViewById(R.id.listViewEditExercises)).performItemClick(null, 0, 0);
		EditExerciseItem item = follow(list, EditExerciseItem.class);
		EditText title = (EditText) item.findViewById(R.id.editExerciseTitle);
		String seeded = title.getText().toString();
		View help = item.findViewById(R.id.edit_exercise_item_Help);

		help.performClick();
		// The seeded title, unchanged, opens the entry whose main title is that same title.
		assertEquals(seeded, text(follow(item, ExercisesGuide.class), R.id.textGuideExerTitle));

		// an other title, in other case and with spaces, finds the same entry
		title.setText("  flat BENCH press ");
		help.performClick();
		assertEquals("Bench press", text(follow(item, ExercisesGuide.class), R.id.textGuideExerTitle));

		// An unknown title shows the not-found toast and starts nothing.
		title.setText("Underwater basket weaving");
		help.performClick();
		assertEquals(string(R.string.exercise_not_found), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(item).getNextStartedActivity());
	}

	@Test
	public void russianGuideIsReadAndBothFindEverySeededTitle() {
		// The language is set before startApp, so the guide opened from the menu reads the Russian
		// file.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("lang", "ru").commit();
		MainMenu menu = startApp();
		press(menu, "tools", "guide");
		ExercisesGuide guide = follow(menu, ExercisesGuide.class);
		tap(guide, "Грудь", "Жим штанги лёжа");
		ExercisesGuide entry = follow(guide, ExercisesGuide.class);
		// The Russian entry lists the English title among its other titles.
		assertEquals("Bench press, Жим лёжа, Жим лежа", text(entry, R.id.textGuideExerTitleAlt));
		assertEquals("Грудные мышцы", text(entry, R.id.textGuideExerTarget));
		// the seeded "Bench press" is this entry under an other title: nothing is added
		entry.findViewById(R.id.add_exercise_to_list).performClick();
		assertEquals(string(R.string.exercise_already_exists), ShadowToast.getTextOfLatestToast());

		// every seeded title has an entry in both files (in the Russian one as an other title)
		List<String> seeded = query("select title from excersizes");
		assertEquals(20, seeded.size());
		for (String lang : new String[] { "ru", "en" }) {
			// findExerciseInfo takes the language from Preferences because the menu is an
			// Activity.
			PreferenceManager.getDefaultSharedPreferences(menu).edit().putString("lang", lang).commit();
			for (String t : seeded) {
				ExercisesGuide.findExerciseInfo(menu, t);
				// getNextStartedActivity consumes the intent, so each check sees only the start
				// made by this call.
				Intent i = shadowOf(menu).getNextStartedActivity();
				assertNotNull(lang + ": " + t, i);
				assertEquals(ExercisesGuide.class.getName(), i.getComponent().getClassName());
			}
		}
		// The only toast in the whole test is the already-exists one, so no lookup fell through to
		// not-found.
		assertEquals("no exercise_not_found toast", 1, ShadowToast.shownToastCount());
	}
}
