/*
 * Stand-in for the Dropbox Android session. Sign-in is a plain stand-in: startOAuth2Authentication
 * opens the stand-in sign-in screen (AuthActivity), which closes at once, and gives the session a
 * token, with no browser and no server. The linked storage is the folder "dropbox" under the
 * Context's files dir (see DropboxAPI).
 */
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.util.UUID;

public class AndroidAuthSession implements Session {
	private File mFolder;
	private String mPendingToken;
	private String mToken;

	public AndroidAuthSession(AppKeyPair keys) {
	}

	public void startOAuth2Authentication(Context context) {
		mFolder = new File(context.getFilesDir(), "dropbox");
		mPendingToken = UUID.randomUUID().toString();
		context.startActivity(new Intent(context, AuthActivity.class));
	}

	public boolean authenticationSuccessful() {
		return mPendingToken != null;
	}

	public String finishAuthentication() throws IllegalStateException {
		if (mPendingToken == null) throw new IllegalStateException("Authentication not started");
		mToken = mPendingToken;
		mPendingToken = null;
		return mToken;
	}

	public String getOAuth2AccessToken() {
		return mToken;
	}

	public void setOAuth2AccessToken(String token) {
		mToken = token;
	}

	public File getFolder() {
		return mFolder;
	}
}
