/*
 * Bridges scripts in a WebView page to native screens, the receipt printer and an image picker.
 * The WebView calls script-facing methods on its own background thread, so most of them only log
 * and queue a message carrying their string argument on mHandler. handleMessage then parses that
 * text and prints, starts an activity, or finishes the host on the handler's thread. Device and
 * version queries instead answer at once. For images, pickImage stores a script callback name,
 * onActivityResult reads the picked content, and callJs runs that script function with the Base64
 * text.
 */
package com.gardazo.ksherpospay.webview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.EncodeUtils;
import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.activity.ContactActivity;
import com.gardazo.ksherpospay.activity.WebActivity;
import com.gardazo.ksherpospay.coupon.activity.MainActivity;
import com.gardazo.ksherpospay.dialog.Dialogs;
import com.gardazo.ksherpospay.log.Logger;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.preauth.activity.PreAuthCaptureActivity;
import com.gardazo.ksherpospay.preauth.activity.PreAuthReleaseActivity;
import com.gardazo.ksherpospay.tools.printer.DetailData;
import com.gardazo.ksherpospay.tools.printer.GpPrinter;
import com.gardazo.ksherpospay.tools.printer.PrintData;
import com.gardazo.ksherpospay.tools.printer.RefundData;
import com.gardazo.ksherpospay.tools.printer.SummaryData;
import com.gardazo.ksherpospay.utils.IntentUtil;
import com.gardazo.ksherpospay.utils.Pref;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.utils.VersionUtils;

public class JavaScriptinterface {

    public static final String NAME = "AndroidClient";
    private static final String TAG = "JavaScriptinterface";
    /**
     * Message codes routed through mHandler. Each value selects one case in handleMessage, so the
     * codes must stay distinct.
     */
    private static final int MSG_LOGOUT = 1001;
    private static final int MSG_GOHOME = 1002;
    private static final int MSG_PRINT_REFUND = 1003;
    private static final int MSG_PRINT_ORDER = 1000;
    private static final int MSG_GO_BACK_URL = 1004;
    private static final int MSG_FINISH = 1005;
    private static final int MSG_PRINT_SUMMARY = 1006;
    private static final int MSG_PRINT_DETAIL = 1007;
    private static final int MSG_GO_SERVICE = 1008;
    private static final int MSG_PRINT_REFUND_SUCCESS = 1009;
    private static final int MSG_PRINT_DISH_ORDER = 1010;
    private static final int MSG_PICK_IMAGE = 1011;
    private static final int MSG_PRINT_NEXT = 2000;
    private static final int MSG_PRINT_NEXT_ORDER = 2001;
    private static final int MSG_CAPTURE_FUNDS = 3000;
    private static final int MSG_RELEASE_FUNDS = 3001;
    private Context mContext;

    /**
     * Name of the script function waiting for a picked image. It is set when the pick starts and
     * reset to null after a matching picker result, so at most one request is pending and a second
     * pickImage replaces the first name.
     */
    private String pickImageJsMethodCallback;

    public JavaScriptinterface(Context c, WebView webView) {
        mContext = c;
        mWebView = webView;
    }

    private WebView mWebView;

    /**
     * Only records the callback name and starts the picker later on the handler's thread. The
     * image arrives through onActivityResult, not as this method's result.
     */
    @JavascriptInterface
    public void pickImage(String jsMethodCallback) {
        Logger.d(TAG, "pickImage jsMethodCallback -> " + jsMethodCallback);
        sendMessage(MSG_PICK_IMAGE, jsMethodCallback);
    }

    /**
     * Returns false at once, before any printing, so the value says nothing about whether queuing
     * or printing succeeded. printRefund, printSummary, printDetail, setGobackUrl and setTitle
     * return false the same way.
     */
    @JavascriptInterface
    public boolean printOrder(String data) {
        Logger.d(TAG, "printOrder:" + data);
        sendMessage(MSG_PRINT_ORDER, data);
        return false;
    }

    @JavascriptInterface
    public boolean printRefund(String data) {
        Logger.d(TAG, "printRefund:" + data);
        sendMessage(MSG_PRINT_REFUND, data);
        return false;
    }

