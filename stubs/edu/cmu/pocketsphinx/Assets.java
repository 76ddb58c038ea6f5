// Stand-in for pocketsphinx's Assets (edu.cmu.pocketsphinx): syncs the app's "sync" assets
// (the paths listed in assets/sync/assets.lst) into a real folder under the app's files dir and
// returns that folder. Only what the app ships is copied; with no list nothing is.
package edu.cmu.pocketsphinx;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Assets {

	private static final String SYNC_DIR = "sync";
	private static final String ASSET_LIST = "assets.lst";

	private final AssetManager assetManager;
	private final File externalDir;

	public Assets(Context context) throws IOException {
		assetManager = context.getAssets();
		// The copies go under getFilesDir(), where pocketsphinx's Assets uses the external files
		// dir.
		externalDir = new File(context.getFilesDir(), SYNC_DIR);
	}

	/**
	 * Every listed asset is copied again on each call. Pocketsphinx copies only those whose .md5
	 * changed and deletes files that are no longer listed.
	 */
	public File syncAssets() throws IOException {
		if (!externalDir.isDirectory() && !externalDir.mkdirs()) {
			throw new IOException("Cannot create " + externalDir);
		}
		for (String path : readAssetList()) {
			File target = new File(externalDir, path);
			File parent = target.getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
				throw new IOException("Cannot create " + parent);
			}
			InputStream in = assetManager.open(SYNC_DIR + "/" + path);
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
				out.close();
			}
		}
		return externalDir;
	}

	private List<String> readAssetList() throws IOException {
		List<String> paths = new ArrayList<String>();
		InputStream in;
		try {
			in = assetManager.open(SYNC_DIR + "/" + ASSET_LIST);
		} catch (FileNotFoundException e) {
			return paths;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0) {
					paths.add(line);
				}
			}
		} finally {
			reader.close();
		}
		return paths;
	}
}
