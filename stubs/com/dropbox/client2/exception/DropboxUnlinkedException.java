/* Stand-in for the Dropbox Core API client's "session not linked" error (see DropboxAPI). */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
	public DropboxUnlinkedException() {
		super("Session not linked");
	}
}
