/*
 * Stand-in for the Dropbox sign-in screen: AndroidAuthSession.startOAuth2Authentication opens it, and it
 * closes at once, so the screen that started the sign-in resumes and finishes it there.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
