/*
 * Runs LanlalixLib.PreLoadDll off the main thread, then on the main thread sends an empty message
 * with what 1 to the given handler. It sends that message even when preloading failed, because
 * PreLoadDll catches its own errors.
 */
package com.lanlalix.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

class LoadDllThread extends AsyncTask<Object, Object, Object> {
    private Context mContext;
    private Handler mhandler;
    public LoadDllThread(Context ctx, Handler handler) {
        mContext = ctx;
        mhandler = handler;
    }

    @Override
    protected Object doInBackground(Object... params) {
        LanlalixLib.PreLoadDll(mContext);
        return 0;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Object result) {
        mhandler.sendEmptyMessage(1);
        super.onPostExecute(result);
    }
}
