/*
 * Unpacks the zip named mFileName from the activity's external storage directory into getSDPath(),
 * writing a 0–100 percentage into the shared ThreadInfo after each entry. On success it sets 100
 * and clears mIsUpdata, which is what readers wait for. On IOException it instead sends the error
 * text to Unity and leaves the flag as it was.
 */
package com.seltatia.projectx.xb;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// 解压线程: 把下载的更新包解压到 getSDPath()
public class ZipThread extends Thread {

	private final UnityTestActivity mActivity;
	private final ThreadInfo mInfo;
	private final String mFileName;

	public ZipThread(Context context, ThreadInfo info, String fileName) {
		// The context must be a UnityTestActivity, or this cast throws ClassCastException.
		mActivity = (UnityTestActivity) context;
		mInfo = info;
		mFileName = fileName;
	}

	@Override
	public void run() {
		mInfo.mProcess = 0;
		try {
			ZipFile zip = new ZipFile(new File(mActivity.getExternalStorageDirectory(), mFileName));
			try {
				String root = mActivity.getSDPath();
				int total = zip.size();
				int done = 0;
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					File target = new File(root, entry.getName());
					if (entry.isDirectory()) {
						target.mkdirs();
					} else {
						// A file entry may come before its directory entry, so parent directories
						// are made here as well.
						target.getParentFile().mkdirs();
						InputStream in = zip.getInputStream(entry);
						OutputStream out = new FileOutputStream(target);
						try {
							byte[] buffer = new byte[8192];
							int n;
							while ((n = in.read(buffer)) != -1) {
								out.write(buffer, 0, n);
							}
						} finally {
							out.close();
							in.close();
						}
					}
					// The percentage counts entries, not bytes, and uses integer division: the 3rd
					// of 4 entries gives 75.
					mInfo.mProcess = ++done * 100 / total;
				}
			} finally {
				zip.close();
			}
			mInfo.mProcess = 100;
			mInfo.mIsUpdata = false;
		} catch (IOException e) {
			UnityPlayer.UnitySendMessage("Main Camera", "messgae", e.toString());
			e.printStackTrace();
		}
	}
}
