/*
 * Process-wide registry that fans WeChat requests and responses out to listeners. Callers register
 * a Callback. Code receiving a BaseReq or BaseResp passes it to dispatchOnReq or dispatchOnResp,
 * which call each registered callback in registration order. The list is created on first
 * registration and guarded by the instance lock.
 */
package com.solviro.ksherboss.wxapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.ArrayList;
import java.util.List;

public class WXUtil {
    private static WXUtil sWXUtil;
    private List<Callback> mCallbackList;

    public static WXUtil getInstance()
    {
        // Built on the first call, then the same instance is returned.
        if (sWXUtil == null)
        {
            sWXUtil = new WXUtil();
        }

        return sWXUtil;
    }

    //Synchronized register
    public synchronized void registerCallback(Callback callback)
    {
        if (mCallbackList == null)
            mCallbackList = new ArrayList<>();
        // A callback already present, by equals, is not added again, so it runs once per dispatch.
        if (!mCallbackList.contains(callback))
            mCallbackList.add(callback);
    }

    //Synchronized unregister
    public synchronized void unregisterCallback(Callback callback)
    {
        if (mCallbackList != null)
        {
            mCallbackList.remove(callback);
        }
    }

    //Synchronized dispatch of responses
    public synchronized void dispatchOnResp(BaseResp resp)
    {
        if (mCallbackList != null && mCallbackList.size() > 0)
        {
            // Callbacks run while the instance lock is held.
            for (Callback callback : mCallbackList)
            {
                callback.onResp(resp);
            }
        }
    }

    //Synchronized dispatch of requests
    public synchronized void dispatchOnReq(BaseReq req)
    {
        if (mCallbackList != null && mCallbackList.size() > 0)
        {
            for (Callback callback : mCallbackList)
            {
                callback.onReq(req);
            }
        }
    }

    public interface Callback{
        public void onResp(BaseResp resp);
        public void onReq(BaseReq req);
    }
}
