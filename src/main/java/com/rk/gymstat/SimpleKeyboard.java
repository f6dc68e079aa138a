/*
 * Provides an on-screen digit pad as a compound view inflated from simple_keys. Digit keys, clear
 * and backspace act only on the activity's edt_year field, and only while that field has focus;
 * otherwise presses do nothing. Edits work on the selection: a selected range is replaced or
 * deleted, and the caret is placed after the change.
 */
package com.rk.gymstat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/*
 * Numeric on-screen keyboard (year field) 
 */
public class SimpleKeyboard extends LinearLayout {

	private Context mContext = null;
	
    public SimpleKeyboard(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	mContext = context;
		inflate(context, R.layout.simple_keys, this);
		
		Button b0 = (Button)findViewById(R.id.simple_key0);
		Button b1 = (Button)findViewById(R.id.simple_key1);		
		Button b2 = (Button)findViewById(R.id.simple_key2);
		Button b3 = (Button)findViewById(R.id.simple_key3);
		Button b4 = (Button)findViewById(R.id.simple_key4);
		Button b5 = (Button)findViewById(R.id.simple_key5);
		Button b6 = (Button)findViewById(R.id.simple_key6);
		Button b7 = (Button)findViewById(R.id.simple_key7);
		Button b8 = (Button)findViewById(R.id.simple_key8);
		Button b9 = (Button)findViewById(R.id.simple_key9);
		Button bClear = (Button)findViewById(R.id.simple_key_clear);
		Button bBackspace = (Button)findViewById(R.id.simple_key_backspace);
		
		b0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnClicked("0");
			}
		});
		
		b1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnClicked("1");
			}
		});		

		b2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnClicked("2");
			}
		});

		b3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnClicked("3");
			}
		});
		
		b4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnClicked("4");
			}
		});
		
		b5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnClicked("5");
			}
		});

		b6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnClicked("6");
			}
		});
		
		b7.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnClicked("7");
			}
		});
		
		b8.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnClicked("8");
			}
		});
		
		b9.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnClicked("9");
			}
		});

		bClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clear empties the focused field and ignores presses when it is not focused.
				EditText edtFocused = getFocusedEdit();
				if (edtFocused != null)
						edtFocused.setText("");
			}
		});
		
		bBackspace.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText edtFocused = getFocusedEdit();
				if (edtFocused != null) {
					// get pos
					int start = edtFocused.getSelectionStart();
					int end = edtFocused.getSelectionEnd();
					StringBuffer sb = new StringBuffer(edtFocused.getText().toString());
					if (start != end)
						sb.delete(start, end);
					else {
						start--;
						if (start >= 0)
							sb.delete(start, end);
					}
					try {
						edtFocused.setText(sb.toString());
						edtFocused.setSelection(start, start);
					}
					catch (Exception e) {
						
					}
				}
			}
		});
    }
    
    private EditText getFocusedEdit() {
    	// Input focused?
		EditText edtYear = (EditText)getRootView().findViewById(android.R.id.content).findViewById(R.id.edt_year);
		if (edtYear != null && edtYear.isFocused())
			return edtYear;
		return null;
    }
    
    private void btnClicked(String btnTag) {
		EditText edtFocused = getFocusedEdit();
		
		if (edtFocused != null) {
			// For input focused - insert symbol in position of cursor
			int start = edtFocused.getSelectionStart();
			int end = edtFocused.getSelectionEnd();
			StringBuffer sb = new StringBuffer(edtFocused.getText().toString());
			if (start != end)
				sb.delete(start, end);
			sb.insert(start, btnTag);
			try {
				edtFocused.setText(sb.toString());
				edtFocused.setSelection(start+1, start+1);
			}
			catch (Exception e) {
				
			}
			return;
		}
    }
}
