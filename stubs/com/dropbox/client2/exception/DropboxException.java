/* Stand-in for the Dropbox Core API client's error (see DropboxAPI). */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException(String message) {
		super(message);
	}
}
