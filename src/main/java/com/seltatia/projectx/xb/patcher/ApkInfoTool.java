/*
 * Locates the installed APK of a package through PackageManager and copies it byte for byte into
 * external storage using a FileChannel transfer.
 */
package com.seltatia.projectx.xb.patcher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// 备份已安装的APK, 打补丁用
public class ApkInfoTool {

	// Copies the installed package's APK to <external storage>/<packageName>.apk.
	public static void backupApp(String packageName, Context context) throws IOException {
		String sourceDir;
		try {
			sourceDir = context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is reported as an IOException, so callers handle a single
			// exception type.
			throw new IOException(packageName + " is not installed", e);
		}
		FileInputStream in = new FileInputStream(sourceDir);
		FileOutputStream out = new FileOutputStream(
				new File(Environment.getExternalStorageDirectory(), packageName + ".apk"));
		try {
			long size = in.getChannel().size();
			// transferTo may move fewer bytes than asked for, so the loop advances pos by each
			// returned count until it reaches size.
			for (long pos = 0; pos < size; ) {
				pos += in.getChannel().transferTo(pos, size - pos, out.getChannel());
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