    @JavascriptInterface
    public boolean printSummary(String data) {
        Logger.d(TAG, "printSummary:" + data);
        sendMessage(MSG_PRINT_SUMMARY, data);
        return false;
    }

    @JavascriptInterface
    public boolean printDetail(String data) {
        Logger.d(TAG, "printDetail:" + data);
        sendMessage(MSG_PRINT_DETAIL, data);
        return false;
    }

    @JavascriptInterface
    public boolean setGobackUrl(String data) {
        Logger.d(TAG, "setGobackUrl:" + data);
        sendMessage(MSG_GO_BACK_URL, data);
        return false;
    }

    /**
     * Returns true whatever happens next. The handler opens the capture screen with the raw text
     * as its data extra, and releaseFunds does the same for the release screen.
     */
    @JavascriptInterface
    public boolean captureFunds(String data) {
        Logger.d(TAG, "captureFunds:" + data);
        sendMessage(MSG_CAPTURE_FUNDS, data);
        return true;
    }

    @JavascriptInterface
    public boolean releaseFunds(String data) {
        Logger.d(TAG, "releaseFunds:" + data);
        sendMessage(MSG_RELEASE_FUNDS, data);
        return true;
    }

    /**
     * Queued without text, so the handler sees an empty string for it. The same holds for gohome,
     * finish and goService.
     */
    @JavascriptInterface
    public boolean logout() {
        Logger.d(TAG, "logout");
        mHandler.sendEmptyMessage(MSG_LOGOUT);
        return true;
    }

    @JavascriptInterface
    public boolean gohome() {
        Logger.d(TAG, "gohome");
        mHandler.sendEmptyMessage(MSG_GOHOME);
        return true;
    }

    @JavascriptInterface
    public boolean finish() {
        Logger.d(TAG, "finish");
        mHandler.sendEmptyMessage(MSG_FINISH);
        return true;
    }

    /**
     * Answered synchronously on the calling thread from build constants, with no trip through the
     * handler.
     */
    @JavascriptInterface
    public String phoneModel() {
        return Build.MODEL;
    }

    @JavascriptInterface
    public String phoneBrand() {
        return Build.BRAND;
    }

    @JavascriptInterface
    public String phoneManufacturer() {
        return Build.MANUFACTURER;
    }

    @JavascriptInterface
    public String appVersionName() {
        return VersionUtils.getVersionName(Application.getInstance());
    }

    @JavascriptInterface
    public String appVersionCode() {
        // Turned into text by appending an empty string; for example, a code of 42 becomes "42".
        return VersionUtils.getVersionCode(Application.getInstance()) + "";
    }

    @JavascriptInterface
    public boolean goService() {
        Logger.d(TAG, "goService");
        mHandler.sendEmptyMessage(MSG_GO_SERVICE);
        return true;
    }

    /**
     * Last URL the page passed to setGobackUrl, empty until the page sets one. This class writes
     * it only inside the handler.
     */
    public String mUrlGoBack = "";
    public CallBack mCallBack;

