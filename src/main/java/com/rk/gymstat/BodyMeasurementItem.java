/*
 * Shows and edits one body-measurement record: weight, height, girths, body fat, a note, a date
 * and up to three photos. onCreate reads an ID extra. A positive ID loads that body_stats row with
 * its thumbnails; otherwise the form is prefilled from the newest row without photos or note.
 * Tapping a preview picks one of three photo slots, and gallery or camera results fill that slot
 * and set its change flag. On save, the numbers and small JPEG thumbnails go to body_stats, while
 * larger JPEGs go to an images row linked by bodystat_id.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * Screen for one body_stats row. mId selects insert or update, and mActivePhotoEditIndex routes
 * every photo action to one of the three preview slots.
 */
public class BodyMeasurementItem extends Activity {

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int ID_SELECT_IMAGE = 0;
	private static final int ID_CAMERA_IMAGE = 1;
	
	/**
	 * Cursor from preset or load. It is closed right after loading, but save still asks it which
	 * calves column name exists.
	 */
	private Cursor mTable;
	private ProgressDialog mProgressDialog = null;	
	
	private Context mContext;
	private TextView mWeightLabel;
	private EditText mWeight;
	private EditText mHeight;
	private EditText mChest;
	private EditText mWaist;
	private EditText mArm;
	private EditText mThighs;
	private EditText mHips;
	private EditText mCalves;
	private EditText mForearms;
	private EditText mShoulders;
	private EditText mNeck;
	private EditText mBodyfat;
	private EditText mNote;
	/**
	 * Measurement date in epoch milliseconds. It is stored in the checkpoint column.
	 */
	private long mDate;
	private ImageView mPreview;
	private ImageView mPreview2;
	private ImageView mPreview3;
	/**
	 * Target of the camera capture or result of the gallery pick. It is kept in the saved instance
	 * state so it survives the activity being recreated while the camera app is open.
	 */
	private Uri mImageUri = null;
	/**
	 * Set when slot 1 receives a new image or is cleared. save only writes or removes photo data
	 * for slots whose flag is set.
	 */
	private boolean mImageChanged = false;
	private boolean mImageChanged2 = false;
	private boolean mImageChanged3 = false;
	/**
	 * 0 when no slot is chosen, otherwise 1 to 3 for the preview tapped last in
	 * OnBodyMeasPhotoClick.
	 */
	private int mActivePhotoEditIndex = 0;	
	private BodyDBHelper mDatabase;
	/**
	 * Row _id being edited. A value of 0 or less means a new record is inserted on save.
	 */
	private int mId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Preferences.localize(this);
		setContentView(R.layout.body_measurement_item);
		TextView caption=(TextView)findViewById(R.id.view_caption);
		if(caption != null)caption.setText(R.string.measurement_1);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		mContext = this;
		// Helper for the body_stats database. It is closed in onDestroy.
		mDatabase = new BodyDBHelper(this, "body_stats", null, BodyDBHelper.DB_VERSION);
		
		Preferences.setBackground(this, R.id.background_view);

		mImageUri = null;
		mPreview = (ImageView) findViewById(R.id.imageBodyMeasurePreview);
		mPreview2 = (ImageView) findViewById(R.id.imageBodyMeasurePreview2);
		mPreview3 = (ImageView) findViewById(R.id.imageBodyMeasurePreview3);

		initControls();

		// Label text is the short weight caption followed by the unit name from Preferences.
		mWeightLabel.setText(getString(R.string.weight_short)+", " + Preferences.getWeightMeasure(this, false));
		
		// Converts 150 dp to pixels, so each preview is bounded to that square while keeping its
		// aspect ratio.
		int dip = StatDBHelper.getDip(this, 150);
		mPreview.setMaxWidth(dip);
		mPreview.setMaxHeight(dip);
		mPreview.setAdjustViewBounds(true);
		
