/*
 * Static helpers shared across the app for reading cursor columns with safe defaults, cleaning
 * strings for use as file names, loading raw text resources, and handing text or files to the
 * clipboard or to other apps. The cursor readers all expect a cursor already moved onto a row.
 */
package com.rk.gymstat;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class Db {

	/**
	 * Drops every character listed in chars, then repeatedly collapses double spaces, since
	 * removal can leave new runs. Example: "Bench: press  (day 1).txt" becomes "Bench press  day
	 * 1txt", then "Bench press day 1txt"; dots and underscores go too.
	 */
	public static final String clearPathIllegals(String fileName) {
		   String cleaned = "";
		   String chars = "~!@#$%^&*()_+/\\.,|?*<\":>+[]/'";
		   for (int i=0; i<fileName.length(); i++) {
			   if(chars.indexOf(fileName.charAt(i)) < 0) cleaned+=fileName.charAt(i); 
		   }
		   
		   while (cleaned.indexOf("  ") >= 0) cleaned = cleaned.replaceAll("  ", " ");
		   
		   return cleaned; 
	}
	
	/**
	 * A null cursor, position -1 (before the first row), an absent column or an SQL NULL all yield
	 * "" instead of null.
	 */
	public static final String getString(Cursor cursor, String columnName) {
	    String out = "";

	    if (cursor != null && cursor.getPosition() != -1) {
	      final int columnIndex = cursor.getColumnIndex(columnName);
	      if (columnIndex != -1) {
	        out = cursor.getString(columnIndex);
	        if (out == null)
	          out = "";
	      }
	    }

	    return out;
	  }
	
	/**
	 * Any exception from the read is swallowed, so a failed read returns 0, the same as a stored
	 * 0.
	 */
	public static final int getInt(Cursor cursor, String columnName) {
	    int out = 0;

	    if (cursor != null && cursor.getPosition() != -1) {
	      final int columnIndex = cursor.getColumnIndex(columnName);
	      if (columnIndex != -1) {
	        try {
	        	out = cursor.getInt(columnIndex);
	        } catch (Exception e) {
	         
	        }
	      }
	    }

	    return out;
	  }
	
	/**
	 * Returns a boxed Float that is never null here: 0f for a missing cursor, row or column, or a
	 * failed read.
	 */
	public static final Float getFloat(Cursor cursor, String columnName) {
	    Float out = 0f;

	    if (cursor != null && cursor.getPosition() != -1) {
	      final int columnIndex = cursor.getColumnIndex(columnName);
	      if (columnIndex != -1) {
	        try {
	        	out  = cursor.getFloat(columnIndex);
	        } catch (Exception e) {
	        	out = 0f;
	        }
	      }
	    }

	    return out;
	  }
	
	/**
	 * Same defaults as getInt, giving 0 for any missing row, column or failed read.
	 */
	public static final long getLong (Cursor cursor, String columnName) {
	    long out = 0;

	    if (cursor != null && cursor.getPosition() != -1) {
	      final int columnIndex = cursor.getColumnIndex(columnName);
	      if (columnIndex != -1) {
	        try {
	        	out  = cursor.getLong(columnIndex);
	        } catch (Exception e) {
	         
	        }
	      }
	    }

	    return out;
	  }
	
	static public String readRawTextFile(Context ctx, int resId)
	{
	    // Decodes with the platform default charset and appends '\n' after every line, so line
	    // ends become '\n' and a final newline is always present; an IOException yields null, and
	    // the reader is closed either way.
	    InputStream inputStream = ctx.getResources().openRawResource(resId);

	    InputStreamReader inputreader = new InputStreamReader(inputStream, Charset.defaultCharset());
	    BufferedReader buffreader = new BufferedReader(inputreader);
	    	StringBuilder 	text = new StringBuilder();
	    String 			line;
	  

	    try {
	        while (( line = buffreader.readLine()) != null) {
	        	text.append(line);
	        	text.append('\n');
	        }
	    } catch (IOException e) {
	        return null;
	    } finally {
	        try {
	            buffreader.close();
	        } catch (IOException e) {
	        }
	    }
	    return text.toString();
	}
	
	public static boolean copyTextToClipboard(Context context, String copyCache) {
		// Below Honeycomb only the older text-only clipboard exists; newer systems get a ClipData
		// with a fixed label, and the method returns true in both cases.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
			((android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(copyCache);
	    else
	    	((android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Gym Book copied text", copyCache));
		
		return true;
	}
	
	public static boolean sendTextAs(Context context, String text) {
		// Starts the share action directly, without a chooser; if no app handles text/plain,
		// startActivity throws ActivityNotFoundException rather than the method returning false.
		Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        context.startActivity(intent);
        return true;
	}
	
	public static boolean sendFileAs(Context context, String filePath) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+filePath));
        intent.setType("text/plain");
        context.startActivity(intent);
        return true;
	}
	
}
