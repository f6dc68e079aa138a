/*
 * Shows an image passed as bytes in the image extra, filling the screen, and closes on a tap.
 * onSaveImageClick writes the view's current picture as a JPEG into the DCIM Camera folder under a
 * timestamp name. It then asks the media scanner to index the file.
 */
package com.rk.gymstat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class FullScreenImage extends Activity {
	private ImageView mImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Preferences.localize(this);
		
		setContentView(R.layout.body_meas_image_preview);
		mImage = (ImageView)findViewById(R.id.imageViewPreview);
		
		// The extra must hold encoded image bytes; a missing array fails at bytes.length.
		byte[] bytes = getIntent().getExtras().getByteArray("image");
		mImage.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
		
		mImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void onSaveImageClick(View v){
		LinearLayout ll = (LinearLayout)findViewById(R.id.body_meas_save_image);
		String root = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM).getAbsolutePath();
		mImage.setDrawingCacheEnabled(true);
		// The drawing cache is the picture as the view draws it, so the saved file has the view's
		// size rather than the size of the original bytes.
		Bitmap finalImage = mImage.getDrawingCache();
		Calendar now = Calendar.getInstance();
		String filename;
		// Fields are padded to two digits, and Calendar.MONTH is zero-based: day 5, month index
		// 2 and hour 14 contribute "05", "02" and "14".
		filename = String.format("%02d", now.get(Calendar.DAY_OF_MONTH)) +
		String.format("%02d", now.get(Calendar.MONTH))+
		String.valueOf(now.get(Calendar.YEAR))+
		String.format("%02d", now.get(Calendar.HOUR_OF_DAY))+
		String.format("%02d", now.get(Calendar.MINUTE))+
		String.format("%02d", now.get(Calendar.SECOND))+
		".jpg";	
		File imageFile = new File(root+"/Camera/"+filename); 
		FileOutputStream out = null;
		try{
			// Creates DCIM/Camera when it does not exist yet.
			imageFile.getParentFile().mkdirs();
			imageFile.createNewFile();
			out = new FileOutputStream(imageFile); 
			finalImage.compress(Bitmap.CompressFormat.JPEG, 100, out); 
			out.flush();
			out.close();
			// The scan lets gallery apps list the new file; nothing is done when it completes.
			MediaScannerConnection.scanFile(this, new String[] {imageFile.toString()}, null,
			        new MediaScannerConnection.OnScanCompletedListener() {
			    public void onScanCompleted(String path, Uri uri) {}
			});
			Toast.makeText(this, getString(R.string.saved_to_gallery), Toast.LENGTH_LONG).show();
			// The save panel is hidden only after a successful write.
			ll.setVisibility(View.GONE);
		}catch(Exception  e){
			e.printStackTrace();
			try { if (out != null) out.close(); } catch (Exception e2) {}
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
}
