/*
 * Runs the update flow against a local HttpServer on port 8765, which serves packages from the
 * served map and records each request line with its Range. FirstUnZip checks sizes with HEAD and
 * offers the download in an AlertDialog whose message ends with the size in M. It then downloads
 * the package into external storage as <version>.zip and unzips it. Afterwards getProgress reaches
 * 100, isUpdateState turns false and Data/localinfo.xml holds the shipped version. The tests cover
 * a first install, a fallback from a missing fast package, a failed download offered again, a
 * resumed partial download, an already complete package and a missing server.
 */
package com.seltatia.projectx.xb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends ActivityTestBase {

	/**
	 * Must equal the version in res/raw/localinfo.xml, since the expected package path and version
	 * use it.
	 */
	private static final int SHIPPED = 2; // the version of res/raw/localinfo.xml

	private final Map<String, byte[]> served = new HashMap<String, byte[]>();
	/**
	 * Copy-on-write, because the server thread adds to it while the test thread reads it.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private HttpServer server;
	private byte[] full; // the full package of the shipped version, Ini3/2.zip

	// The update server at UpdateInfoURL1: HEAD gives a package's size, GET sends it from a Range's start.
	@Before
	public void startServer() throws Exception {
		full = pack(SHIPPED);
		served.put("/Ini3/" + SHIPPED + ".zip", full);
		// The port must be the one the activity's update URL names.
		server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		server.createContext("/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (range == null ? "" : " " + range));
			byte[] body = served.get(exchange.getRequestURI().getPath());
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else if (exchange.getRequestMethod().equals("HEAD")) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
				exchange.sendResponseHeaders(200, -1);
			} else {
				// A Range of "bytes=N-" stripped to its digits gives N; only open-ended ranges are
				// handled.
				int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
				// A range gets 206 and the remaining length; otherwise the answer is 200 with the
				// whole body.
				exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
				exchange.getResponseBody().write(body, from, body.length - from);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	// A package: Data/localinfo.xml of its version and some data, 0.29M in all.
	private static byte[] pack(int version) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("Data/localinfo.xml"));
		// Gives the package a localinfo.xml that GetVerInfo reads back after unzipping.
		zip.write(("<local><version>" + version + "</version><sha1>0</sha1></local>").getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("Data/assets.bin"));
		byte[] data = new byte[300000];
		// Seeding with the version makes a package's bytes identical on every run, and random data
		// keeps its 300000 bytes from compressing much.
		new Random(version).nextBytes(data);
		zip.write(data);
		zip.close();
		return bytes.toByteArray();
	}

	private int localVersion() throws Exception {
		FileInputStream in = new FileInputStream(activity.getSDPath() + "Data/localinfo.xml");
		try {
			return activity.GetVerInfo(in);
		} finally {
			in.close();
		}
	}

	// The update dialog once it is up, and the size that it offers.
	private static AlertDialog updateDialog(int offered) throws Exception {
		await(() -> {
			Dialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is an AlertDialog too, so it is excluded until the real update dialog
			// appears.
			return latest != null && !(latest instanceof ProgressDialog);
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Formats the size as the dialog does: 301234 bytes is 0.287 MB, shown as "0.29M".
		String size = new DecimalFormat("##0.00").format(offered / 1024.0f / 1024.0f) + "M";
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith(" " + size));
		return dialog;
	}

	private void upgrade(AlertDialog dialog) throws Exception {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Both conditions are needed: progress reaches 100 just before ZipThread clears the update
		// flag.
		await(() -> activity.getProgress() == 100 && !activity.isUpdateState());
		assertEquals(SHIPPED, localVersion());
	}

	@Test
	public void firstInstallDownloadsAndUnpacksTheShippedVersion() throws Exception {
		activity.FirstUnZip();
		assertTrue(activity.isUpdateState());
		upgrade(updateDialog(full.length));

		// Once unzipped, IsUnZip is false, and a second FirstUnZip must send no request.
		assertFalse(activity.IsUnZip());
		activity.FirstUnZip();
		// Idles the looper once, so any request from the second call would already show in the
		// list.
		await(() -> true);
		assertEquals(Arrays.asList("HEAD /Ini3/2.zip", "GET /Ini3/2.zip"), requests);
	}

	@Test
	public void upgradeFallsBackToTheFullPackageWhereTheFastOneIsMissing() throws Exception {
		File local = new File(activity.getSDPath() + "Data/localinfo.xml");
		local.getParentFile().mkdirs();
		// With local version 1, the activity first asks for the fast package KOREAN/full1-2.zip;
		// its 404 shows a toast, and the full package is offered instead.
		Files.write(local.toPath(), "<local><version>1</version><sha1>0</sha1></local>".getBytes("UTF-8"));

		activity.FirstUnZip();
		AlertDialog dialog = updateDialog(full.length);
		assertEquals("更新包出错...", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("HEAD /KOREAN/full1-2.zip", "HEAD /Ini3/2.zip"), requests);
		upgrade(dialog);
	}

	@Test
	public void downloadThatFailsBeforeItsFirstByteIsOfferedAgain() throws Exception {
		activity.FirstUnZip();
		AlertDialog dialog = updateDialog(full.length);
		// Without the package the GET gets a 404, so the download fails before any byte arrives.
		served.remove("/Ini3/" + SHIPPED + ".zip");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for the HEAD and GET of the failed try before restoring the package.
		await(() -> requests.size() == 2);
		served.put("/Ini3/" + SHIPPED + ".zip", full);

		// The dialog comes back offering the full size, and the second try succeeds.
		upgrade(updateDialog(full.length));
		assertEquals(Arrays.asList("HEAD /Ini3/2.zip", "GET /Ini3/2.zip", "HEAD /Ini3/2.zip", "GET /Ini3/2.zip"), requests);
	}

	@Test
	public void partialPackageIsResumed() throws Exception {
		File downloaded = new File(Environment.getExternalStorageDirectory(), SHIPPED + ".zip");
		int half = full.length / 2;
		// Half the package is already on disk, so the dialog offers only the remaining full.length
		// - half bytes.
		Files.write(downloaded.toPath(), Arrays.copyOf(full, half));

		activity.FirstUnZip();
		upgrade(updateDialog(full.length - half));
		assertEquals("GET /Ini3/2.zip bytes=" + half + "-", requests.get(1));
		// The appended file must equal the whole package.
		assertArrayEquals(full, Files.readAllBytes(downloaded.toPath()));
	}

	@Test
	public void completePackageIsUnzippedWithoutADownload() throws Exception {
		// A complete file needs no GET, only the HEAD that gave its size.
		Files.write(new File(Environment.getExternalStorageDirectory(), SHIPPED + ".zip").toPath(), full);

		activity.FirstUnZip();
		await(() -> activity.getProgress() == 100 && !activity.isUpdateState());
		assertEquals(SHIPPED, localVersion());
		assertEquals(Arrays.asList("HEAD /Ini3/2.zip"), requests);
	}

	@Test
	public void updateWithoutServerShowsTheErrorAndNoDialog() throws Exception {
		// The server is stopped before the update starts, so every request fails.
		server.stop(0);
		activity.setUserInfo("update", "");
		// the current path fails, then the full package of FirstUnZip
		await(() -> sent("messgae").lastIndexOf("checkOut9") > sent("messgae").indexOf("checkOut9"));
		assertEquals("更新包出错...", ShadowToast.getTextOfLatestToast());
		// The latest dialog is the progress dialog, already dismissed, so no update dialog was
		// shown.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
