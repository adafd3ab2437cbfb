/*
 * Provides HTTP helpers for the update package. TrySize asks for the length with a HEAD request.
 * download fetches the body into a file and, when part of the file is already there, appends from
 * its length using a Range header. Both use 10-second connect and read timeouts, and download
 * drives a ProgressDialog in kilobytes.
 */
package com.seltatia.projectx.xb.patcher;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 更新包下载: 大小查询, 断点续传
public class DownloadManager {

	private static final int TIMEOUT = 10000;

	// The package's size in bytes as the server gives it; 0 or less when it can't be had.
	public static int TrySize(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("HEAD");
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			try {
				// Any status other than 200 gives 0, and getContentLength is -1 when the server
				// sends no length.
				return conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getContentLength() : 0;
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return 0;
		}
	}

	// Writes the package to path, going on from the length of a partial file; progress in kb.
	public static void download(String url, String path, ProgressDialog pd, int size) throws IOException {
		File file = new File(path);
		long done = file.length();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (done > 0) {
			// A partial file of 150000 bytes asks for "bytes=150000-".
			conn.setRequestProperty("Range", "bytes=" + done + "-");
		}
		try {
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				// A 200 answer to a Range request means the server sent everything, so counting
				// restarts and the file is overwritten rather than appended to.
				done = 0; // the server sends the whole package
			} else if (code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			// Maximum and progress are in kb: a size of 300000 gives a maximum of 292.
			pd.setMax(size / 1024);
			pd.setProgress((int) (done / 1024));
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file, done > 0);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					pd.setProgress((int) (done / 1024));
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
