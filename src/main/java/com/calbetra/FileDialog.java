/*
 * Lets the user browse the file system and pick either one file or one folder, and returns its
 * absolute path as the activity result. onCreate reads the mode, filter and start folder from the
 * intent, or the folder saved across recreation, and hands the folder to showDir. showDir lists a
 * folder into adapter rows and fills mFiles in the same order. onListItemClick maps a tapped
 * position back to its File through mFiles, so it either opens that folder or finishes through
 * returnPath. mCurrentPath holds the folder on screen; onSaveInstanceState keeps it, and the
 * folder-mode Select button returns it.
 */
package com.calbetra;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.rk.gymstat.Preferences;
import com.rk.gymstat.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks an existing file (SelectionMode.MODE_OPEN, files ending in "."+FILTER) or a folder
 * (MODE_OPEN_FOLDER) and returns it as RESULT_PATH; a folder path ends in "/".
 */
public class FileDialog extends ListActivity
{
	/**
	 * A SelectionMode constant; MODE_OPEN when the caller passes no SELECTION_MODE extra.
	 */
	private int mSelectionMode;
	/**
	 * Lowercase suffix including the dot, e.g. FILTER "CSV" gives ".csv"; with no filter it is "",
	 * and endsWith("") matches every file.
	 */
	private String mFilter;
	/**
	 * Absolute path of the listed folder, set only by a successful showDir.
	 */
	private String mCurrentPath;
	private TextView mPath;
	// The file behind each list row, the parent folder first.
	private final List<File> mFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Preferences.localize(this);
		setContentView(R.layout.file_dialog_main);
		Preferences.setBackground(this, R.id.background_view);

		final Intent intent = getIntent();
		mSelectionMode = intent.getIntExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
		final String filter = intent.getStringExtra("FILTER");
		mFilter = filter == null ? "" : "." + filter.toLowerCase();

		String caption = intent.getStringExtra("caption");
		if (caption == null)
			caption = getString(mSelectionMode == SelectionMode.MODE_OPEN_FOLDER ? R.string.select_folder : R.string.open_file);
		((TextView) findViewById(R.id.file_dialog_caption)).setText(caption);

		mPath = (TextView) findViewById(R.id.path);
		// The path line shows unless the caller passes show_path exactly 0.
		if (intent.getIntExtra("show_path", 1) == 0)
			mPath.setVisibility(View.GONE);

		final View select = findViewById(R.id.fdButtonSelect);
		// Only folder mode gets a Select button; in open mode the user picks by tapping a file
		// row.
		if (mSelectionMode == SelectionMode.MODE_OPEN_FOLDER)
		{
			select.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// A folder result always ends in "/", e.g. "/sdcard/Backup" becomes
					// "/sdcard/Backup/", while the root "/" stays as it is.
					returnPath(mCurrentPath.endsWith("/") ? mCurrentPath : mCurrentPath + "/");
				}
			});
		}
		else
			select.setVisibility(View.GONE);

		// After recreation the saved folder wins over START_PATH, so rotation keeps the user where
		// they were.
		String start = savedInstanceState != null ? savedInstanceState.getString("CURRENT_PATH") : intent.getStringExtra("START_PATH");
		if (start == null || start.length() == 0)
			start = Environment.getExternalStorageDirectory().getAbsolutePath();
		// An unreadable start folder falls back to the root; if that fails too, a second toast
		// shows.
		if (!showDir(new File(start)))
			showDir(new File("/"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("CURRENT_PATH", mCurrentPath);
	}

	/**
	 * Lists the folder: a "../" row, then folders and (in file mode) the matching files, each group
	 * by name. A folder that cannot be read gives a toast and returns false.
	 */
	private boolean showDir(File dir)
	{
		// listFiles gives null for a non-folder or on an I/O error, so both cases end in the
		// toast.
		final File[] files = dir.canRead() ? dir.listFiles() : null;
		if (files == null)
		{
			Toast.makeText(this, R.string.cant_read_folder, Toast.LENGTH_SHORT).show();
			return false;
		}
		// Folders come before files, then names compare ignoring case; e.g. folder "b", file
		// "A.txt", folder "a" sort as a, b, A.txt.
		Arrays.sort(files, new Comparator<File>()
		{
			public int compare(File a, File b)
			{
				if (a.isDirectory() != b.isDirectory())
					return a.isDirectory() ? -1 : 1;
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});

		// The state changes only after a successful listing, so a failed tap leaves the previous
		// folder and rows in place.
		mCurrentPath = dir.getAbsolutePath();
		mPath.setText(mCurrentPath);
		mFiles.clear();
		final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		final File parent = dir.getParentFile();
		// The root has no parent, so it gets no "../" row.
		if (parent != null)
			addRow(rows, parent, "../", R.drawable.folder);
		for (File f : files)
		{
			// Folders are listed in both modes; files only in open mode, matched in lowercase so
			// "DATA.CSV" passes ".csv".
			if (f.isDirectory())
				addRow(rows, f, f.getName(), R.drawable.folder);
			else if (mSelectionMode != SelectionMode.MODE_OPEN_FOLDER && f.getName().toLowerCase().endsWith(mFilter))
				addRow(rows, f, f.getName(), R.drawable.file);
		}

		// The white theme gets the row layout with black text.
		final int rowLayout = Preferences.getThemeColor(this).equals(Preferences.THEME_COLOR_WHITE)
				? R.layout.file_dialog_row_black : R.layout.file_dialog_row;
		setListAdapter(new SimpleAdapter(this, rows, rowLayout,
				new String[] {"image", "name"}, new int[] {R.id.fdrowimage, R.id.fdrowtext}));
		return true;
	}

	/**
	 * Every row goes through here so that rows and mFiles grow together and share indexes.
	 */
	private void addRow(List<Map<String, Object>> rows, File file, String name, int image)
	{
		final Map<String, Object> row = new HashMap<String, Object>();
		row.put("image", image);
		row.put("name", name);
		rows.add(row);
		mFiles.add(file);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// The position indexes mFiles directly, which works because it runs parallel to the
		// adapter rows.
		final File file = mFiles.get(position);
		if (file.isDirectory())
			showDir(file);
		else
			returnPath(file.getAbsolutePath());
	}

	private void returnPath(String path)
	{
		final Intent data = new Intent();
		data.putExtra("RESULT_PATH", path);
		setResult(RESULT_OK, data);
		finish();
	}
}