    @JavascriptInterface
    public boolean setTitle(final String json) {
        // Posted rather than called directly, so the callback runs on the handler's thread instead
        // of the script thread. If no callback is set, the title JSON is dropped.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null)
                    mCallBack.call(json);

            }
        });
        return false;
    }

    /**
     * Packs the string into a Bundle under EXTRA_TEXT so handleMessage can read it back. A null
     * string is stored as null and later reads back as the empty default.
     */
    private boolean sendMessage(int what, String data) {

        Message message = mHandler.obtainMessage();
        message.what = what;
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TEXT, data);
        message.setData(bundle);
        return mHandler.sendMessage(message);
    }

    public void setCallBack(CallBack callBack) {
        mCallBack = callBack;
    }

    public interface CallBack {

        public void call(String json);
    }

    public static final String EXTRA_TEXT = "text";

    /**
     * Created by the no-argument constructor during field initialisation, before the constructor
     * body runs. It is therefore bound to the Looper of the thread that builds this object, that
     * thread must have a Looper, and every queued action runs on it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // getData creates an empty Bundle when none was set, so messages sent with
            // sendEmptyMessage fail containsKey and leave text as "".
            Bundle data = msg.getData();
            String text = "";
            if (data != null && msg.getData().containsKey(EXTRA_TEXT)) {
                text = msg.getData().getString(EXTRA_TEXT, "");
            }
            switch (msg.what) {


                case MSG_LOGOUT:
                    _logout();
                    break;
                case MSG_GOHOME:
                    _gohome();
                    break;
                case MSG_PRINT_REFUND:
                    _printRefund(text);
                    break;
                case MSG_PRINT_ORDER:
                    _printOrder(text);
                    break;
                case MSG_GO_BACK_URL:

                    // Only stored; nothing in this class navigates to it.
                    mUrlGoBack = text;

                    break;
                case MSG_FINISH:
                    _finish();
                    break;
                case MSG_PRINT_SUMMARY:
                    _printSummary(text);
                    break;
                case MSG_PRINT_DETAIL:
                    _printDetail(text);
                    break;
                case MSG_GO_SERVICE:
                    _goService();
                    break;
                case MSG_PRINT_REFUND_SUCCESS:
                    _printRefundSuccess(text);
                    break;
                case MSG_PRINT_DISH_ORDER:

                    // Prints nothing itself. When the receipt_copy_order preference is on, it
                    // queues MSG_PRINT_NEXT_ORDER 1000 ms later, and that case only shows a dialog
                    // whose button dismisses it.
                    if (Pref.getBoolean(mContext, "receipt_copy_order", false)) {
                        sendTextMessage(MSG_PRINT_NEXT_ORDER, text, 1000);
                    }
                    break;
                case MSG_PICK_IMAGE: {
                    _pickImage(text);
                    break;
                }
                case MSG_PRINT_NEXT: {
                    // Parsed before the dialog appears. The unsigned copy prints only on the
                    // positive button; any other button just closes the dialog.
                    final RefundData refundData = new RefundData(text);
                    Dialogs.showPrintNextDialog(mContext, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                GpPrinter.getInstance().printRefund(mContext, refundData,
                                        PayChannel.from(refundData.pay_type),
                                        GpPrinter.CopyType.NO_SIGN);
                            }
                        }
                    });
                    break;
                }
                case MSG_PRINT_NEXT_ORDER: {
                    Dialogs.showPrintNextOrderDialog(mContext, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    break;
                }
                case MSG_CAPTURE_FUNDS: {
                    // The page's text goes unparsed into the data extra for the capture screen.
                    Intent intent = new Intent(mContext, PreAuthCaptureActivity.class);
                    intent.putExtra("data", text);
                    mContext.startActivity(intent);
                    break;
                }
                case MSG_RELEASE_FUNDS: {
                    Intent intent = new Intent(mContext, PreAuthReleaseActivity.class);
                    intent.putExtra("data", text);
                    mContext.startActivity(intent);
                    break;
                }
            }
        }
    };

    private void _gohome() {
        Intent intent;
        // Chooses between the two main activities by DeviceInitResult.isNewUI and asks for tab 0.
        // It then finishes the current activity, which requires mContext to be an Activity, as the
        // logout, finish and pick paths also do.
        if (DeviceInitResult.isNewUI()) {
            intent = new Intent(mContext, MainActivity.class);
        } else {
            intent = new Intent(mContext, com.gardazo.ksherpospay.activity.MainActivity.class);
        }
        intent.putExtra("tab", 0);
        mContext.startActivity(intent);
        ((Activity) mContext).finish();
    }


    private void _logout() {
        Util.logout((Activity) mContext, true);
    }

    private void _printOrder(String data) {
        PrintData order = new PrintData(data);
        GpPrinter.getInstance().printOrder(mContext, order);

    }

    private void _printRefund(String data) {
        RefundData refund = new RefundData(data);
        // A refund with from_refund set prints the signed copy by parsing the same text again in
        // _printRefundSuccess; otherwise the unsigned copy prints. In both cases the payment
        // channel comes from pay_type.
        if (refund.from_refund) {
            _printRefundSuccess(data);
        } else {
            GpPrinter.getInstance().printRefund(mContext, refund, PayChannel.from(refund.pay_type),
                    GpPrinter.CopyType.NO_SIGN);
        }
    }


    private void _printRefundSuccess(String data) {
        final RefundData refund = new RefundData(data);
        GpPrinter.getInstance().printRefund(mContext, refund, PayChannel.from(refund.pay_type),
                GpPrinter.CopyType.WITH_SIGN);
    }

    /**
     * Packs text the same way as sendMessage but delivers it after delay milliseconds; whether
     * queuing succeeded is not checked.
     */
    private void sendTextMessage(int what, String text, long delay) {
        Message message = mHandler.obtainMessage();
        message.what = what;
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TEXT, text);
        message.setData(bundle);
        mHandler.sendMessageDelayed(message, delay);
    }


    private void _printSummary(String data) {
        SummaryData summary = new SummaryData(data);
        GpPrinter.getInstance().printSummary(mContext, summary);
    }

    private void _printDetail(String data) {
        DetailData detail = new DetailData(data);
        GpPrinter.getInstance().printDetail(mContext, detail);
    }

    private void _finish() {
        ((Activity) mContext).finish();
    }

    private void _goService() {
        Intent intent = new Intent(mContext, ContactActivity.class);
        mContext.startActivity(intent);
    }

    private void _pickImage(String jsMethodCallback) {
        // Stores the callback name before starting the picker, so onActivityResult, matched by the
        // ACTION_PICK_IMAGE request code, knows which script function to call.
        pickImageJsMethodCallback = jsMethodCallback;
        ((Activity) mContext).startActivityForResult(IntentUtil.getImage(), WebActivity.ACTION_PICK_IMAGE);
    }


    /**
     * Hands the picked image, as Base64 text, to the script function the page named in pickImage.
     */
    public void onImagePicked(String imageData) {
        callJs(pickImageJsMethodCallback, imageData);
    }

    /**
     * The picker's result, handed on by the page's host: the picked image goes to the page that asked
     * for it; a cancel hands nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or results arriving with no pending callback, return
        // early and leave the callback untouched.
        if (requestCode != WebActivity.ACTION_PICK_IMAGE || pickImageJsMethodCallback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            try {
                // Reads the whole picked content into memory and encodes it as Base64, whose
                // characters include no double quote, so it stays one string literal in callJs.
                // Any failure to open, read or encode is caught and printed, and the page then
                // receives no call.
                byte[] image = ConvertUtils.inputStream2Bytes(mContext.getContentResolver().openInputStream(data.getData()));
                onImagePicked(EncodeUtils.base64Encode2String(image));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Cleared after success, cancel or failure alike, so a later result without a new
        // pickImage returns early and cannot call the page again.
        pickImageJsMethodCallback = null;
    }

    /**
     * Builds a javascript: URL that calls method with each argument quoted as-is; for example,
     * method cb with args x and y gives javascript:cb("x" , "y"), and with no args it gives
     * javascript:cb(). WebView calls like these belong on its UI thread.
     */
    private void callJs(String method, String... args) {
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:" + method);
        if (args == null || args.length == 0) {
            sb.append("()");
        } else {
            sb.append("(");
            sb.append(concat(args));
            sb.append(")");
        }
        // evaluateJavascript exists from KitKat (API 19) on, while older versions load the same
        // text as a javascript: URL. The empty callback discards the script's return value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(sb.toString(), new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String value) {

                }
            });
        } else {
            mWebView.loadUrl(sb.toString());
        }
    }

    /**
     * Wraps each argument in double quotes and separates them with " , "; a null element is
     * appended as the text null inside its quotes.
     */
    private String concat(String... args) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            String string = args[i];
            sb.append("\"");
            sb.append(string);
            sb.append("\"");
            if (i != args.length - 1) {
                sb.append(" , ");
            }
        }
        return sb.toString();
    }
}
