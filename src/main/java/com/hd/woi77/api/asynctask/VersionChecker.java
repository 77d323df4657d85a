/*
 * Asks the server, through Volley, whether a newer app build exists. check() reads the installed
 * versionName, wraps it in a VersionQuery XML body and queues an XmlRequest on the application's
 * shared RequestQueue. The verdict goes to the listener when one was given. Without a listener,
 * the checker starts UpdateManager itself, but only when the reply's state is "1".
 */
package com.hd.woi77.api.asynctask;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hd.woi77.MainApplication;
import com.hd.woi77.api.Api;
import com.hd.woi77.model.Version;
import com.hd.woi77.utils.LogUtil;
import com.hd.woi77.utils.UpdateManager;
import com.hd.woi77.utils.XmlDocManager;
import com.hd.woi77.utils.volley.XmlRequest;

public class VersionChecker {

    private Context mContext;
    private OnVersionCheckListener mListener;

    /**
     * needUpdate false always comes with a null version. needUpdate true comes with the full
     * reply, including its url and msg.
     */
    public interface OnVersionCheckListener {
        public void onVersionCheckResult(boolean needUpdate, Version version);
    }

    /**
     * Without a listener, check() falls back to prompting through UpdateManager itself.
     */
    public VersionChecker(Context context) {
        this.mContext = context;
    }

    public VersionChecker(Context context, OnVersionCheckListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    public void check() {
        final RequestQueue mQueue = MainApplication.getInstance().getRequestQueue();
        Version version = new Version();
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionName = packInfo.versionName;
        version.setVersion(versionName);
        String requestBody = XmlDocManager.parseInputXml(version, Version.class, "VersionQuery");
        XmlRequest<Version> mRequest = new XmlRequest<Version>(Api.VERSION_CHECK, Version.class, requestBody,
                new Response.Listener<Version>() {
                    @Override
                    public void onResponse(Version response) {

                        LogUtil.d(response.getSuccess() + " " + response.getVersion() + " " + response.getMsg() + " " + response.getUrl());

                        // A success of 1 means the build is current. Any other value, including
                        // null or 0, is treated as an available update.
                        if (response.getSuccess() != null && response.getSuccess() == 1) {
                            //已是新版本
                            if (mListener != null) {
                                mListener.onVersionCheckResult(false, null);
                            }
                        } else {
                            if (mListener != null) {
                                mListener.onVersionCheckResult(true, response);
                            } else {
                                // With no listener, only state "1" opens the update prompt. Other
                                // states end silently.
                                if (response.getState() != null && response.getState().equals("1")) {
                                    new UpdateManager(mContext, response).checkUpdateInfo();//检查是否需要更新
                                }
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // Tagging the request with this checker lets the queue cancel it by tag.
        mRequest.setTag(this);
        mQueue.add(mRequest);
    }
}
