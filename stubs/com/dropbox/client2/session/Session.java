/* Stand-in for the Dropbox Core API client's session type (see DropboxAPI). */
package com.dropbox.client2.session;

import java.io.File;

public interface Session {
	enum AccessType { DROPBOX, APP_FOLDER }

	/** The local folder that stands in for the linked account's storage; null while unlinked. */
	File getFolder();
}
