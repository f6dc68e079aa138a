/*
 * Stand-in for the Dropbox Core API client (com.dropbox.client2), which Maven Central does not serve.
 * A small working replacement: files are kept in a local folder of the app (the session's folder,
 * under the Context's files dir) instead of on the Dropbox servers.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<S extends Session> {
	public static class Entry {
	}

	public static class DropboxFileInfo {
	}

	private final S mSession;

	public DropboxAPI(S session) {
		mSession = session;
	}

	public S getSession() {
		return mSession;
	}

	private File fileFor(String path) throws DropboxException {
		File root = mSession.getFolder();
		if (root == null) throw new DropboxUnlinkedException();
		return new File(root, path);
	}

	public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener) throws DropboxException {
		File file = fileFor(path);
		file.getParentFile().mkdirs();
		try {
			OutputStream os = new FileOutputStream(file);
			try {
				copy(is, os, length, listener);
			} finally {
				os.close();
			}
		} catch (IOException e) {
			throw new DropboxException(e.getMessage());
		}
		return new Entry();
	}

	public DropboxFileInfo getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
		File file = fileFor(path);
		if (!file.isFile()) throw new DropboxException("File not found: " + path);
		try {
			InputStream is = new FileInputStream(file);
			try {
				copy(is, os, file.length(), listener);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new DropboxException(e.getMessage());
		}
		return new DropboxFileInfo();
	}

	private static void copy(InputStream is, OutputStream os, long total, ProgressListener listener) throws IOException {
		byte[] buf = new byte[8192];
		long done = 0;
		int n;
		while ((n = is.read(buf)) > 0) {
			os.write(buf, 0, n);
			done += n;
			if (listener != null) listener.onProgress(done, total);
		}
	}
}
