/* Stand-in for the Dropbox Core API client's app key pair (see DropboxAPI); the keys are ignored. */
package com.dropbox.client2.session;

public class AppKeyPair {
	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
