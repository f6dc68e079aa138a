/*
 * Moves workout results between the app's SQLite tables and semicolon-separated text files, in
 * import or export mode picked by the "MODE" intent extra. onCreate builds the screen and posts
 * initExercises, which adds one row per exercise, each a checkbox and a column-number field, so
 * mChecks and mColumns hold the date row at index 0 and the exercise at title-ordered cursor
 * position i at index i + 1. Pressing the main button turns the typed 1-based column numbers into
 * mColIndexes in that same order. Import then reads the file line by line through saveRow and
 * insertCheckpoint, while export writes a header and one line per checkpoint.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbetra.FileDialog;
import com.calbetra.SelectionMode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ImportExport extends Activity
{
	private StatDBHelper dbHelper;
	public static final int MODE_IMPORT = 0;
	public static final int MODE_EXPORT = 1;
	/**
	 * Set from the "MODE" extra in onCreate; it decides the labels, the default field values and
	 * whether the main button imports or exports.
	 */
	private int mMode = MODE_IMPORT;
	private TextView mFilename = null;
	/**
	 * Full path of the import file or of the export folder; empty means nothing is chosen yet,
	 * which both doImport and doExport refuse with a message.
	 */
	private String mFilenameFull = "";
	private Button mButtonOpen = null;
	/**
	 * Kept open for the activity's life and rewound with moveToFirst in each loop; it sorts by
	 * title like getExercises, so position i matches the view row at index i + 1.
	 */
	private Cursor mExercises = null;
	private LinearLayout mContainer;
	/**
	 * Parallel to mColumns: index 0 is the date row, later indexes follow the exercise order.
	 */
	private List<CheckBox> mChecks = null;
	/**
	 * Each field's enabled flag doubles as the "use this column" flag read by onSaveInstanceState,
	 * doImport and doExport.
	 */
	private List<EditText> mColumns = null;
	/**
	 * Filled by doImport or doExport from mColumns, one entry per row; a disabled row or text that
	 * is not an integer gives -1.
	 */
	private List<Integer> mColIndexes = null;
	private String[] mHeaderRow; //for auto setup during import
	private boolean mAutoSetupExercises = false; //enable automatic setup of exercise columns on import

	@Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Preferences.localize(this);
        
        setContentView(R.layout.import_layout);
        
        Preferences.setBackground(this, R.id.background_view);

		if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_VERTICAL)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (Preferences.getOrientationSetting(this) == Preferences.ORIENTATION_HORIZONTAL)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		
		// Without a "MODE" extra the screen stays in import mode.
		if (getIntent() != null && getIntent().getExtras() != null)
		{
			if (getIntent().getExtras().containsKey("MODE"))
				mMode = getIntent().getExtras().getInt("MODE");
		}

    	dbHelper = new StatDBHelper(this, "gym_database", null, StatDBHelper.DATABASE_VERSION);
    	final SQLiteDatabase db = dbHelper.getReadableDatabase();
    	// Same query as getExercises; both order by title, so this cursor and the rows built from
    	// the other cursor stay aligned.
    	mExercises = db.query("excersizes", new String[]{"*"}, null, null, null, null, "title");
    	mColumns = new LinkedList<EditText>();
    	mChecks = new LinkedList<CheckBox>();
    	mColIndexes = new LinkedList<Integer>();
    	mContainer = (LinearLayout)findViewById(R.id.csv_import_exercises);
    	mFilename = (TextView)findViewById(R.id.csv_import_file);
    	mButtonOpen = (Button)findViewById(R.id.csv_import_open_file);
    	mButtonOpen.setOnClickListener(new OnClickListener() {
    		public void onClick(View v)
    		{
    			openFile();
    		}
         });
    	final Button btnCancel = (Button)findViewById(R.id.btn_cancel);
    	btnCancel.setOnClickListener(new OnClickListener() {
    		public void onClick(View v)
    		{
    			finish();
    		}
         });
    	final Button btnImport = (Button)findViewById(R.id.btn_csv_import);
    	btnImport.setOnClickListener(new OnClickListener() {
    		public void onClick(View v)
    		{
    			if (mMode == MODE_IMPORT)
    				doImport();
    			else if (mMode == MODE_EXPORT)
    				doExport();
    		}
         });
    	
    	btnCancel.setMinimumHeight(StatDBHelper.getDip(ImportExport.this, 48));
    	btnImport.setMinimumHeight(StatDBHelper.getDip(ImportExport.this, 48));
    	
		//finish initialization after the screen is drawn
		final Handler h = new Handler();
		h.post(new Runnable()
				{
					public void run()
					{
						// The rows must exist before loadInstanceState runs, since it writes into
						// mChecks and mColumns by index; with no saved bundle it returns at once.
						initExercises();
						loadInstanceState(savedInstanceState);
					}
				}
    	);
		
		if (mMode == MODE_EXPORT)
		{
			TextView lblFileName = (TextView)findViewById(R.id.csv_file_name_caption);
			lblFileName.setText(R.string.export_folder);
			mButtonOpen.setText(R.string.select_folder);
			btnImport.setText(R.string.export_title);
			SharedPreferences prefs = getSharedPreferences("gym-book", MODE_PRIVATE);
			// Pre-fills the last folder chosen in onActivityResult, so an export can run without
			// opening the picker again.
			mFilenameFull = prefs.getString("last-export-dir", "");
			mFilename.setText(mFilenameFull);
		}
		else if (mMode == MODE_IMPORT)
		{
			SharedPreferences prefs = getSharedPreferences("gym-book", MODE_PRIVATE);
			// Same for import with the last chosen file; the empty default keeps doImport asking
			// for a file.
			mFilenameFull = prefs.getString("last-import-file", "");
			mFilename.setText(mFilenameFull);
		}
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putString("FILENAME", mFilename.getText().toString());
		outState.putString("FILENAME_FULL", mFilenameFull);
		
		final List<String> listChecked = new ArrayList<String>();
		final List<String> listVals = new ArrayList<String>();

		// Stores the enabled state of each field, not of its checkbox, as "1" or "0";
		// loadInstanceState feeds it back into the checkboxes, whose listeners re-enable the
		// fields. The auto-setup checkbox is in neither list, so after a restore it comes back
		// checked from initExercises.
		for (final EditText e: mColumns)
		{
			listVals.add(e.getText().toString());
			listChecked.add(e.isEnabled() ? "1" : "0");
		}
		
		outState.putStringArrayList("VALUES_CHECKED", (ArrayList<String>)listChecked);
		outState.putStringArrayList("VALUES", (ArrayList<String>)listVals);

		super.onSaveInstanceState(outState);
	}
	
	private void loadInstanceState(final Bundle savedInstanceState)
	{
		if (savedInstanceState == null)
			return;
		
		final String filename = savedInstanceState.getString("FILENAME");
		mFilename.setText(filename);
		mFilenameFull = savedInstanceState.getString("FILENAME_FULL");
		
		ArrayList<String> listChecked = new ArrayList<String>();
		ArrayList<String> listVals = new ArrayList<String>();

		listChecked = savedInstanceState.getStringArrayList("VALUES_CHECKED");
		listVals = savedInstanceState.getStringArrayList("VALUES");
		
		// Indexes are bounded by the current list sizes, so if the exercise count changed since
		// the save, extra saved entries are dropped and new rows keep their defaults.
		for (int i = 0; i < listChecked.size(); i++)
		{
			final String sChecked = listChecked.get(i);
			
			if (i < mChecks.size())
				mChecks.get(i).setChecked(sChecked.equals("1"));
			
			if (i < listVals.size())
			{
				final String s = listVals.get(i);
				if (i < mColumns.size())
					mColumns.get(i).setText(s);
			}
		}
	}
	
	private void openFile()
	{
		final Intent intent = new Intent(this, FileDialog.class);
		
		// Export asks the picker for a folder, import for a file; the "csv" filter is passed in
		// both modes.
		if (mMode == MODE_EXPORT)
			intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN_FOLDER);
		else 
			intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
		
		intent.putExtra("START_PATH", "");

		//show only csv files
		intent.putExtra("FILTER", "csv");

		// The chosen path comes back in onActivityResult under ID_OPEN_FILE.
		startActivityForResult(intent, ID_OPEN_FILE);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick leaves the previous path in place.
		if (resultCode == RESULT_OK && requestCode == ID_OPEN_FILE)
		{
			final String fileName = data.getExtras().getString("RESULT_PATH");
			mFilenameFull = fileName;
			mFilename.setText(fileName);
			
			// The path is saved under a mode-specific key that onCreate reads to pre-fill the next
			// visit; commit writes it before returning.
			if (mMode == MODE_EXPORT)
			{
				SharedPreferences prefs = getSharedPreferences("gym-book", MODE_PRIVATE);
				prefs.edit().putString("last-export-dir", fileName).commit();
			}
			else if (mMode == MODE_IMPORT)
			{
				SharedPreferences prefs = getSharedPreferences("gym-book", MODE_PRIVATE);
				prefs.edit().putString("last-import-file", fileName).commit();
			}
		}
	}
	
	/**
	 * Returns a new cursor that the caller must close; initExercises closes it after building its
	 * rows.
	 */
	private Cursor getExercises()
	{
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	return db.query("excersizes", new String[]{"*"}, null, null, null, null, "title");
	}
	
	/**
	 * Builds the rows in a fixed order: in import mode first an auto-setup checkbox that is kept
	 * outside mChecks and mColumns, then the date row, then one row per exercise.
	 */
	private void initExercises()
	{
		final LayoutInflater inf = getLayoutInflater();
		int ind = 0;
		CheckBox chkAutoSetup = null;

		mContainer.removeAllViews();
		mColumns.clear();

		//auto setup enable check box
		if (mMode == MODE_IMPORT) //import data checkbox will be just under filename
		{
			ind = 3;
			final View v = inf.inflate(R.layout.import_exercise_row, null);
			Preferences.setWhiteViewsStyles(ImportExport.this, v);
			v.setMinimumHeight(StatDBHelper.getDip(ImportExport.this, 60));
			EditText edit = (EditText)v.findViewById(R.id.csv_import_row_edit);
			edit.setVisibility(View.INVISIBLE);
			CheckBox check = (CheckBox)v.findViewById(R.id.csv_import_row_text);
			check.setText(getString(R.string.import_auto_mode));
			check.setChecked(false);
			
			chkAutoSetup = check;
			
			// Toggling auto setup hides or shows every exercise row; the date row carries a tag
			// and stays visible because its column number is still needed.
			check.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				public void onCheckedChanged(final CompoundButton buttonView,
						final boolean isChecked)
				{
					mAutoSetupExercises = isChecked;
					
					for (final CheckBox cbox: mChecks)
					{
						if (cbox.getTag() == null) //will not process first colum
							if (isChecked)
								cbox.setVisibility(View.GONE);
							else
								cbox.setVisibility(View.VISIBLE);
					}
					
					for (final EditText edit: mColumns)
					{
						if (edit.getTag() == null) //will not process first colum
							if (isChecked)
								edit.setVisibility(View.GONE);
							else
								edit.setVisibility(View.VISIBLE);
					}
				}
			});
			
			check.setEnabled(true);
			mContainer.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		}
		else
			ind = 2;
		
		{
			final View v = inf.inflate(R.layout.import_exercise_row, null);
			Preferences.setWhiteViewsStyles(ImportExport.this, v);
			CheckBox check = (CheckBox)v.findViewById(R.id.csv_import_row_text);
			EditText edit = (EditText)v.findViewById(R.id.csv_import_row_edit);
			check.setText(getString(R.string.csv_import_date));
			check.setChecked(true);
			check.setEnabled(false); //first column is always date
			// The tag marks the date row so the auto-setup listener skips it; the date field
			// itself is never disabled, so doImport and doExport always read its number.
			check.setTag(1);
			edit.setText("1"); //date is in the first column
			edit.setTag(1);
			mChecks.add(check);
			mColumns.add(edit);
			mContainer.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		}
		
		Cursor cursor = getExercises();
		
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
		{
			final View v = inf.inflate(R.layout.import_exercise_row, null);
			Preferences.setWhiteViewsStyles(ImportExport.this, v);
			CheckBox check = (CheckBox)v.findViewById(R.id.csv_import_row_text);
			final EditText edit = (EditText)v.findViewById(R.id.csv_import_row_edit);
			check.setText(Db.getString(cursor, "title"));
			if (mMode == MODE_EXPORT)
			{
				check.setChecked(true);
				edit.setEnabled(true);
			}
			else
				check.setChecked(false); //importing can check only first column
			
			edit.setEnabled(mMode == MODE_EXPORT);
			// In export mode the fields default to consecutive numbers from 2, so with every
			// exercise kept the cell order matches the header order in doExport; import fields
			// start empty and stay disabled until their box is checked.
			if (mMode == MODE_EXPORT)
				edit.setText(String.valueOf(ind));
			else
				edit.setText("");
			
			// Checking an exercise enables its field, which is what marks the column as used when
			// the numbers are read.
			check.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				public void onCheckedChanged(final CompoundButton buttonView,
						final boolean isChecked)
				{
					edit.setEnabled(isChecked);
				}
			});
			mChecks.add(check);
			mColumns.add(edit);
			mContainer.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			ind++;
		}
		cursor.close();
		
		// Set after all rows exist so the listener, firing on the change from false to true, hides
		// the exercise rows and turns on mAutoSetupExercises; import therefore starts in auto
		// mode.
		if (chkAutoSetup != null)
			chkAutoSetup.setChecked(true);
	}
	
	private void doImport()
	{
		if (mFilenameFull.length() == 0)
		{
			Toast.makeText(this, this.getString(R.string.csv_import_select), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Parses one entry per row in mColumns order; an enabled field with empty text stops with
		// a message and focuses it, while non-numeric text silently becomes -1.
		mColIndexes.clear();
		int ind = 0;
		for (final EditText e: mColumns)
		{
			final String sname = mChecks.get(ind).getText().toString(); //name of column
				
			int cind = -1;

			if (e.isEnabled()) //skip disabled fields
			{
				String indStr = e.getText().toString();
				try
				{
					cind = Integer.parseInt(indStr);
				}
				catch (Exception ex){}

				if (indStr.length() == 0)
				{
					e.requestFocus();
					Toast.makeText(this, this.getString(R.string.input_col_num) + ": " + sname, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			mColIndexes.add(cind);
			ind++;

			// Stops after index 0, the date row; saveRow then finds each exercise's column by
			// matching its title in mHeaderRow.
			if (mAutoSetupExercises) //auto setup, only the date column is needed
				break;
		}
		
		final ProgressDialog pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(this.getString(R.string.csv_import_in_progress));
        
        pd.show();
        
        try
	    {
	    	BufferedReader r = new BufferedReader(new FileReader(mFilenameFull));

	    	int count = 0;
	    	int rowIdx = 0;
	    	for (String line = r.readLine(); line != null; line = r.readLine())
	    	{
	    		// String.split drops trailing empty strings, so "12;;" gives one element and a
	    		// line of only separators gives none, which saveRow rejects.
	    		String[] vals = line.split(";");
	    		// The first line is kept as the header for auto setup but is still passed to
	    		// saveRow; it adds to count only if its date column parses as a date.
	    		if (rowIdx == 0)
	    			mHeaderRow = vals;
	    		if (saveRow(vals))
	    			count++;
	    		rowIdx++;
	    	}
	    	r.close();
	    	
	    	pd.dismiss();
	    	
	    	String msg = getString(R.string.csv_import_finished) + "\n";
	    	msg += (this.getString(R.string.csv_import_saved_rows) + ": " + String.valueOf(count));
	    	
	        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.import_activity).setMessage(msg);
	        
	        // Both confirming and cancelling the result dialog close the screen.
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
   	             public void onClick(DialogInterface dialog, int whichButton) {
   	            	ImportExport.this.finish();
   	             }
   	        });
	        
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
	        {
				public void onCancel(DialogInterface dialog)
				{
					ImportExport.this.finish();
				}
	        });

	        builder.show();
	    }
	    catch (Exception e)
	    {
	    	// Any read or database failure lands here and the screen stays open, so the user can
	    	// change the file or columns; with no message text at all, a fixed text is shown.
	    	String msg = e.getLocalizedMessage();
	    	if (msg == null)
	    		msg = e.getMessage();
	    	Toast.makeText(this, msg == null ? "Import error" : (this.getString(R.string.csv_import_error) + ". " + msg), Toast.LENGTH_SHORT).show();
	    }
	    pd.dismiss();
	}
	
	private void doExport()
	{
		if (mFilenameFull.length() == 0)
		{
			Toast.makeText(this, this.getString(R.string.csv_export_select_folder), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Same parsing as doImport but over every row, since export needs a column number for each
		// exercise.
		mColIndexes.clear();
		{
			int ind = 0;
			for (final EditText e: mColumns)
			{
				final String sname = mChecks.get(ind).getText().toString(); //name of column
					
				int cind = -1;

				if (e.isEnabled()) //skip disabled fields
				{
					final String indStr = e.getText().toString();
					try
					{
						cind = Integer.parseInt(indStr);
					}
					catch (Exception ex){}

					if (indStr.length() == 0)
					{
						e.requestFocus();
						Toast.makeText(this, this.getString(R.string.input_col_num) + ": " + sname, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				mColIndexes.add(cind);
				ind++;
			}
		}
		
		// Builds a name from day, month (Calendar months start at 0, hence + 1), year, hour and
		// minute, none zero-padded, so minute 7 ends in "-7".
		final Calendar c = Calendar.getInstance();
		String fileSuffix = "gym_book_";
		fileSuffix += String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + "-";
		fileSuffix += String.valueOf(c.get(Calendar.MONTH) + 1) + "-";
		fileSuffix += String.valueOf(c.get(Calendar.YEAR)) + "-";
		fileSuffix += String.valueOf(c.get(Calendar.HOUR_OF_DAY)) + "-";
		fileSuffix += String.valueOf(c.get(Calendar.MINUTE));
		fileSuffix += ".csv";
		
		final ProgressDialog pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(this.getString(R.string.csv_export_in_progress));
        pd.show();
        
        // The folder path and the name are joined with no separator added, so the file lands
        // inside the folder only if the stored path ends in one.
        final String fname = mFilenameFull + fileSuffix;
        
        try
	    {
		    // A Russian language setting writes the file in CP-1251, any other setting in UTF-8.
		    final String charSet = Preferences.getLang(this).equals("ru") ? "CP-1251" : "UTF-8";
		    
		    BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fname), charSet));
	    	
	    	//write exercises
	    	final SQLiteDatabase db = dbHelper.getReadableDatabase();
	    	// One output line per stat row, lowest checkpoint value first.
	    	final Cursor cur = db.query("stat", new String[]{"*"}, null, null, null, null, "checkpoint");
	    	final List<String> vals = new LinkedList<String>();
	    	final StringBuilder sb = new StringBuilder();

	    	// The header is the checkpoint caption followed by the titles of enabled exercises in
	    	// title order, each followed by ";".
	    	vals.add(this.getString(R.string.checkpoint));
	    	for (mExercises.moveToFirst(); !mExercises.isAfterLast(); mExercises.moveToNext())
	    	{
	    		if (mColumns.get(mExercises.getPosition() + 1).isEnabled())
	    			vals.add(Db.getString(mExercises, "title"));
	    	}
	    	
	    	for (String v: vals)
	    		sb.append(v + ";");
	    	w.write(sb.toString() + "\n");

	    	final Calendar calendar = Calendar.getInstance();
	    	long cpoint;
	    	
	    	int count = 0;
	    	for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
	    	{
	    		final long statId = cur.getLong(cur.getColumnIndex("_id")); 
	    		vals.clear();
	    		// Each data line starts as one empty cell for the date plus one per enabled
	    		// exercise, so its width equals the header's; cells are then filled by column
	    		// number.
	    		vals.add("");
	    		
    	    	for (mExercises.moveToFirst(); !mExercises.isAfterLast(); mExercises.moveToNext())
    	    	{
    	    		if (mColumns.get(mExercises.getPosition() + 1).isEnabled())
    	    			vals.add("");
    	    	}
    	    	
		    	cpoint = cur.getLong(cur.getColumnIndex("checkpoint"));
		    	calendar.setTimeInMillis(cpoint);
	    		String sval;
	    		
		    	// Formats the checkpoint as DD.MM.YYYY with a two-digit day and month, the
		    	// dd.mm.yyyy form saveRow reads back.
		    	sval = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)); // day
		    	if (sval.length() < 2)
		    		sval = "0" + sval;
		    	sval += ".";
		    	
		    	String s = String.valueOf(calendar.get(Calendar.MONTH) + 1); // month
		    	if (s.length() < 2)
		    		s = "0" + s;
		    	sval += s + ".";
		    	
		    	sval += String.valueOf(calendar.get(Calendar.YEAR)); // year
	    		
	    		{
	        		final int idx = mColIndexes.get(0);
	        		// A date column number of 0 or less, as from a non-numeric entry, falls back
	        		// to the first cell.
	        		if (idx > 0)
	        			vals.set(idx - 1, sval);
	        		else
	        			vals.set(0, sval); //first column for date
	    		}
	    		
	    		//save results to columns
	    		for (mExercises.moveToFirst(); !mExercises.isAfterLast(); mExercises.moveToNext())
	    		{
	    			final long excerId = mExercises.getLong(mExercises.getColumnIndex("_id"));
	    			
	    			if (!mColumns.get(mExercises.getPosition() + 1).isEnabled())
	    				continue;
	    			
	    			final int colInd = mColIndexes.get(mExercises.getPosition() + 1);
	    			// A column number of 0 or below leaves the cell empty; a number larger than
	    			// the row width throws, and the catch below reports it.
	    			if (colInd <= 0)
	    				continue;

	    			String strVal = "";
	    			
		    		// Reads only the first results row for this checkpoint and exercise; any
		    		// further rows for the same pair are not written.
		    		final Cursor res = db.query("results", new String[]{"*"}, "(stat_id=?) and (excer_id=?)", new String[]{String.valueOf(statId), String.valueOf(excerId)},
		    				null, null, null);
		    		if (res.moveToFirst())
		    		{
	    				final float f = res.getFloat(res.getColumnIndex("weight"));
	    				final String weight = StatDBHelper.getNormalFloat(f);
	    				// A zero weight leaves the cell empty; otherwise repeats above 0 are
	    				// appended after "x", so weight text W with 8 repeats gives "Wx8", which
	    				// saveRow splits back at the "x".
	    				if (!weight.equals("0"))
	    				{
	    					int repeats = res.getInt(res.getColumnIndex("repeats"));
	    					
	    					String sRepeats = String.valueOf(repeats);
	    					
	    					strVal = weight + (repeats > 0 ? ("x" + sRepeats) : "");
	    				}
	    		
		    		}
		    		res.close();
		    		
	    			vals.set(colInd - 1, strVal);
	    		}
	    		
	    		sb.setLength(0);
		    	for (String v: vals)
		    		sb.append(v + ";");
		    	w.write(sb.toString() + "\n");
		    	
	    		count++;
	    	}
	    	w.close();
	    	cur.close();
	    	
	    	pd.dismiss();
	    	
	    	String msg = getString(R.string.csv_export_finished) + "\n";
	    	msg += (this.getString(R.string.csv_export_saved_rows) + ": " + String.valueOf(count));
	    	
	        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.export_title).setMessage(msg);
	        
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
   	             public void onClick(DialogInterface dialog, int whichButton) {
   	            	 // Confirming hands the file to Db.sendFileAs before closing; cancelling only
   	            	 // closes.
   	            	 Db.sendFileAs(ImportExport.this, fname);
   	            	ImportExport.this.finish();
   	             }
   	        });
	        
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
	        {
				public void onCancel(DialogInterface dialog)
				{
		   	        	ImportExport.this.finish();
				}
	        });

	        builder.show();
	    }
	    catch (Exception e)
	    {
	    	// Same error path and captions as import; the screen stays open.
	    	String msg = e.getLocalizedMessage();
	    	if (msg == null)
	    		msg = e.getMessage();
	    	Toast.makeText(this, msg == null ? "Import error" : (this.getString(R.string.csv_import_error) + ". " + msg), Toast.LENGTH_SHORT).show();
	    }
	    pd.dismiss();
	}
	
	/**
	 * ID_OPEN_FILE identifies the picker result in onActivityResult; the other two identify the
	 * menu entries added in onCreateOptionsMenu.
	 */
	private static final int ID_OPEN_FILE = 0;
	private static final int ID_CHECK_ALL = 1;
	private static final int ID_UNCHECK_ALL = 2;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, ID_CHECK_ALL, 0, this.getString(R.string.check_all));
		menu.add(0, ID_UNCHECK_ALL, 0, this.getString(R.string.uncheck_all));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == ID_CHECK_ALL)
		{
			final Iterator<CheckBox> it = mChecks.iterator();
			it.next(); //will not check first box (date column)
			// setChecked runs each box's listener, so the fields are enabled or disabled along
			// with their boxes; boxes hidden by auto setup are changed too.
			while (it.hasNext())
				it.next().setChecked(true);
		}
		else if (item.getItemId() == ID_UNCHECK_ALL)
		{
			final Iterator<CheckBox> it = mChecks.iterator();
			it.next(); //will not uncheck first box (date column)
			while (it.hasNext())
				it.next().setChecked(false);
		}

		return super.onOptionsItemSelected(item);
	}
	
    /**
     * Turns one split line into a checkpoint and its results and returns whether a checkpoint was
     * made; false means the line is empty or its date cell is missing or malformed.
     */
    private boolean saveRow(final String[] vals)
    {
    	if (vals.length == 0)
    		return false;
    	
		String sval;

    	final Calendar calendar = Calendar.getInstance();
    	
    	{
    		final int idx = mColIndexes.get(0);
    		// mColIndexes.get(0) is the 1-based date column, so column 1 reads vals[0]; a column
    		// beyond the end of the line rejects the line.
    		if (idx > 0 && idx - 1 < vals.length)
    			sval = vals[idx - 1];
    		else
    			return false;
    	}
    	
    	//format: DD.MM.YYYY or YYYY.MM.DD
    	sval = sval.replace("/", ".");
    	// "/" and "-" become "." so slashes, dashes and dots are all accepted as date separators.
    	sval = sval.replace("-", ".");

    	final String[] parts = sval.split("\\.");
    	if (parts.length != 3)
    		return false;
    	
    	int day = -1;
    	int month = -1;
    	int year = -1;

    	// Parts are classified by digit count, 2-2-4 or 4-2-2; any other shape, including a
    	// one-digit day, keeps the -1 markers and rejects the line, as does a part that is not a
    	// number.
    	if (parts[0].length() == 2 && parts[1].length() == 2 && parts[2].length() == 4) //dd.mm.yyyy
    	{
    		try
    		{
        		day = Integer.parseInt(parts[0]);
        		month = Integer.parseInt(parts[1]);
        		year = Integer.parseInt(parts[2]);
    		}
    		catch (Exception e) {}
    	}
    	else if (parts[0].length() == 4 && parts[1].length() == 2 && parts[2].length() == 2) //yyyy.mm.dd
    	{
    		try
    		{
        		year = Integer.parseInt(parts[0]);
        		month = Integer.parseInt(parts[1]);
        		day = Integer.parseInt(parts[2]);
    		}
    		catch (Exception e) {}
    	}

    	if (day == -1 || month == -1 || year == -1)
    		return false;
    	
		// Calendar months start at 0, hence month - 1; the default Calendar is lenient, so a day
		// or month out of range rolls into the next month or year rather than failing.
		calendar.set(year, month - 1, day);
		
		//reset time
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		// Midnight local time is the checkpoint value, so every line for the same day maps to the
		// same stat row through insertCheckpoint.
		final long cpoint = insertCheckpoint(calendar.getTimeInMillis()); //returns checkpoint ID

    	ContentValues cvals = new ContentValues();
    	
		for (mExercises.moveToFirst(); !mExercises.isAfterLast(); mExercises.moveToNext())
		{
			final long excerId = mExercises.getLong(mExercises.getColumnIndex("_id"));
			
			int colInd;
			
			if (mAutoSetupExercises)
			{
				//search column
				String excerName = Db.getString(mExercises, "title");
				colInd = -1;
				// Exact, case-sensitive title match; the first matching header cell wins, and a
				// title absent from the header skips the exercise.
				for (int i = 0; i < mHeaderRow.length; i++)
				{
					if (mHeaderRow[i].equals(excerName))
					{
						colInd = i;
						break;
					}
				}
			}
			else
			{
				try
				{
					// Column numbers are 1-based, so subtracting 1 gives the array index; a
					// disabled field's -1 becomes -2 and is skipped below, and the catch covers an
					// index past the end of mColIndexes.
					colInd = mColIndexes.get(mExercises.getPosition() + 1) - 1;
				}
				catch (Exception e)
				{
					colInd = -1;
				}
			}
			
			if (colInd <= -1)
				continue;
			
			if (colInd >= vals.length)
				continue;
			
			String strWeight = "0";
			String strRepeats = "0";

			// Weight and repeats may be separated by x, *, -, : or U+FFFD; "60x8" splits into 60
			// and 8, "60" alone gives weight 60 with 0 repeats, and an empty cell fails to parse
			// and is skipped.
			final String[] results = vals[colInd].replace("x", ":").replace("\ufffd", ":").replace("*", ":").replace("-", ":").split(":"); //separators between weight and repeats

			// With three or more parts both values stay "0", so the row is stored with zero weight
			// and zero repeats.
			if (results.length == 1)
			{
				strWeight = results[0].trim();
			}
			else if (results.length == 2)
			{
				strWeight = results[0].trim();
				strRepeats = results[1].trim();
			}
			
			float weight;
			int repeats;
			try
			{
				weight = Float.parseFloat(strWeight);
				repeats = Integer.parseInt(strRepeats);
			}
			catch (Exception e)
			{
				continue;
			}
			
			cvals.clear();
			cvals.put("excer_id", excerId);
			cvals.put("stat_id", cpoint);
			cvals.put("weight", weight);
			cvals.put("repeats", repeats);
			
	    	// Each parsed cell becomes one results row tied to the checkpoint id; a line with a
	    	// valid date but no usable cells still returns true.
	    	dbHelper.getWritableDatabase().insert("results", null, cvals);
		}
		
		return true;
    }
    
    /**
     * returns checkpoint row ID
     */
    private long insertCheckpoint(long point)
    {
    	// Looks for a stat row with this exact millisecond value and returns its id, so repeated
    	// imports of one date reuse a single checkpoint.
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	Cursor cur = db.query("stat", new String[]{"_id"}, "checkpoint=" + String.valueOf(point), null, null, null, null);
    	if (cur.moveToFirst())
    	{
    		long id = cur.getLong(cur.getColumnIndex("_id"));
    		cur.close();
    		return id;
    	}
    	cur.close();

    	ContentValues cvals = new ContentValues();
    	
		cvals.put("checkpoint", point);
    	
    	// Otherwise inserts a new row; SQLiteDatabase.insert returns the new row id, or -1 on
    	// failure.
    	return dbHelper.getWritableDatabase().insert("stat", null, cvals);
    }

}
