// Part of the stand-in for the Drive Android API (com.google.android.gms.drive): the local folder
// that plays the Drive storage. Under the app's files dir "drive-standin", each item lives in
// items/<id>/ with meta.properties (title, mime type, parent id, trashed) and, for files, content;
// tmp/ holds contents opened for writing until they are committed. The root folder has the id "root".
package com.google.android.gms.drive;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

final class DriveStore {

	static final String ROOT_ID = "root";
	static final String MIME_FOLDER = "application/vnd.google-apps.folder";
	static final String MIME_BINARY = "application/octet-stream";

	private static final String META = "meta.properties";
	private static final String CONTENT = "content";
	private static final Object LOCK = new Object();

	private final File itemsDir;
	private final File tmpDir;

	DriveStore(GoogleApiClient client) throws IOException {
		File base = new File(client.getContext().getFilesDir(), "drive-standin");
		itemsDir = new File(base, "items");
		tmpDir = new File(base, "tmp");
		if (!itemsDir.isDirectory() && !itemsDir.mkdirs()) {
			throw new IOException("Cannot create " + itemsDir);
		}
		if (!tmpDir.isDirectory() && !tmpDir.mkdirs()) {
			throw new IOException("Cannot create " + tmpDir);
		}
	}

	static Status success() {
		return new Status(CommonStatusCodes.SUCCESS);
	}

	static Status failure(Exception e) {
		return new Status(CommonStatusCodes.INTERNAL_ERROR, String.valueOf(e.getMessage()));
	}

	/**
	 * The children of a folder that match the query (all of them for a null query), in creation order.
	 */
	List<Metadata> children(String parentId, Query query) throws IOException {
		synchronized (LOCK) {
			List<Metadata> result = new ArrayList<Metadata>();
			for (String id : itemIds()) {
				Properties meta = readMeta(id);
				if (parentId.equals(meta.getProperty("parent"))) {
					Metadata metadata = toMetadata(id, meta);
					if (query == null || query.matches(metadata)) {
						result.add(metadata);
					}
				}
			}
			return result;
		}
	}

	/**
	 * Creates a folder (content null and folder true) or a file with the content's bytes in the
	 * parent folder and returns its id.
	 */
	String create(String parentId, MetadataChangeSet changes, boolean folder, File content) throws IOException {
		synchronized (LOCK) {
			if (!ROOT_ID.equals(parentId) && !isFolder(parentId)) {
				throw new IOException("No such folder: " + parentId);
			}
			int next = 1;
			for (String id : itemIds()) {
				next = Math.max(next, Integer.parseInt(id) + 1);
			}
			String id = String.valueOf(next);
			File dir = new File(itemsDir, id);
			if (!dir.mkdir()) {
				throw new IOException("Cannot create " + dir);
			}
			Properties meta = new Properties();
			meta.setProperty("title", changes != null && changes.title != null ? changes.title : "Untitled");
			meta.setProperty("mimeType", folder ? MIME_FOLDER : MIME_BINARY);
			meta.setProperty("parent", parentId);
			meta.setProperty("trashed", "false");
			writeMeta(id, meta);
			if (!folder) {
				File target = new File(dir, CONTENT);
				if (content != null) {
					copy(content, target);
				} else {
					new FileOutputStream(target).close();
				}
			}
			return id;
		}
	}

	/**
	 * The file that holds a file item's bytes.
	 */
	File content(String id) throws IOException {
		synchronized (LOCK) {
			if (!new File(itemsDir, id + File.separator + META).isFile() || isFolder(id)) {
				throw new IOException("No such file: " + id);
			}
			return new File(new File(itemsDir, id), CONTENT);
		}
	}

	/**
	 * An empty file for contents opened for writing.
	 */
	File newTempFile() throws IOException {
		return File.createTempFile("contents", ".tmp", tmpDir);
	}

	/**
	 * Replaces a file item's bytes by the written contents and applies the metadata changes.
	 */
	void commit(String id, File written, MetadataChangeSet changes) throws IOException {
		synchronized (LOCK) {
			copy(written, content(id));
			if (changes != null && changes.title != null) {
				Properties meta = readMeta(id);
				meta.setProperty("title", changes.title);
				writeMeta(id, meta);
			}
		}
	}

	static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private boolean isFolder(String id) throws IOException {
		return MIME_FOLDER.equals(readMeta(id).getProperty("mimeType"));
	}

	private List<String> itemIds() {
		List<String> ids = new ArrayList<String>();
		String[] names = itemsDir.list();
		if (names != null) {
			for (String name : names) {
				if (new File(itemsDir, name + File.separator + META).isFile()) {
					ids.add(name);
				}
			}
		}
		Collections.sort(ids, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Integer.valueOf(a).compareTo(Integer.valueOf(b));
			}
		});
		return ids;
	}

	private Metadata toMetadata(String id, Properties meta) {
		return new Metadata(new DriveId(id), meta.getProperty("title"), MIME_FOLDER.equals(meta.getProperty("mimeType")),
				Boolean.parseBoolean(meta.getProperty("trashed")));
	}

	private Properties readMeta(String id) throws IOException {
		Properties meta = new Properties();
		InputStream in = new FileInputStream(new File(new File(itemsDir, id), META));
		try {
			meta.load(in);
		} finally {
			in.close();
		}
		return meta;
	}

	private void writeMeta(String id, Properties meta) throws IOException {
		OutputStream out = new FileOutputStream(new File(new File(itemsDir, id), META));
		try {
			meta.store(out, null);
		} finally {
			out.close();
		}
	}
}
