/*
 * Shares a web link to WeChat through the OpenSDK. The constructor binds an API object to an app
 * id, and isInstalled reports whether the WeChat app is present. shareLink builds a webpage
 * message with an optional 150-pixel square thumbnail and sends it to the scene in targetScene.
 */
package com.solviro.ksherboss.wxapi;

import android.content.Context;
import android.graphics.Bitmap;

import com.gardazo.ksherpospay.utils.Util;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXApi {

    private static final int THUMB_SIZE = 150;
    /**
     * Scene sent with every share; nothing here changes it, so every request uses 0.
     */
    private int targetScene = 0;
    private IWXAPI api;

    private Context context;
    public WXApi(Context context) {
        this.context = context;
        api = WXAPIFactory.createWXAPI(this.context, "YOUR_WECHAT_APP_ID", false);
    }


    public boolean isInstalled() {
        return api.isWXAppInstalled();
    }

    /**
     * Returns sendReq's boolean result directly; false means the request was not handed off.
     */
    public boolean shareLink(String url, String title, String desc, Bitmap image) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;


        if (image != null) {
            Bitmap imageBit = Bitmap.createScaledBitmap(image, THUMB_SIZE, THUMB_SIZE, true);
            // The caller's bitmap is recycled here, so it must not be drawn or reused after this
            // call; one already 150x150 may come back as the thumbnail itself, and is kept for it.
            if (imageBit != image) {
                image.recycle();
            }
            msg.thumbData = Util.bmpToByteArray(imageBit, true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = targetScene;

        return api.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // A null type gives just the millisecond timestamp, while "webpage" gives "webpage"
        // followed by that same count.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
