package com.imageprocess;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Two folders in the app's cache: every picture, and the latest photos. A file is named by the
 * hash of its link, and each listing is in name order so that an index stays on the same picture.
 */
public class FileCache {
	private File cacheDir, latestPhotosDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "pictures");
		latestPhotosDir = new File(context.getCacheDir(), "latestPhotos");
		cacheDir.mkdirs();
		latestPhotosDir.mkdirs();
	}

	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	public File getFileForLatestPhotos(String url) {
		return new File(latestPhotosDir, String.valueOf(url.hashCode()));
	}

	public ArrayList<String> getFiles() {
		return list(cacheDir);
	}

	public ArrayList<String> getFilesForLatestPhotos() {
		return list(latestPhotosDir);
	}

	private static ArrayList<String> list(File dir) {
		ArrayList<String> paths = new ArrayList<String>();
		String[] names = dir.list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names)
				paths.add(new File(dir, name).getPath());
		}
		return paths;
	}
}
