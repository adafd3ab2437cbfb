/*
 * Hosts the Unity player as a full-screen Android activity and bridges it to native services that
 * Unity invokes by method name: login and logout through Ini3LoginActivity, photo pick and crop,
 * APK patching, and a resource-update flow. Every result goes back to Unity through
 * UnitySendMessage on "Main Camera", mostly as "messgae" trace strings. The update path chains its
 * steps: FirstUnZip compares the bundled localinfo version with the copy on external storage and
 * fills DownloadPath and DownloadFileName. checkOut then probes the download size,
 * showUpdateDialog downloads, and UnZip starts ZipThread with the shared mProgress. A failed or
 * partial download loops back into FirstUnZip.
 */
package com.seltatia.projectx.xb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.ini3.Ini3LoginActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.seltatia.projectx.xb.patcher.ApkInfoTool;
import com.seltatia.projectx.xb.patcher.DownloadManager;
import com.seltatia.projectx.xb.patcher.PromptManager;
import com.seltatia.projectx.xb.patcher.YouHttpTask;
import com.yunva.im.sdk.lib.YvLoginInit;

import it.partytrack.sdk.Track;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class UnityTestActivity extends UnityPlayerActivity { // android原始Activity

	/**
	 * Name of the PNG that SaveBitmap writes and that is passed to Unity's "TakePhoto" handler, so
	 * both sides agree on the file.
	 */
	public static final String FILE_NAME = "image.png";

	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them, alongside the
	 * login codes 99 and 999.
	 */
	public static final int NONE = 0;
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTOZOOM = 2; // 缩放
	public static final int PHOTORESOULT = 3;// 结果
	public static final int SELECTFILE = 4;

	// Applies a binary patch to the old APK and writes the new APK (libPatcher)
	public native void patcher(String oldApkPath, String newApkPath, String patchPath);

	static {
		// Runs once, when the class is first loaded, so the native patcher method is bound before
		// any instance exists; if the library cannot be loaded, the class fails to initialise.
		System.loadLibrary("Patcher");
	}

	/**
	 * Set to true at the end of onCreate; isSDKFinished reports it to Unity.
	 */
	public Boolean bIsSDKFinished = false;
	/**
	 * Static handles set in onCreate, so code without an activity reference can reach the live
	 * instance; they stay null until onCreate has run.
	 */
	public static Context mContext = null;
	public static UnityPlayerActivity MainActivity = null;
	private static final String tag = "UnityTestActivity";
	public boolean bQAMode = false;
	public String DownloadPath = "";
	public String DownloadFileName = "";
	/**
	 * Overwritten as a side effect of every GetVerInfo call whose XML holds an UpdateInfoURL1
	 * element, so the most recently parsed file decides the base URL of the download.
	 */
	public String UpdateInfoURL1 = "";
	/**
	 * Starts true and is cleared at most once, by checkOut when the fast-update package cannot be
	 * sized, which makes the next FirstUnZip choose the full package.
	 */
	public boolean bCheckFastUpdate = true;
	/**
	 * True only when FirstUnZip finds an installed copy whose version is lower than the bundled
	 * one while bCheckFastUpdate is still set.
	 */
	public boolean bFastUpdate = false;
	public String urlJumpPath = "";
	/**
	 * Size reported by DownloadManager.TrySize in checkOut; showUpdateDialog compares it with the
	 * size of the file on disk to decide whether the download is complete.
	 */
	public int nDownloadSize = 0;
	/**
	 * Screen size captured once in onCreate; onConfigurationChanged later forces the Unity view
	 * back to these values.
	 */
	public static int height;
	public static int width;

	/**
	 * Result codes placed in the "resultCode" field of the JSON that onActivityResult sends to
	 * Unity's "userCallback".
	 */
	public int SUCCESS = 112501;
	public int FAILURE = 112500;
	public int LOGOUT = 160105;
	public int GAME_EXIT = 112107;
	public int CHANNEL_EXIT = 112108;
	public boolean isFirst = true;
	private boolean isCancel = false;

	private static final String APPKEY = "YOUR_APP_KEY";
	private static final String ComKEY = "YOUR_COM_KEY";
	private static final String ACCESS_KEY = "YOUR_ACCESS_KEY";

	/**
	 * Static and shared across instances; setGiftInfo appends to it and never removes anything.
	 */
	public static List<GiftInfo> mGiftInfo = new ArrayList<GiftInfo>(); // 礼品信息
	public static int mMoneyCnt = 0;
	public static int mGoldCnt = 0;
	public static int mGiftCnt = 0;
	public static int mVIPLevel = 0;
	public static String GiftSendMsgText = "";

	@Override
	public void onCreate(Bundle savedInstanceState) { // 创建Activity

		// Window features must be requested before content is added, so this call comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		MainActivity = this;
		// Takes back the window surface and selects RGB_565 before the UnityPlayer view is created
		// and attached.
		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGB_565);

		mUnityPlayer = new UnityPlayer(this);
		// The player's "hide_status_bar" setting decides full screen and defaults to true when the
		// setting is absent.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
		// Pixel size at creation time, stored in the static width and height fields.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;

		mContext = this;
		// mProgress must exist before Unity polls getProgress or isUpdateState, or those calls
		// throw.
		mCurrentState = EClientState.State_Init.nCode;
		mProgress = new ThreadInfo();

		// SDK initialisation with the application object; bIsSDKFinished is set only after this
		// returns without throwing.
		YvLoginInit
				.initApplicationOnCreate(getApplication(),
						"YOUR_YUNVA_APP_ID");

		bIsSDKFinished = true;
		mUnityPlayer.requestFocus();
		Track.start(mContext, 0, "YOUR_PARTYTRACK_APP_KEY");

	}

	public void setCurrency(int nMoneyCnt, int nGold, int nGiftCnt, int nVIPLevel) {
		mMoneyCnt = nMoneyCnt;
		mGoldCnt = nGold;
		mGiftCnt = nGiftCnt;
		mVIPLevel = nVIPLevel;
	}

	/**
	 * Always sends the "setGiftInfo" trace first, then skips any nID already held, so a repeated
	 * ID keeps its first name and price.
	 */
	public void setGiftInfo(int nID, String Name, int nPrices, int nPricesType) {
		UnityPlayer.UnitySendMessage("Main Camera", "messgae", "setGiftInfo");
		for (int i = 0; i < mGiftInfo.size(); i++) {
			if (mGiftInfo.get(i).nID == nID) {
				return;
			}
		}

		UnityPlayer.UnitySendMessage("Main Camera", "messgae", "addgift "
				+ Name);
		mGiftInfo.add(new GiftInfo(nID, Name, nPrices, nPricesType));
	}

	/**
	 * On the first press of Back (repeat count 0) sends two messages to Unity, one of them
	 * "TakePhoto" with FILE_NAME; the event still goes to super, so the default Back handling also
	 * runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				UnityPlayer.UnitySendMessage("Main Camera", "messgae",
						"111111111111111");
				UnityPlayer.UnitySendMessage("Main Camera", "TakePhoto",
						FILE_NAME);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Starts the photo chain: the gallery pick returns as PHOTOZOOM, that result opens the crop
	 * screen via startPhotoZoom, and the crop result returns as PHOTORESOULT and is saved by
	 * SaveBitmap.
	 */
	public void TakePhoto(String NameStr) {
		UnityPlayer.UnitySendMessage("Main Camera", "messgae", "aaa" + NameStr);
		UnityPlayer.UnitySendMessage("Main Camera", "messgae",
				"WebViewActivity01");

		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				IMAGE_UNSPECIFIED);
		startActivityForResult(intent, PHOTOZOOM);
	}

	private void installApk(String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + apkPath),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	/**
	 * Output URI of the crop step, set in startPhotoZoom and read back when the PHOTORESOULT
	 * result arrives.
	 */
	Uri uritempFile;

	/**
	 * Handles login (99) and logout (999) results first and reports them to Unity as JSON; any
	 * cancelled result then returns early, so only successful photo and file results reach the
	 * later branches, and super is skipped for cancelled ones.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		UnityPlayer.UnitySendMessage("Main Camera", "messgae",
				"onActivityResult");
		switch (requestCode) {

		// 登录返回
		case 99: {
			if (resultCode == RESULT_OK) {
				// 获取bundle
				Bundle bundle = data.getExtras();
				String userId = bundle.getString("UserID");
				String userToken = bundle.getString("UserToken");
				String bindType = bundle.getString("BindType");
				String libVersion = bundle.getString("LibVersion");

				// For a successful login the Unity payload is {"resultCode": SUCCESS, "data":
				// {...}}, where userId fills userName, uid and channelUid, bindType fills
				// channelCode and channelLabel, and libVersion fills customParams and productCode.
				JSONObject obj = new JSONObject();

				try {
					obj.put("resultCode", SUCCESS);
					Map<String, String> datas = new HashMap<String, String>();

					datas.put("userName", userId);
					datas.put("uid", userId);
					datas.put("token", userToken);
					datas.put("channelCode", bindType);
					datas.put("channelUid", userId);
					datas.put("channelLabel", bindType);
					datas.put("customParams", libVersion);
					datas.put("productCode", libVersion);

					JSONObject obj2 = new JSONObject(datas);
					obj.put("data", obj2);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				UnityPlayer.UnitySendMessage("Main Camera", "userCallback",
						obj.toString());

				Toast.makeText(this, "login RESULT_OK",
						Toast.LENGTH_SHORT).show();
				Log.i("ATi", "login RESULT_OK");
			} else if (resultCode == RESULT_CANCELED) {
				// 获取bundle
				Bundle bundle = data.getExtras();
				int resultValue = Integer.parseInt(bundle
						.getString("retVal"));
				String resultDesc = bundle.getString("retDesc");

				JSONObject obj = new JSONObject();

				try {
					// A cancelled login reports FAILURE and passes retDesc both as detail and as
					// customParams.
					obj.put("resultCode", FAILURE);
					Map<String, String> datas = new HashMap<String, String>();
					datas.put("detail", resultDesc);
					datas.put("customParams", resultDesc);
					JSONObject obj2 = new JSONObject(datas);
					obj.put("data", obj2);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Toast.makeText(this, "error: " + resultDesc,
						Toast.LENGTH_SHORT).show();
				UnityPlayer.UnitySendMessage("Main Camera", "userCallback",
						obj.toString());
			}
			break;
		}

		// Result of the logout launch from doLogout; both outcomes report LOGOUT and differ only
		// in customParams, which is "out" on success and retDesc on cancel.
		case 999: {
			if (resultCode == RESULT_OK) {
				// 获取bundle
				Bundle bundle = data.getExtras();
				String libVersion = bundle.getString("LibVersion");

				JSONObject obj = new JSONObject();

				try {
					obj.put("resultCode", LOGOUT);
					Map<String, String> datas = new HashMap<String, String>();
					datas.put("customParams", "out");

					JSONObject obj2 = new JSONObject(datas);
					obj.put("data", obj2);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				UnityPlayer.UnitySendMessage("Main Camera", "userCallback",
						obj.toString());
				Toast.makeText(this, "logout RESULT_OK",
						Toast.LENGTH_SHORT).show();
				Log.i("ATi", "logout RESULT_OK");
				Toast.makeText(this, "logout",
						Toast.LENGTH_SHORT).show();
			} else if (resultCode == RESULT_CANCELED) {
				// 获取bundle
				Bundle bundle = data.getExtras();
				int resultValue = Integer.parseInt(bundle
						.getString("retVal"));
				String resultDesc = bundle.getString("retDesc");

				JSONObject obj = new JSONObject();

				try {
					obj.put("resultCode", LOGOUT);
					Map<String, String> datas = new HashMap<String, String>();
					datas.put("customParams", resultDesc);

					JSONObject obj2 = new JSONObject(datas);
					obj.put("data", obj2);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				UnityPlayer.UnitySendMessage("Main Camera", "userCallback",
						obj.toString());

				Toast.makeText(this, "error: " + resultDesc,
						Toast.LENGTH_SHORT).show();
			}

			break;

		}

		}
		// Reached by every request code, including 99 and 999, after the switch.
		if (resultCode == RESULT_CANCELED)
		{
			return;
		}

		// 如果是调用相机拍照时
		if (requestCode == PHOTOHRAPH) {
			// 设置文件保存路径这里放在跟目录下
			File picture = new File(Environment.getExternalStorageDirectory()
					+ "/temp.jpg");
			// Crops the fixed file temp.jpg at the root of external storage.
			startPhotoZoom(Uri.fromFile(picture));
		}

		// Pick, crop and file-chooser results carry their URI in data, so nothing below runs
		// without it.
		if (data != null) {

			// Patches the installed APK with the file the user chose and installs the result; an
			// IOException at any step is only printed, and the steps after it are skipped.
			if (requestCode == SELECTFILE) {
				UnityPlayer.UnitySendMessage("Main Camera", "messgae",
						"slectfile = " + data.getData().getEncodedPath());

				try {
					// With getChanelLabel returning "Ini3", the package name becomes
					// "com.seltatia.projectx.Ini3".
					String PackageName = "com.seltatia.projectx."
									+ getChanelLabel();
					if (getChanelLabel()== "5277")
					{
						PackageName = "com.seltatia.projectx.x"
								+ getChanelLabel();
					}
					
					if (getChanelLabel()== "360")
					{
						PackageName = "com.seltatia.projectx.x"
								+ getChanelLabel();
					}
					
					UnityPlayer.UnitySendMessage("Main Camera", "messgae", "package" + PackageName);

					// Backs up the installed package before patching.
					ApkInfoTool.backupApp(PackageName, this);

					UnityPlayer.UnitySendMessage("Main Camera", "messgae",
							"backupApp");

					String rootPath = Environment.getExternalStorageDirectory()
							.getAbsolutePath();

					// the chooser may hand over a content URI: copy what it reads to a file for the patcher
					String patchPath = getCacheDir() + File.separator + "patch";
					// Streams the chosen content in 8 KB chunks into the private cache file
					// "patch", giving the native patcher a plain file path.
					InputStream in = getContentResolver().openInputStream(data.getData());
					FileOutputStream out = new FileOutputStream(patchPath);
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
					}
					out.close();
					in.close();
					// The patcher reads the old APK from <external root>/<PackageName>.apk and
					// writes the patched one to <external root>/new.apk.
					String outPath = rootPath + File.separator + "new.apk";
					String apkPath = rootPath + File.separator + PackageName
							+ ".apk";

					UnityPlayer.UnitySendMessage("Main Camera", "messgae",
							"patcher start");
					// Native and synchronous on the calling (UI) thread; installApk runs only
					// after it returns.
					patcher(apkPath, outPath, patchPath);
					UnityPlayer.UnitySendMessage("Main Camera", "messgae",
							"patcher end");

					installApk(outPath);
					UnityPlayer.UnitySendMessage("Main Camera", "messgae",
							"installApk end");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// The picked image is passed on to the crop screen, which comes back as PHOTORESOULT.
			if (requestCode == PHOTOZOOM) {
				UnityPlayer.UnitySendMessage("Main Camera", "messgae", "zoom");
				startPhotoZoom(data.getData());

			}

			else if (requestCode == PHOTORESOULT) {

				UnityPlayer.UnitySendMessage("Main Camera", "messgae",
						"WebViewActivity6");
				// 处理结果
				 Bitmap bt = null;
				try {
					// Reads the cropped JPEG that the crop screen wrote to uritempFile rather than
					// taking a bitmap from the result intent.
					InputStream in = getContentResolver().openInputStream(uritempFile);
					bt = BitmapFactory.decodeStream(in);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Nothing is saved and Unity is not notified when the stream could not be opened
				// or decoded.
				if (bt != null) {
					SaveBitmap(bt);
				}
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	/**
	 * Asks the system crop activity for a 1:1 crop scaled to 512×512, written as JPEG to small.jpg
	 * on external storage; the result arrives as PHOTORESOULT.
	 */
	public void startPhotoZoom(Uri uri) {

		UnityPlayer.UnitySendMessage("Main Camera", "messgae",
				"startPhotoZoom");

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 512);
		intent.putExtra("outputY", 512);
		
		// Stored in the field because the result handler needs the same URI to read the output
		// back.
		uritempFile = Uri.parse("file:///"+Environment.getExternalStorageDirectory().getPath()+"/small.jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, PHOTORESOULT);
	}

	
	
	 /**
	  * Writes the bitmap as PNG to <sd path>Data/image.png, creating the directory first, and
	  * tells Unity "TakePhoto" with the file name only once the stream has closed.
	  */
	 public void SaveBitmap(Bitmap bitmap) {
		 FileOutputStream fOut = null; 
		 UnityPlayer.UnitySendMessage("Main Camera", "messgae",
		 "SaveBitmap");
		 String path = getSDPath() + "Data/";
		 try {
			 UnityPlayer.UnitySendMessage("Main Camera", "messgae",
					 "SaveBitmap1");
		 File destDir = new File(path);
		 if (!destDir.exists()) {
		 destDir.mkdirs();
		 }
		
		 UnityPlayer.UnitySendMessage("Main Camera", "messgae",
				 "SaveBitmap2");
		 // If the file cannot be opened, the method returns here and Unity gets no "TakePhoto"
		 // message.
		 fOut = new FileOutputStream(path + "/" + FILE_NAME);
		 } catch (FileNotFoundException e) {
			e.printStackTrace(); 
			return;
			} 
		 // PNG is lossless, so the quality value of 100 has no effect on the output.
		 bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		 try { 
			 fOut.flush(); 
			 }
		 catch (IOException e) {
		 e.printStackTrace(); 
		 }
		 try { 
			 fOut.close();
			 UnityPlayer.UnitySendMessage("Main Camera", "TakePhoto", FILE_NAME);
			 } catch (IOException e) {
			 e.printStackTrace(); 
			 }
		 
	 }

	public void StartActivity0(String url) {
	}

	public boolean isMySDK() {
		return false;
	}

	public void initSDK() {
		doInit();
	}

	public void login() {
		doLogin();
	}

	public void logout() {
		doLogout();
	}

	public int getSDKPlatform() {
		return 1;
	}

	public int getCurrentState() {

		return mCurrentState;
	}

	public boolean isSDKFinished() {
		return bIsSDKFinished;
	}

	public boolean isUpdateState() {

		return mProgress.mIsUpdata;
	}

	public boolean checkVersion() {
		return true;
	}

	public void showToolBar() {
	}

	public void hideToolBar() {
	}

	public int getProgress() {
		return mProgress.mProcess;
	}

	public boolean isHdVersion() {
		return false;
	}

	public String getExternalStorageDirectory() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}
		return sdDir.getPath();
	}

	public int getCPUInfo() {
		return CPUHelper.getCPUMaxFreqKHz();
	}

	/**
	 * Returns "<external storage>/TimeX/" with a trailing slash, so callers append paths such as
	 * "Data/localinfo.xml" directly.
	 */
	public String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}
		String path = sdDir.getPath() + "/TimeX/";
		return path;
	}

	/**
	 * Parses version XML and returns the integer text of the last <version> element; any parse
	 * failure, empty element or non-numeric text is caught and yields 0, and a file with no
	 * <version> also gives 0 from the default "0".
	 */
	public int GetVerInfo(InputStream in) {
		int nVer = 0;
		try {
			DocumentBuilderFactory
					dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder();
			Document document = dbBuilder.parse(in);
			String Ver = "0";
			NodeList vl = document.getElementsByTagName("version");
			for (int i = 0; i < vl.getLength(); i++) {
				Ver = document.getElementsByTagName("version").item(i)
						.getFirstChild().getNodeValue();
			}

			// Side effect: updates the UpdateInfoURL1 field from the last <UpdateInfoURL1>
			// element, even when parsing the version afterwards fails.
			NodeList dl = document.getElementsByTagName("UpdateInfoURL1");
			for (int i = 0; i < dl.getLength(); i++) {
				UpdateInfoURL1 = document.getElementsByTagName("UpdateInfoURL1")
						.item(i).getFirstChild().getNodeValue();
			}

			UnityPlayer.UnitySendMessage("Main Camera", "messgae", "Vesion "
					+ vl.getLength() + " " + Ver + " " + UpdateInfoURL1);
			nVer = Integer.parseInt(Ver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nVer;

	}

	/**
	 * Returns the sha1 text from a localinfo XML stream, or "0" when parsing fails; the exception
	 * text is also sent to Unity.
	 */
	public String GetDataSha1(InputStream in) {
		String sha1 = "0";
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder();
			Document document = dbBuilder.parse(in);

			// The loop runs once per <local> element and reads the <sha1> element at the same
			// index, keeping the last one.
			NodeList vl = document.getElementsByTagName("local");
			for (int i = 0; i < vl.getLength(); i++) {
				sha1 = document.getElementsByTagName("sha1").item(i)
						.getFirstChild().getNodeValue();
			}

			UnityPlayer.UnitySendMessage("Main Camera", "messgae", sha1);
		} catch (Exception e) {

			UnityPlayer.UnitySendMessage("Main Camera", "messgae", e.toString());
			e.printStackTrace();
			sha1 = "0";
		}

		return sha1;
	}

	/**
	 * Passes the arguments on in a different order: delay seconds first, then title, note and ID.
	 */
	public void RegNotifier(String strTitle, String strNote, int nSec, int ID) {
		Notifier.registerLocalNotification(mContext, nSec, strTitle, strNote,
				ID);
	}

	/**
	 * Reports whether unpacking is needed by comparing the bundled raw localinfo version with the
	 * copy under <sd path>Data/. Equal versions give false; a higher bundled version gives true
	 * and sets mProgress.mIsUpdata; a lower bundled version gives false if a copy exists and true
	 * if none does. For example, with no copy (localVer 0) and bundled version 3 the result is
	 * true.
	 */
	public boolean IsUnZip() {
		boolean bUnzip = false;
		boolean bVerSame = true;
		int localVer = 0;

		try {
			UnityPlayer.UnitySendMessage("Main Camera", "messgae", "Version 1");
			String FileName = getSDPath() + "Data/localinfo.xml";
			UnityPlayer.UnitySendMessage("Main Camera", "messgae", "SDPath "
					+ FileName);
			File file = new File(FileName);
			if (file.exists()) {
				UnityPlayer.UnitySendMessage("Main Camera", "messgae",
						"Has local");
				bUnzip = true;
				InputStream in = new FileInputStream(file);
				localVer = GetVerInfo(in);
				in.close();
			}

			// The raw resource is looked up by name at run time; if it cannot be opened, the
			// exception is caught below and the method returns false.
			int LocalInfoID = getResources().getIdentifier("localinfo", "raw",
					mContext.getPackageName());
			InputStream in = getResources().openRawResource(LocalInfoID);
			// available() of 0 skips parsing, leaving Ver at 0.
			int nSize = in.available();
			int Ver = 0;
			if (nSize > 0) {
				Ver = GetVerInfo(in) ;
			}

			in.close();

			if (Ver > localVer) {
				bVerSame = false;
				mProgress.mIsUpdata = true;
				UnityPlayer.UnitySendMessage("Main Camera", "messgae",
						"The Version High");
			} else if (Ver == localVer) {
				return false;
			} else if (Ver < localVer) {
				UnityPlayer.UnitySendMessage("Main Camera", "messgae",
						"The Version Low");
			}

			// Reached only when Ver differs from localVer.
			if (bUnzip) {
				if (bVerSame) {
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}

		} catch (Exception e) {

			UnityPlayer.UnitySendMessage("Main Camera", "messgae", e.toString());
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Deletes depth first: files directly, directories after their children; a directory that is
	 * empty or cannot be listed (listFiles returns null) is deleted at once.
	 */
	public static void delete1(File file) {
		if (file.isFile()) {
			file.delete();
			return;
		}

		if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
				return;
			}

			for (int i = 0; i < childFiles.length; i++) {
				delete1(childFiles[i]);
			}
			file.delete();
		}
	}

	/**
	 * Decides which package to fetch and starts checkOut on the UI thread. Without a copy on
	 * storage it always fetches "<UpdateInfoURL1>Ini3/<Ver>.zip". With a copy and a higher bundled
	 * version it fetches the fast package "<UpdateInfoURL1>KOREAN/full<localVer>-<Ver>.zip" while
	 * bCheckFastUpdate is set, otherwise the Ini3 package. Equal or lower bundled versions fetch
	 * nothing. For example, with local 5, bundled 7 and bCheckFastUpdate set, DownloadFileName
	 * becomes "Full5-7.zip".
	 */
	public void FirstUnZip() {
		boolean bUnzip = false;
		boolean bVerSame = true;
		int localVer = 0;
		boolean bSetuped = false;

		try {
			UnityPlayer.UnitySendMessage("Main Camera", "messgae", "Version 1");
			String FileName = getSDPath() + "Data/localinfo.xml";
			UnityPlayer.UnitySendMessage("Main Camera", "messgae", FileName);
			File file = new File(FileName);
			// The installed copy is parsed first and the bundled resource second, so a URL in the
			// bundled file replaces one in the installed copy.
			if (file.exists()) {
				bSetuped = true;
				bUnzip = true;
				InputStream in = new FileInputStream(file);
				localVer = GetVerInfo(in);
				in.close();

				InputStream in1 = new FileInputStream(file);
				String localSha1 = GetDataSha1(in1);
				in1.close();
				UnityPlayer.UnitySendMessage("Main Camera", "messgae",
						"localver:" + localVer + " localsha1:" + localSha1);
			} else {
				// No copy on storage: the update flag and the UNZIPPING state are set before any
				// version is read.
				mProgress.mIsUpdata = true;
				mCurrentState = ELauncherState.UNZIPPING.nCode;
			}

			int LocalInfoID = getResources().getIdentifier("localinfo", "raw",
					mContext.getPackageName());
			InputStream in = getResources().openRawResource(LocalInfoID);
			int nSize = in.available();
			int Ver = 0;
			if (nSize > 0) {
				Ver = GetVerInfo(in);
			}
			in.close();

			// bSetuped limits the fast path to devices that already have a copy, since the fast
			// package name is built from localVer.
			if (Ver > localVer) {
				bVerSame = false;
				mProgress.mIsUpdata = true;
				UnityPlayer.UnitySendMessage("Main Camera", "messgae",
						"The Version High");
				if (bSetuped) {
					if (bCheckFastUpdate) {
						bFastUpdate = true;
						mProgress.mIsUpdata = true;
					} else {
						bFastUpdate = false;
					}
				}
			} else if (Ver == localVer) {

				UnityPlayer.UnitySendMessage("Main Camera", "messgae",
						"The Vesion Same, Sha1 No Same");
			} else if (Ver < localVer) {
				UnityPlayer.UnitySendMessage("Main Camera", "messgae",
						"The Version Low");
			}

			UnityPlayer.UnitySendMessage("Main Camera", "messgae", "Ver = "
					+ Ver + " localVer = " + localVer);
			// mCurrentState moves to UNZIPPING only when mIsUpdata is set, which every branch that
			// sets bFastUpdate has already done.
			if (bFastUpdate) {
				if (mProgress.mIsUpdata) {
					mCurrentState = ELauncherState.UNZIPPING.nCode;
				}

				DownloadPath = UpdateInfoURL1 + "KOREAN/" + "full" + localVer
						+ "-" + Ver + ".zip";
				DownloadFileName = "Full" + localVer + "-" + Ver + ".zip";
				UnityPlayer.UnitySendMessage("Main Camera", "messgae",
						DownloadPath);
				UnityPlayer.UnitySendMessage("Main Camera", "messgae", "update");
				runOnUiThread(new Runnable() {
					public void run() {
						checkOut();
					}
				});
			} else {
				// bVerSame stays true when the bundled version is equal or lower, so the update
				// flag is cleared and nothing is downloaded.
				if (bUnzip) {
					if (bVerSame) {
						mProgress.mIsUpdata = false;
					} else {
						if (mProgress.mIsUpdata) {
							mCurrentState = ELauncherState.UNZIPPING.nCode;
						}

						DownloadPath = UpdateInfoURL1 + "Ini3/" + Ver + ".zip";
						DownloadFileName = Ver + ".zip";
						UnityPlayer.UnitySendMessage("Main Camera", "messgae",
								DownloadPath);
						UnityPlayer.UnitySendMessage("Main Camera", "messgae",
								"update");
						runOnUiThread(new Runnable() {
							public void run() {
								checkOut();
							}
						});

					}
				} else {
					// No copy on storage: localVer is 0, and the full package for Ver is fetched
					// whatever Ver is.
					if (mProgress.mIsUpdata) {
						mCurrentState = ELauncherState.UNZIPPING.nCode;
					}

					DownloadPath = UpdateInfoURL1 + "Ini3/" + Ver + ".zip";
					DownloadFileName = Ver + ".zip";

					UnityPlayer.UnitySendMessage("Main Camera", "messgae",
							DownloadPath);
					UnityPlayer.UnitySendMessage("Main Camera", "messgae",
							"update");
					runOnUiThread(new Runnable() {
						public void run() {
							checkOut();
						}
					});
				}
			}
		} catch (Exception e) {

			UnityPlayer.UnitySendMessage("Main Camera", "messgae", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Starts the unzip thread with the current DownloadFileName and the shared mProgress, the same
	 * object that getProgress and isUpdateState read.
	 */
	public void UnZip() {
		UnityPlayer.UnitySendMessage("Main Camera", "messgae",
				"Unzip Thread Start");
		ZipThread thread = new ZipThread(mContext, mProgress, DownloadFileName);
		thread.start();
	}

	/**
	 * Each constant carries the int code stored in mCurrentState; toString returns that code as
	 * text rather than the constant name.
	 */
	public enum EClientState {

		State_Init(0), // init
		State_InitSDK(1), // sdk连接
		State_Update(2), // 检查更新
		State_Start(3), // 开始
		State_Game(4) // 游戏中

		;
		/**
		 * Private, yet the outer activity reads it directly, as Java allows within one top-level
		 * class.
		 */
		private int nCode;

		private EClientState(int _nCode) {
			this.nCode = _nCode;
		}

		@Override
		public String toString() {
			return String.valueOf(this.nCode);
		}
	}

	/**
	 * Launcher-stage codes, written into the same mCurrentState as EClientState; code 1, for
	 * example, is both UNZIPPING and State_InitSDK.
	 */
	public enum ELauncherState {

		UNZIPPING(1), // 解压中
		UNZIP_FINISH(2), // 解压完成
		DOWNLOAD_UPDATE(3), // 下载服务器端文件
		DOWNLOAD_UPDATE_FINISH(4), // 下载完成
		DOWNLOAD_UPDATE_FAILED(5), // 下载失败
		DOWNLOAD_PATCH(6), // 下载补丁
		DOWNLOAD_PATCH_FINISH(7), // 补丁下载完成
		DOWNLOAD_PATCH_FAILED(8), // 补丁下载失败
		DOWNLOAD_SERVERLIST(9), // 下载服务器列表
		DOWNLOAD_SERVERLIST_FINISH(10), // 服务器列表下载完成
		DOWNLOAD_SERVERLIST_FAILED(11); // 服务器列表下载失败

		private int nCode;

		private ELauncherState(int _nCode) {
			this.nCode = _nCode;
		}

		@Override
		public String toString() {
			return String.valueOf(this.nCode);
		}
	}

	private Dialog dialog;
	/**
	 * Created in onCreate and shared with ZipThread; getProgress and isUpdateState read its
	 * mProcess and mIsUpdata.
	 */
	public ThreadInfo mProgress;
	private int mCurrentState;

	/**
	 * Restores the view's layout size to the width and height captured in onCreate, then forwards
	 * the change to the Unity player.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		  super.onConfigurationChanged(newConfig);
		  mUnityPlayer.getView().getLayoutParams().width = width;
		  mUnityPlayer.getView().getLayoutParams().height = height;
		  UnityPlayer.UnitySendMessage("Main Camera", "messgae",
					width+" "+height);
		  mUnityPlayer.configurationChanged(newConfig);   
	}
	private void doInit() {

	}

	/**
	 * Launches the login screen on the UI thread; request code 99 is what onActivityResult matches
	 * for the login result.
	 */
	private void doLogin() {
		runOnUiThread(new Runnable() {
			public void run() {
				Intent LoginIntent = new Intent(UnityTestActivity.this,Ini3LoginActivity.class);
				startActivityForResult(LoginIntent, 99);
			}

		});

	}

	private void doPay(int Total, String unitName, int count,
			String changePointName, String payCallBack, String callBackInfo) {
	}

	/**
	 * Opens the same login activity with the extra "logout"="1" and request code 999, which
	 * onActivityResult handles as logout.
	 */
	private void doLogout() {

		runOnUiThread(new Runnable() {
			public void run() {

				// 向Intent传递参数
				Intent LogoutIntent = new Intent(UnityTestActivity.this,
						Ini3LoginActivity.class);

				LogoutIntent.putExtra("logout", "1");
				UnityTestActivity.this.startActivityForResult(LogoutIntent, 999);

			}

		});

	}

	private void doDestory() {
	}

	private void doExit() {
		UnityPlayer.UnitySendMessage("Main Camera", "messgae", "/exitgame");
		UnityPlayer.UnitySendMessage("Main Camera", "OnMessage", "/exitgame");
	}

	public void doSetExtData(String Key, String RoleID, String RoleName,
			String Level, String ServerID, String zoneName, String balance,
			String VIP, String partyName) {

		Map<String, String> datas = new HashMap<String, String>();
		datas.put("_id", Key);
		datas.put("roleId", RoleID);
		datas.put("roleName", RoleName);
		datas.put("roleLevel", Level);
		datas.put("zoneId", ServerID);
		datas.put("zoneName", zoneName);
		datas.put("balance", balance);
		datas.put("vip", VIP);
		datas.put("partyName", partyName);

		JSONObject obj2 = new JSONObject(datas);

	}

	/**
	 * Generic chooser for any openable file; the result is handled by whichever request code is
	 * passed, for example SELECTFILE for the patch flow.
	 */
	private void selectFile(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent,
				requestCode);
	}

	public void setToken(String ID, String Var) {

	}

	/**
	 * Commands from Unity: "qaupdate" sets bQAMode and runs checkOut, "update" runs checkOut
	 * alone; both use whatever DownloadPath currently holds, so FirstUnZip should have filled it
	 * first.
	 */
	public void setUserInfo(String ID, String Var) {
		if (ID.equals("qaupdate")) {
			UnityPlayer.UnitySendMessage("Main Camera", "messgae", "update");
			runOnUiThread(new Runnable() {
				public void run() {
					bQAMode = true;
					UnityTestActivity.this.checkOut();
				}
			});

		}
		
		if (ID.equals("update")) {
			UnityPlayer.UnitySendMessage("Main Camera", "messgae", "update");
			runOnUiThread(new Runnable() {
				public void run() {
					checkOut();
				}
			});

		}
	}

	/**
	 * Skips the prompt and unpacks directly when a file of exactly nDownloadSize bytes already
	 * exists; otherwise shows a non-cancelable prompt whose only button downloads the package on a
	 * background thread.
	 */
	protected void showUpdateDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(UnityTestActivity.this);
		builder.setTitle("Update Tips");

		// A file on disk larger than 2 GB would overflow this int cast.
		int nStartPos = 0;
		File fos = new File(getExternalStorageDirectory() , DownloadFileName);
		if (fos.exists())
		{
			nStartPos = (int) fos.length();
			// Already fully downloaded: unzip directly
			if  (nStartPos >0 && nStartPos == nDownloadSize)
			{
				UnZip();
				return;
			}
		}

		// Shows the bytes still missing in megabytes; with nDownloadSize 5,242,880 and 1,048,576
		// bytes already on disk it shows "4.00M".
		float fSize = (nDownloadSize - nStartPos) / 1024.0f / 1024.0f;
		DecimalFormat fnum = new DecimalFormat("##0.00");
		String dd = fnum.format(fSize);
		String Msg = "Update the package size as soon as it is updated: " + dd + "M";

		builder.setMessage(Msg);

		// With no negative button and cancel disabled, the prompt can only be left by starting the
		// download.
		builder.setCancelable(false);
		 builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			 @Override
			 public void onCancel(DialogInterface dialog) {
			 }
		});



		builder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i(tag, "下载最新版本:,替换安装");

				final ProgressDialog pd = new ProgressDialog(UnityTestActivity.this); // 进度条对话框
				pd.setTitle("Tips:");
				pd.setMessage("Downloading update");
				pd.setCanceledOnTouchOutside(false);
				pd.setCancelable(false);
				pd.setProgressNumberFormat("%1d kb/%2d kb");
				// 设置ProgressDialog 的进度条风格.
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pd.show();

				// When external storage is not mounted, only a toast is shown and the progress
				// dialog stays open.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// Network download must run off the UI thread; the progress dialog is handed
					// to DownloadManager along with the expected size.
					new Thread() {
						@Override
						public void run() {
							File f = new File(getExternalStorageDirectory(),
									DownloadFileName);
							UnityPlayer.UnitySendMessage("Main Camera", "messgae", "");
							try {
								DownloadManager.download(DownloadPath,
										f.getAbsolutePath(), pd,nDownloadSize);
							} catch (IOException e) {
								e.printStackTrace();
							}

							int nStartPos = (int) f.length(); // 0 when the download made no file
							if  (nStartPos >0 && nStartPos == nDownloadSize)
							{
								UnZip();
							}else {

								// Failed or incomplete download: re-check after a second
								TimerTask task = new TimerTask() {
									@Override
									public void run() {
										FirstUnZip();
									}
								};

								// A new Timer runs FirstUnZip once after one second, which
								// recomputes the package and calls checkOut again.
								Timer timer = new Timer();
								timer.schedule(task,1000);
							}
							
							pd.dismiss();
						}

					}.start();
				} else {
					Toast.makeText(getApplicationContext(),
							"SD card is not available", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		builder.show();

	}

	/**
	 * Sizes the package at DownloadPath off the UI thread while a progress dialog is shown; a
	 * positive size opens showUpdateDialog. Otherwise, the first failure clears bCheckFastUpdate
	 * and reruns FirstUnZip so it picks the full package; later failures stop with a toast.
	 */
	public void checkOut() {
		UnityPlayer.UnitySendMessage("Main Camera", "messgae", "hello checkOut");
		YouHttpTask<Context, Boolean> task = new YouHttpTask<Context, Boolean>() {

			@Override
			protected void onPreExecute() {
				UnityPlayer.UnitySendMessage("Main Camera", "messgae", "checkOut4");
				PromptManager.showProgressDialog(UnityTestActivity.this);
				super.onPreExecute();
				UnityPlayer.UnitySendMessage("Main Camera", "messgae", "checkOut5");
			}

			@Override
			protected Boolean doInBackground(Context... params) {
				UnityPlayer.UnitySendMessage("Main Camera", "messgae", "checkOut5");
				UnityPlayer.UnitySendMessage("Main Camera", "messgae", DownloadPath);
				// The size is stored in the field because showUpdateDialog and the download thread
				// compare it with the file length.
				nDownloadSize = DownloadManager.TrySize(DownloadPath);
				UnityPlayer.UnitySendMessage("Main Camera", "messgae", "checkOut6");
				return nDownloadSize > 0;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					UnityPlayer.UnitySendMessage("Main Camera", "messgae", "checkOut7");
					showUpdateDialog();
					PromptManager.closeProgressDialog();
					super.onPostExecute(result);
					UnityPlayer.UnitySendMessage("Main Camera", "messgae", "checkOut8");
				} else {
					UnityPlayer.UnitySendMessage("Main Camera", "messgae", "checkOut9");
					PromptManager.closeProgressDialog();
					PromptManager.showToast(getApplicationContext(), "更新包出错...");
					// Fast update package unavailable: fall back to the full update
					if (bCheckFastUpdate)
					{
						// Cleared before FirstUnZip runs, so a failing full package cannot send it
						// back to the fast path and the fallback happens only once.
						bCheckFastUpdate = false;
						FirstUnZip();
					}
				}
			}

		};
		task.setContext(this);
		task.execute(this);
	}

	/**
	 * Fixed label; the SELECTFILE branch builds the package name to back up and patch from it.
	 */
	public String getChanelLabel() {
		return "Ini3";
	}

	public void showToast(final String content) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(UnityTestActivity.this, content, Toast.LENGTH_LONG).show();
			}
		});
	}

}
