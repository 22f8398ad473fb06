package de.melberio.eightbitwonders;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies asset folders (machine data for the native core) into the app's files, where the core
 * can read them.
 */
public final class ResourceLoader {
	private final Context context;

	/** Where the folders went, and the files copied. */
	public static final class LoadResult {
		private final File root;
		private final List<File> files;

		LoadResult(File root, List<File> files) {
			this.root = root;
			this.files = files;
		}

		public File getRoot() {
			return root;
		}

		public List<File> getFiles() {
			return files;
		}
	}

	public ResourceLoader(Context context) {
		this.context = context;
	}

	/** Copies each asset folder (recursively) below the files dir; missing folders are empty. */
	public LoadResult load(List<String> assetFolders) throws IOException {
		File root = context.getFilesDir();
		List<File> copied = new ArrayList<>();
		for (String folder : assetFolders) {
			copy(context.getAssets(), folder, new File(root, folder), copied);
		}
		return new LoadResult(root, copied);
	}

	private static void copy(AssetManager assets, String path, File target, List<File> copied) throws IOException {
		String[] children = assets.list(path);
		if (children == null || children.length == 0) {
			try (InputStream in = assets.open(path)) {
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target)) {
					in.transferTo(out);
				}
				copied.add(target);
			} catch (IOException e) {
				// an empty or missing folder
			}
			return;
		}
		for (String child : children) {
			copy(assets, path + "/" + child, new File(target, child), copied);
		}
	}
}
