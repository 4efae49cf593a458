/*
 * Turns byte counts, including the summed size of a directory tree, into short strings with two
 * decimals and a B, K, M or G suffix.
 */
package com.veldelin.image.util;

import java.io.File;
import java.text.DecimalFormat;

public class FileSizeUtil {
	
	/**
	 * Picks the largest unit not above the size, in steps of 1024: 1536 gives 1536 / 1024 = 1.5,
	 * printed as 1.50K, and 0 or negative gives 0B.
	 */
	public static String formatSize(long size) {
		DecimalFormat df = new DecimalFormat("#.00");
		if(size <= 0){
			return "0B";
		} else if (size < 1024) {
			return df.format(size) + "B";
		} else if (size < 1048576) { // 1M=1024*1024B=1048576B
			return df.format(size / 1024d) + "K";
		} else if (size < 1073741824) { // 1G=1024*1024*1024B=1073741824B
			return df.format(size / 1048576d) + "M";
		} else {
			return df.format(size / 1073741824d) + "G";
		}
	}
	
	public static String formatFileSize(File dir){
		return formatSize(getDirectorySize(dir));
	}

	/**
	 * Adds up file lengths recursively; a path that cannot be listed counts as 0.
	 */
	public static long getDirectorySize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		if (files == null) {
			// not a directory or not readable
			return size;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				size += getDirectorySize(files[i]);
			} else {
				size += files[i].length();
			}
		}
		return size;
	}
}