		mPreview2.setMaxWidth(dip);
		mPreview2.setMaxHeight(dip);
		mPreview2.setAdjustViewBounds(true);		
		
		mPreview3.setMaxWidth(dip);
		mPreview3.setMaxHeight(dip);
		mPreview3.setAdjustViewBounds(true);				
		
		// The launching intent must carry extras with an int ID. A missing ID reads as 0 and gives
		// a new record.
		mId = getIntent().getExtras().getInt("ID");
		
		if(mId<=0){
			preset();
		} else {
			load();
		}
		
		// ###################### END ON CREATE ########################
	}

	/**
	 * Looks up every input view once. These fields are read by loadFromCursor and save, so this
	 * must run before either of them.
	 */
	private void initControls(){
		mWeightLabel = (TextView)findViewById(R.id.body_meas_weight_label);	
		mWeight = (EditText) findViewById(R.id.body_meas_weight);
		mHeight = (EditText) findViewById(R.id.body_meas_height);
		mChest = (EditText) findViewById(R.id.body_meas_chest);
		mWaist = (EditText) findViewById(R.id.body_meas_waist);
		mArm = (EditText) findViewById(R.id.body_meas_arm);
		mThighs = (EditText) findViewById(R.id.body_meas_thighs);
		mHips = (EditText) findViewById(R.id.body_meas_hips);
		mCalves = (EditText) findViewById(R.id.body_meas_calves);
		mForearms = (EditText) findViewById(R.id.body_meas_forearms);
		mShoulders = (EditText) findViewById(R.id.body_meas_shoulders);
		mNeck = (EditText) findViewById(R.id.body_meas_neck);
		mBodyfat = (EditText) findViewById(R.id.body_meas_body_fat);
		mNote = (EditText) findViewById(R.id.body_meas_comment);		
	}
	
	
	/**
	 * Opens a chooser for any image content. The picked Uri comes back in onActivityResult under
	 * ID_SELECT_IMAGE.
	 */
	public void onGetImageFromGallery(View v) {
		Intent photoPickerIntent = new Intent();
		photoPickerIntent.setType("image/*");
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"),
				ID_SELECT_IMAGE);
	}

	/**
	 * Inserts an empty MediaStore image row first to obtain a content Uri, then asks the camera
	 * app to write its output there through EXTRA_OUTPUT.
	 */
	public void onGetImageFromCamera(View v) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "new-photo-name.jpg");
		values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
		mImageUri = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		Intent startCustomCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		startCustomCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
		startCustomCameraIntent.putExtra("android.intent.extra.videoQuality", 1);
		startActivityForResult(startCustomCameraIntent, ID_CAMERA_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Cancelled or failed results are ignored, so the slot keeps its previous image and its
		// flag.
		if (resultCode == RESULT_OK) {
			// The slot's change flag is set before decoding. A pick that fails to decode still
			// counts as a change.
			if (requestCode == ID_SELECT_IMAGE) {
				if (mActivePhotoEditIndex == 1)
					mImageChanged = true;
				else if (mActivePhotoEditIndex == 2)
					mImageChanged2 = true;
				else if (mActivePhotoEditIndex == 3)
					mImageChanged3 = true;
				mImageUri = resultData.getData();
				if (mImageUri != null) {
					setImage(mImageUri);
				}
			}
			if (requestCode == ID_CAMERA_IMAGE) {
				if (mActivePhotoEditIndex == 1)
					mImageChanged = true;
				else if (mActivePhotoEditIndex == 2)
					mImageChanged2 = true;
				else if (mActivePhotoEditIndex == 3)
					mImageChanged3 = true;
				// mImageUri is the Uri inserted before launching the camera, or the one restored
				// from saved state. Only when it is null does this fall back to the newest image
				// in the gallery.
				if (mImageUri != null) {
					setImage(mImageUri);
				} else {
					File image = getLatestSavedImage();
					if (image != null) {
						mImageUri = Uri.fromFile(image);
						if (mImageUri != null) {
							setImage(mImageUri);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Newest external image by DATE_ADDED. Its DATA column is read as a file path; returns null
	 * when the query is empty or fails.
	 */
	private File getLatestSavedImage(){
		String[] columns = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
		Cursor c = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.DATE_ADDED+" DESC");
		if(c!=null && c.moveToFirst()){
			return new File(c.getString(0));
		}
		return null;
	}

    /**
     * Resolves a content Uri to the file path in its DATA column. When the lookup yields null, it
     * returns the Uri's own path instead.
     */
    public String getPath(Uri uri) {
        String res = null;
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);

        if(cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            res = cursor.getString(column_index);
        }
        if(res==null)
           	res = uri.getPath();
         
        return res;
    }	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only ids, the date, the active slot and the pending Uri are kept. Preview bitmaps and
		// the change flags are not part of this state.
		outState.putInt("mId", mId);
		outState.putLong("mDate", mDate);
		outState.putInt("mActivePhotoEditIndex", mActivePhotoEditIndex);
		outState.putParcelable("mImageUri", mImageUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate, so these values replace what load or preset set, including a date
		// the user had picked.
		mId = savedInstanceState.getInt("mId");
		mDate = savedInstanceState.getLong("mDate");
		mActivePhotoEditIndex = savedInstanceState.getInt("mActivePhotoEditIndex");
		mImageUri = savedInstanceState.getParcelable("mImageUri");
	}

	/**
	 * Saves before finishing, so the caller sees RESULT_OK only after the rows are written.
	 */
	public void onSaveClick(View view) {
		save();
		setResult(RESULT_OK);
		finish();
	}
	
	public void onCancelClick(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void onSelectDateClick(View view) {

		// Stores the chosen day at local midnight. Month is zero-based as both DatePicker and
		// Calendar use it.
		DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar c = Calendar.getInstance();
				// This set call leaves the milliseconds from getInstance untouched, so the field
				// setters below zero them, including milliseconds.
				c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				mDate = c.getTimeInMillis();
				updateDateCaption();
			}

		};

		// Opens the picker on the day held in mDate.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(mDate);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog dialog = new DatePickerDialog(mContext, callBack, year, month, day);
		dialog.show();
	}

	private void updateDateCaption() {
		((TextView) findViewById(R.id.body_meas_date)).setText(StatDBHelper
				.getNormalDateString(this, mDate));
	}

	/**
	 * Writes the measurements, then photos in two tables. Thumbnails go into the photo_thumb
	 * columns of body_stats, and full images go into the photo columns of images keyed by
	 * bodystat_id.
	 */
	private void save() {

		ContentValues values = new ContentValues();
		values.put("checkpoint", mDate);
		values.put("arms", getFloat(mArm));
		values.put("body_fat",getFloat(mBodyfat));
		// Writes calves under whichever of the two column names the table has. If neither exists,
		// the value is not saved.
		if(mTable.getColumnIndex("calves")>=0)
			values.put("calves",getFloat(mCalves));
		else if(mTable.getColumnIndex("\u0441alves")>=0)
			values.put("\u0441alves",getFloat(mCalves));
		
		values.put("chest",getFloat(mChest));
		values.put("forearms",getFloat(mForearms));
		// Column name is spelled heigth in the table and must match it as written.
		values.put("heigth",getFloat(mHeight));
		values.put("hips",getFloat(mHips));
		values.put("neck",getFloat(mNeck));
		values.put("shoulders",getFloat(mShoulders));
		values.put("thighs",getFloat(mThighs));
		values.put("waist",getFloat(mWaist));
		values.put("weight",getFloat(mWeight));
		values.put("note",mNote.getText().toString());
		// Previews are cast to BitmapDrawable. A null drawable marks an empty slot.
		BitmapDrawable drawable = (BitmapDrawable) mPreview.getDrawable();
		BitmapDrawable drawable2 = (BitmapDrawable) mPreview2.getDrawable();
		BitmapDrawable drawable3 = (BitmapDrawable) mPreview3.getDrawable();
		// A slot that was cleared loses its thumbnail and its full photo.
		ContentValues cleared = new ContentValues();
		if (mImageChanged && drawable == null) { values.putNull("photo_thumb"); cleared.putNull("photo"); }
		if (mImageChanged2 && drawable2 == null) { values.putNull("photo_thumb2"); cleared.putNull("photo2"); }
		if (mImageChanged3 && drawable3 == null) { values.putNull("photo_thumb3"); cleared.putNull("photo3"); }
		// Clearing is applied to images only for an existing record. A new record has no images
		// row yet.
		if (cleared.size() > 0 && mId > 0)
			mDatabase.getWritableDatabase().update("images", cleared, "bodystat_id=?",
					new String[] { String.valueOf(mId) });
		
		if ((mImageChanged && drawable != null)
				|| (mImageChanged2 && drawable2 != null) ||
				(mImageChanged3 && drawable3 != null) ) { // new photo loaded
			
			if (mImageChanged && drawable != null) {
				byte[] imagePhotoThumb = getImagePhotoThumb(mPreview);
				values.put("photo_thumb", imagePhotoThumb);
			}
			if (mImageChanged2 && drawable2 != null) {
				byte[] imagePhotoThumb = getImagePhotoThumb(mPreview2);
				values.put("photo_thumb2", imagePhotoThumb);
			}
			if (mImageChanged3 && drawable3 != null) {
				byte[] imagePhotoThumb = getImagePhotoThumb(mPreview3);
				values.put("photo_thumb3", imagePhotoThumb);
			}			
						
			// The body_stats row is saved first because its id is needed as bodystat_id for the
			// images row.
			int id = saveToDatabase(values);
			
			// values2 holds only the changed slots' full images, so an update leaves the other
			// slots' photo columns as they were.
			ContentValues values2 = new ContentValues();
			if (mImageChanged && drawable != null)
				values2.put("photo", getImagePhotoBytes(drawable));
			if (mImageChanged2 && drawable2 != null)
				values2.put("photo2", getImagePhotoBytes(drawable2));
			if (mImageChanged3 && drawable3 != null)
				values2.put("photo3", getImagePhotoBytes(drawable3));			
			SQLiteDatabase db = mDatabase.getReadableDatabase();
			Cursor c = db.rawQuery("select _id from images where bodystat_id=?",
					new String[] { String.valueOf(id) });
			// Updates the existing images row if there is one; otherwise inserts a new row linked
			// to the record.
			if (c.getCount() > 0) {
				db = mDatabase.getWritableDatabase();
				db.update("images", values2, "bodystat_id=?",
						new String[] { String.valueOf(id) });
			} else {
				values2.put("bodystat_id", id);
				db = mDatabase.getWritableDatabase();
				db.insert("images", null, values2);
			}
			c.close();
				
			// Drops the bitmaps from the previews once they are stored; the activity finishes
			// right after save.
			mPreview.setImageDrawable(null);
			mPreview2.setImageDrawable(null);
			mPreview3.setImageDrawable(null);
			
		} else { // no new photo loaded
			
			// Runs when no changed preview holds an image. If all three previews are empty on an
			// existing record, the images row is deleted and all three thumbnail columns are set
			// to NULL.
			if (drawable == null && drawable2 == null && drawable3 == null && mId > 0) {
				// remove existing photos
				SQLiteDatabase db = mDatabase.getWritableDatabase();
				db.delete("images", "bodystat_id=?",
						new String[] { String.valueOf(mId) });
				values.remove("photo_thumb");
				values.putNull("photo_thumb");
				
				values.remove("photo_thumb2");
				values.putNull("photo_thumb2");
				
				values.remove("photo_thumb3");
				values.putNull("photo_thumb3");				
			}
			// Updates or inserts the row without touching any images row, except for the full
			// removal above.
			saveToDatabase(values);
		}		
	}	
	
	/**
	 * Thumbnail is the preview bitmap resized to 256 px wide and stored as JPEG at quality 65.
	 * Only the resized copy is recycled, not the bitmap still shown in the preview.
	 */
	private byte[] getImagePhotoThumb(ImageView preview) {

		BitmapDrawable drawable = (BitmapDrawable) preview.getDrawable();

		Bitmap b = drawable.getBitmap();
		int width = 256;

		Bitmap bitmap = resizeBitmap(b, width);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 65, baos);
		byte[] imageAsBytes = baos.toByteArray();

		bitmap.recycle();

		return imageAsBytes;
	}

	/**
	 * Full photo is capped at 1280 px wide; narrower images are compressed as they are, at JPEG
	 * quality 75.
	 */
	private byte[] getImagePhotoBytes(BitmapDrawable drawable) {
		Bitmap b = drawable.getBitmap();
		Bitmap bitmap;

		int width = 1280;
		if (b.getWidth() > width) {
			bitmap = resizeBitmap(b, width);
		} else {
			bitmap = b;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
		return baos.toByteArray();
	}
		
	/**
	 * Returns the new row id from insert for a new record, or mId after an update. mId itself is
	 * not changed here.
	 */
	private int saveToDatabase(ContentValues values){
		int savedId;
		if (mId <= 0) {
			savedId = (int) mDatabase.getWritableDatabase().insert("body_stats", null, values);
		} else {
			savedId = mId;
			mDatabase.getWritableDatabase().update("body_stats", values, "_id=?",
					new String[] { String.valueOf(mId) });
		}
		return savedId;
	}
	
	/**
	 * New record: the date is now and the fields copy the newest record's numbers. Photos and note
	 * are not copied. An empty table leaves the fields blank.
	 */
	private void preset(){
		mDate = Calendar.getInstance().getTimeInMillis();
		mTable = mDatabase.getReadableDatabase().rawQuery(
				"select * from body_stats order by checkpoint desc", null);
		if (mTable.moveToFirst()) {
			loadFromCursor(mTable, false);
		}
		mTable.close();
		updateDateCaption();		
	}
	
	/**
	 * Existing record: the stored checkpoint replaces the current time when the row exists. A
	 * missing row leaves today's date and empty fields.
	 */
	private void load(){
		mDate = Calendar.getInstance().getTimeInMillis();
		mTable = mDatabase.getReadableDatabase().rawQuery(
				"select * from body_stats where _id=?",
				new String[] { String.valueOf(mId) });
		if (mTable.moveToFirst()) {
			mDate = mTable.getLong(mTable.getColumnIndex("checkpoint"));			
			loadFromCursor(mTable, true);
		}
		mTable.close();
		updateDateCaption();			
	}
	
	/**
	 * Each number is shown through StatDBHelper.getNormalFloat with 0 shown as empty and commas
	 * turned into dots, so getFloat can read it back. Thumbnails and the note load only when
	 * loadPhotos is true.
	 */
	private void loadFromCursor(Cursor table, boolean loadPhotos) {
		String value = StatDBHelper.getNormalFloat(table.getFloat(table
				.getColumnIndex("weight")));
		if (value.equals("0"))
			value = "";
		value = value.replace(",", ".");
		mWeight.setText(value);

		value = StatDBHelper.getNormalFloat(table.getFloat(table
				.getColumnIndex("heigth")));
		if (value.equals("0"))
			value = "";
		value = value.replace(",", ".");
		mHeight.setText(value);

		value = StatDBHelper.getNormalFloat(table.getFloat(table
				.getColumnIndex("chest")));
		if (value.equals("0"))
			value = "";
		value = value.replace(",", ".");		
		mChest.setText(value);
		
		value = StatDBHelper.getNormalFloat(table.getFloat(table
				.getColumnIndex("waist")));
		if (value.equals("0"))
			value = "";
		value = value.replace(",", ".");		
		mWaist.setText(value);		
		
		value = StatDBHelper.getNormalFloat(table.getFloat(table
				.getColumnIndex("arms")));
		if (value.equals("0"))
			value = "";
		value = value.replace(",", ".");		
		mArm.setText(value);
		
		value = StatDBHelper.getNormalFloat(table.getFloat(table
				.getColumnIndex("thighs")));
		if (value.equals("0"))
			value = "";
		value = value.replace(",", ".");		
		mThighs.setText(value);	
		
		value = StatDBHelper.getNormalFloat(table.getFloat(table
				.getColumnIndex("hips")));
		if (value.equals("0"))
			value = "";
		value = value.replace(",", ".");		
		mHips.setText(value);		
		
		try {
			// Both calves column names are tried. If both exist, the plain calves value read
			// second wins.
			int index=table.getColumnIndex("\u0441alves");
			if(index>=0){
				value = StatDBHelper.getNormalFloat(table.getFloat(index));
				if (value.equals("0"))
					value = "";
				value = value.replace(",", ".");		
				mCalves.setText(value);
			}
		}catch(Exception ex){
			
		}
		try {
			int index=table.getColumnIndex("calves");
			if(index>=0){
				value = StatDBHelper.getNormalFloat(table.getFloat(index));
				if (value.equals("0"))
					value = "";
				value = value.replace(",", ".");		
				mCalves.setText(value);
			}
		}catch(Exception ex){
			
		}				
		value = StatDBHelper.getNormalFloat(table.getFloat(table
				.getColumnIndex("forearms")));
		if (value.equals("0"))
			value = "";
		value = value.replace(",", ".");		
		mForearms.setText(value);
		
		value = StatDBHelper.getNormalFloat(table.getFloat(table
				.getColumnIndex("shoulders")));
		if (value.equals("0"))
			value = "";
		value = value.replace(",", ".");		
		mShoulders.setText(value);
		
		value = StatDBHelper.getNormalFloat(table.getFloat(table
				.getColumnIndex("neck")));
		if (value.equals("0"))
			value = "";
		value = value.replace(",", ".");		
		mNeck.setText(value);
		
		value = StatDBHelper.getNormalFloat(table.getFloat(table
				.getColumnIndex("body_fat")));
		if (value.equals("0"))
			value = "";
		value = value.replace(",", ".");		
		mBodyfat.setText(value);	
		
		if (loadPhotos) {
			// A thumbnail that fails to decode is skipped silently and its slot stays empty.
			if (!table.isNull(table.getColumnIndex("photo_thumb"))) {
				try {
					byte[] imagePhotoThumb = table.getBlob(table
							.getColumnIndex("photo_thumb"));
					Bitmap bitmap = BitmapFactory
							.decodeByteArray(imagePhotoThumb, 0, imagePhotoThumb.length);
					mPreview.setImageBitmap(bitmap);
				} catch (Exception ex) {

				}
			}
		}
		if (loadPhotos) {
			if (!table.isNull(table.getColumnIndex("photo_thumb2"))) {
				try {
					byte[] imagePhotoThumb = table.getBlob(table
							.getColumnIndex("photo_thumb2"));
					Bitmap bitmap = BitmapFactory
							.decodeByteArray(imagePhotoThumb, 0, imagePhotoThumb.length);
					mPreview2.setImageBitmap(bitmap);
				} catch (Exception ex) {

				}
			}
		}
		
		if (loadPhotos) {
			if (!table.isNull(table.getColumnIndex("photo_thumb3"))) {
				try {
					byte[] imagePhotoThumb = table.getBlob(table
							.getColumnIndex("photo_thumb3"));
					Bitmap bitmap = BitmapFactory
							.decodeByteArray(imagePhotoThumb, 0, imagePhotoThumb.length);
					mPreview3.setImageBitmap(bitmap);
				} catch (Exception ex) {

				}
			}
		}		
		
		if (loadPhotos) {
			String note = Db.getString(table, "note");
			mNote.setText(note);
		}
	}	
	
	/**
	 * Parses the field text, retrying once with commas changed to dots. For example, "72,5" gives
	 * 72.5, and empty or non-numeric text gives 0, which loadFromCursor later shows as blank.
	 */
	private Float getFloat(EditText v) {
		String value = v.getText().toString();
		try {
			return Float.parseFloat(value);
		} catch (Exception ex) {
			try {
				value = value.replace(",", ".");
				return Float.parseFloat(value);
			} catch (Exception e) {
				// ignore it
			}
		}
		return Float.valueOf(0);
	}
	
	/**
	 * Draws bmp2 in place onto bmp1 with its bottom-right corner aligned to bmp1's. Canvas needs
	 * bmp1 to be mutable.
	 */
	private void putOverlay(Bitmap bmp1, Bitmap bmp2) {
		Canvas canvas = new Canvas(bmp1);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(bmp2, bmp1.getWidth() - bmp2.getWidth(), bmp1.getHeight()
				- bmp2.getHeight(), paint);
	}

	private Bitmap resizeBitmap(Bitmap aBitmap, int width) {

		try {
			Runtime.getRuntime().gc();
		} catch (Exception ex) {
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The bitmap is re-encoded at JPEG quality 100 and decoded at a power-of-two fraction of
		// each side that stays at least as wide as width before scaling down. Example: 1280x960
		// becomes 320x240 (or larger), then 256x192 for width 256; 2560x1920 becomes 1280x960.
		aBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] imageAsBytes = baos.toByteArray();
		InputStream in = new ByteArrayInputStream(imageAsBytes);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Integer ratio of source width to target width. For example, 1280 / 256 gives 5; a source
		// narrower than width gives 1, so the final scale enlarges it.
		options.inSampleSize = Math.max(1, aBitmap.getWidth() / width);

		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		int widthToScale = bitmap.getWidth();
		int heightToScale = bitmap.getHeight();
		// Height keeps the aspect ratio with integer division. For example, a 320x240 decode and
		// width 256 give 256 * 240 / 320 = 192.
		int height = width * heightToScale / widthToScale;
		float scaleWidth = ((float) width) / widthToScale;
		float scaleHeight = ((float) height) / heightToScale;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bitmap, 0, 0, widthToScale, heightToScale, matrix, true);
	}

	@Override
	protected void onDestroy() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// Closes the cursor again and the database helper.
		mTable.close();
		mDatabase.close();
		System.gc();
		Runtime.getRuntime().gc();
		super.onDestroy();
	}
	
	/**
	 * Picks the preview for the active slot, with mPreview as the default when no slot is chosen.
	 * Tries a downsampled decode first and falls back to letting the view load the Uri if decoding
	 * throws.
	 */
	private void setImage(Uri uri) {
		ImageView previewNew = mPreview;
		if (mActivePhotoEditIndex == 1)
			previewNew = mPreview;
		else if (mActivePhotoEditIndex == 2)
			previewNew = mPreview2;
		else if (mActivePhotoEditIndex == 3)
			previewNew = mPreview3;

		if (previewNew == null)
			return;

		try {
			Bitmap bitmap = decodeFile(uri, 1280);
			previewNew.setImageBitmap(bitmap);
		} catch (Exception ex) {
			try {
				previewNew.setImageURI(uri);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Reads only the bounds first, then decodes at a power-of-two sample size near max side /
	 * dstSize. For example, a 4000 px side and 1280 give log(0.32)/log(0.5) ≈ 1.64, rounded to 2,
	 * scale 4, about 1000 px. A side of 1300 rounds to 0, giving scale 1. A missing file returns
	 * null.
	 */
	private Bitmap decodeFile(Uri fileUri, int dstSize) {
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;

		Bitmap b = null;
		try {
			BitmapFactory.decodeStream(getContentResolver().openInputStream(fileUri), null, o);
			int scale = 1;
			if (o.outHeight > dstSize || o.outWidth > dstSize) {
				scale = (int) Math.pow(
						2,
						(int) Math.round(Math.log(dstSize
								/ (double) Math.max(o.outHeight, o.outWidth))
								/ Math.log(0.5)));
			}

			// Decode with inSampleSize
			InputStream is = getContentResolver().openInputStream(fileUri);
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			b = BitmapFactory.decodeStream(is, null, o2);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return b;

	}
	
	/**
	 * Empties only the active slot and marks it changed, so save nulls that slot's thumbnail and
	 * photo.
	 */
	public void onClearImage(View view) {
		if (mActivePhotoEditIndex == 1) {
			mPreview.setImageDrawable(null);
			mImageChanged = true;
		} else if (mActivePhotoEditIndex == 2) {
			mPreview2.setImageDrawable(null);
			mImageChanged2 = true;
		} else if (mActivePhotoEditIndex == 3) {
			mPreview3.setImageDrawable(null);
			mImageChanged3 = true;
		}		
	}
	
	/**
	 * Records which preview was tapped before showing the options. The dialog's gallery, camera
	 * and delete actions all act on this slot.
	 */
	public void OnBodyMeasPhotoClick(View view){
		mActivePhotoEditIndex = 0;
		if (view.getId() == R.id.imageBodyMeasurePreview)
			mActivePhotoEditIndex = 1;
		else if (view.getId() == R.id.imageBodyMeasurePreview2)
			mActivePhotoEditIndex = 2;
		else if (view.getId() == R.id.imageBodyMeasurePreview3)
			mActivePhotoEditIndex = 3;
		
        showPhotoOptionsDialog();
	}
	
    /**
     * Translucent dialog with gallery, camera and delete options. Tapping outside the option panel
     * or choosing any option dismisses it.
     */
    private void showPhotoOptionsDialog() {
    	
    	RelativeLayout mContainer = (RelativeLayout) getLayoutInflater().inflate(R.layout.dialog_photo_options, null);    	
        final Dialog photoDialog=new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
        photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        photoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        photoDialog.setContentView(mContainer);
        mContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				photoDialog.dismiss();
			}
        });
        
        // The white theme restyles the views through Preferences. Any other theme gets the black
        // dialog background.
        String color=Preferences.getThemeColor( this );
        if(color.equals("white")){
        	Preferences.setWhiteViewsStyles(this, mContainer);
        }else{
        	LinearLayout bg=(LinearLayout)mContainer.findViewById(R.id.dialog_setup_timer_bg);
        	// setBackground exists only from API 16 (JELLY_BEAN), so older devices use
        	// setBackgroundDrawable.
        	if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
        		bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_bg_black));
        	}else{
        		bg.setBackground(getResources().getDrawable(R.drawable.dialog_bg_black));
        	}
        }
		photoDialog.setCancelable(true);
		photoDialog.setCanceledOnTouchOutside( true );
		
        LinearLayout gallery=(LinearLayout)photoDialog.findViewById(R.id.dialog_photo_gallery);
        LinearLayout camera=(LinearLayout)photoDialog.findViewById(R.id.dialog_photo_camera);
        LinearLayout delete=(LinearLayout)photoDialog.findViewById(R.id.dialog_photo_delete);
        
        gallery.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Passes null as the View; the handlers never read it and rely on
				// mActivePhotoEditIndex instead.
				onGetImageFromGallery(null);
				photoDialog.dismiss();
			}
        });
        
        camera.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				onGetImageFromCamera(null);
				photoDialog.dismiss();
			}
        });
        
        delete.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				onClearImage(null);
				photoDialog.dismiss();
			}
        });
        photoDialog.show();
    }	
	
}
