/*
 * Builds a Dropbox API client from an app key pair; init must run before getDropBox, which returns
 * null until then. Each init call resets the key fields and replaces the client with one on a
 * fresh session.
 */
package com.rk.gymstat;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class DropBoxHelper {

	private static String APP_KEY 		= "YOUR_APP_KEY";
	private static String APP_SECRET 	= "YOUR_APP_SECRET";
	private static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
	private DropboxAPI<AndroidAuthSession> mDBApi;
	
	public void init() {
		APP_KEY 		= "YOUR_APP_KEY";
		APP_SECRET 		= "YOUR_APP_SECRET";
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session = new AndroidAuthSession(appKeys);
		
		mDBApi = new DropboxAPI<AndroidAuthSession>(session);
	}
	
	public DropboxAPI<AndroidAuthSession> getDropBox(){
	
		return mDBApi;
	}
	
}
