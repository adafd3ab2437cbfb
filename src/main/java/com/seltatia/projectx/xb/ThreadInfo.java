/*
 * Holds the progress percentage and update flag shared between threads; volatile makes each write
 * visible to readers.
 */
package com.seltatia.projectx.xb;

public class ThreadInfo { // 更新进度, 解压线程写, Activity读

	public volatile boolean mIsUpdata = false;
	public volatile int mProcess = 0;
}
