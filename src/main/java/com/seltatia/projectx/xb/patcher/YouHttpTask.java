/*
 * Serves as an AsyncTask base that holds a Context for subclasses, set through setContext.
 */
package com.seltatia.projectx.xb.patcher;

import android.content.Context;
import android.os.AsyncTask;

// 网络任务: 后台请求, 结果回到UI线程
public abstract class YouHttpTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	protected Context context;

	public void setContext(Context context) {
		this.context = context;
	}
}
