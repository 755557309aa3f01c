/*
 * Static helpers shared by screens and network callbacks: unit conversion, money conversion and
 * rounding, bitmap building and encoding, URL query re-encoding, and launching system or app
 * screens. The logout path ties several of them together. It shows a ProgressDialog, calls
 * NetworkAPI, and on a successful reply clears cached state through Constants.clearCache before
 * sending the user to LoginActivity on a fresh task. Money helpers read the exchange multipliers
 * from LoginManager's login result, so they need a logged-in session. Most launch helpers add
 * FLAG_ACTIVITY_NEW_TASK, so a plain Context can be passed, and they swallow startActivity
 * failures.
 */
package com.gardazo.ksherpospay.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.Toast;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.LoginActivity;
import com.gardazo.ksherpospay.activity.NetworkErrorActivity;
import com.gardazo.ksherpospay.coupon.activity.MainActivity;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.entity.ApiResult;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.network.entity.LoginResult;
import com.gardazo.ksherpospay.picasso.PicassoProvider;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.solviro.ksherboss.R;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class Util {

    /**
     * Scales by the display density, so on a screen with density 2.0, 8dp gives 16px.
     */
    public static float dp2px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void restartApplication(Context context) {
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        // The launch request is sent before the process is killed; if the order were swapped,
        // startActivity would never run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void dismissLoading(Activity activity) {
        ProgressDialog.getInstance().dismiss(activity);
    }

    public static void toast(final Activity activity, final String msg) {
        if (!TextUtils.isEmpty(msg)) {
            // runOnUiThread lets network callbacks on worker threads call this; on the UI thread
            // the Runnable runs at once.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(msg)) {
                        Toast.makeText(activity, msg,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Reads manifest meta-data from the fixed package "com.solviro.ksherboss", not from
     * context.getPackageName(). Returns "" when the package, the bundle or the key is missing.
     * Non-string values come back through toString().
     */
    public static String getMetaData(Context context, String key) {
        String str = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo("com.solviro.ksherboss", PackageManager.GET_META_DATA);
            if (applicationInfo != null
                    && applicationInfo.metaData != null) {
                final Object value = applicationInfo.metaData.get(key);
                if (value != null) {
                    str = value.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return str;
    }

    public static void logout(final Activity activity, final boolean remote) {
        if (remote) {
            if (activity != null)
                ProgressDialog.getInstance().showOnUiThread(activity, activity.getString(R.string.logout_ing));
            // The stored push id is sent so the server can unregister this device; an empty string
            // is sent when none was saved.
            NetworkAPI.getInstance().logoutFromAndroid(
                    Pref.getString(Application.getInstance(), "google_push_id", ""),
                    new NetworkAPI.NetworkCallback() {
                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            if (activity != null) {
                                dismissLoading(activity);
                                showNetworkError(activity, errorMsg);
                            }
                        }

                        @Override
                        public void onSuccess(int httpCode, String content) {
                            dismissLoading(activity);
                            ApiResult apiResult = new ApiResult(content);
                            // Local state is cleared only when the server confirms; a failed reply
                            // leaves the session in place and only shows a toast.
                            if (apiResult.isSuccess()) {
                                logout_local(activity);
                            } else {
                                if (activity != null) {
                                    toast(activity, activity.getString(R.string.logout_failed));
                                }
                            }
                        }
                    });
        } else {
            logout_local(activity);
        }
    }

    private static void logout_local(Activity activity) {
        // The cache is cleared first, so the local state is gone even if no activity is available
        // to open the login screen.
        Constants.clearCache();
        try {
            if (activity == null)
                activity = Application.getMainActivity();
            if (activity != null) {
                Intent intent = new Intent(activity, LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the whole back stack, so Back from the
                // login screen cannot return to a logged-in screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static double localmoney2rmb(double localmoney) {
        LoginResult loginResult = LoginManager.getInstance().getLoginResult();
        // Works in cents. Amounts up to 1.00 are rounded down but kept at least 1 cent; larger
        // amounts are rounded up. Example with mch_to_channel 0.2 and channel_to_cash 1.5: 0.50
        // gives 50, then floor(10) is 10, then floor(15)/100 is 0.15. 5.00 gives 500, then
        // ceil(100) is 100, then floor(150)/100 is 1.5.
        double converted = localmoney * 100;
        if (converted <= 100) {
            converted = Math.floor(converted * loginResult.mch_to_channel);
            if (converted < 1)
                converted = 1;
        } else
            converted = Math.ceil(converted * loginResult.mch_to_channel);
        converted = Math.floor(converted * loginResult.channel_to_cash) / 100;
        if (converted <= 0)
            return 0;
        else if (converted <= 0.01)
            return 0.01;
        else
            return converted;
    }

    public static void showNetworkError(Activity activity, String errorMsg) {
        // With a connection, the server's message is shown as a toast; without one, the dedicated
        // network error screen opens instead.
        if (NetUtil.isConnected(activity)) {
            toast(activity, errorMsg);
        } else {
            NetworkErrorActivity.show(activity);
        }
    }

    public static boolean isAppInBackground(final Context context) {
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        // Starts as true, so the app counts as in the background unless a foreground match is
        // found.
        boolean isInBackground = true;

        // Above API 20 it scans the processes with foreground importance for one whose package
        // list holds this package. Older versions instead compare the package of the top activity
        // in the most recent task.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses
                    = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo
                    : runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo
                        .IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                            // This break only leaves the inner package loop; the outer loop keeps
                            // going, but the result stays false.
                            break;
                        }
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.
                    getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }

        return isInBackground;
    }

    public static void showSetting(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_SETTINGS);
        try {
            context.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static Bitmap base64ToBitmap(String base64Data) {
        Bitmap bitmap = null;
        try {

            // Expects a data-URI style string such as "data:image/png;base64,AAAA". Only the piece
            // after the first comma is decoded. The method returns null if there is no comma, the
            // Base64 is bad, the bytes are not an image, or the input is null.
            String base64Str[] = base64Data.split(",");
            if (base64Str != null && base64Str.length > 1) {
                byte[] data = Base64.decode(base64Str[1], Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static long Yuan2Fen(double yuan) {
        // Going through Double.toString avoids binary error in the multiply; for example, 19.99
        // gives 1999.000 and then 1999. The cast truncates, so digits beyond the second decimal
        // are dropped.
        return (long) new BigDecimal(Double.toString(yuan)).multiply(new BigDecimal(Double.toString(100))).
                doubleValue();
    }

    public static void notification(Context context) {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
        r.play();
    }

    public static void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(
                Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    public static Bitmap textAsBitmap(String text, float textSize) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);
        // The text wraps at 390px. The bitmap is 10px wider than the layout and as tall as the
        // wrapped lines, with black text on a white background.
        StaticLayout myStaticLayout = new StaticLayout(text, textPaint, 390,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        Bitmap image = Bitmap.createBitmap(myStaticLayout.getWidth() + 10,
                myStaticLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(image);
        c.drawColor(Color.WHITE);
        myStaticLayout.draw(c);

        return image;
    }

    public static void recycleBmp(Bitmap bmp) {
        // Null is ignored and an already recycled bitmap is skipped, so repeated calls do nothing.
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
    }

    public static String paramsEncoder(String link) {
        String encodedURL = link;

        try {
            URL url = new URL(link);
            // The multi-argument URI constructor quotes characters that are illegal in each
            // component, so "a b" in the path becomes "a%20b". If parsing fails, the original link
            // is kept.
            URI uri = new URI(url.getProtocol(),
                    url.getUserInfo(), url.getHost(), url.getPort(),
                    url.getPath(), url.getQuery(), url.getRef());
            encodedURL = uri.toURL().toString();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            Uri uri = Uri.parse(encodedURL);
            uri.getQueryParameterNames();
            // Each non-empty query value is read back decoded and then re-encoded with form
            // encoding. For example, "?q=a b" becomes "?q=a%20b" after the first step, then "a b"
            // is read back and written as "?q=a+b".
            for (String name : uri.getQueryParameterNames()) {
                String value = uri.getQueryParameter(name);
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                encodedURL = replaceAccessTokenReg(encodedURL, name,
                        URLEncoder.encode(value, "utf-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedURL;
    }

    /**
     * Rewrites every "name=…" up to the next '&' that starts a parameter, so a longer name ending
     * in name is left alone. name is read as a regex, and '$' or '\' in newToken act as
     * replacement syntax.
     */
    public static String replaceAccessTokenReg(String link, String name,
                                               String newToken) {
        String reg = "(?<=[?&])(" + name + "=[^&]*)";
        String replaceStr = name + "=" + newToken;
        // Example: link "p?x=1&ax=2", name "x", newToken "9" gives "p?x=9&ax=2".
        return link.replaceAll(reg, replaceStr);
    }

    public static void addLineFriend(final Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://line.me/R/ti/p/%40exampleid"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A chooser wraps the view intent so the user picks the app that opens the link;
            // errors such as no handler are ignored.
            context.startActivity(Intent.createChooser(intent,
                    context.getString(R.string.add_friends)));
        } catch (Exception ignored) {
        }
    }

    public static void goHome(Activity activity) {
        // When the new-UI flag is off, nothing is started and the caller stays on its current
        // screen.
        if (DeviceInitResult.isNewUI()) {
            Intent i = new Intent(activity, MainActivity.class);
            activity.startActivity(i);
        }
    }

    public static double changeF2Y(long amount) {
        // Dividing by 100 always ends in a finite decimal, so this divide without a scale never
        // throws; for example, 1999 gives 19.99.
        return BigDecimal.valueOf(amount).divide(new BigDecimal(100)).doubleValue();
    }

    public static int getItemIndex(Object[] array, Object obj) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                // Returns the first equal position, or -1 for a null array or no match. obj must
                // be non-null whenever the array has elements.
                if (obj.equals(array[i]))
                    return i;
            }
        }
        return -1;
    }

    public static void open(final Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {

        }
    }

    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect. Compression must come before
        // recycle, because a recycled bitmap can no longer be compressed.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void showImage(ImageView imageView, String imageUrl, int errorResId) {
        if (imageView != null &&
                !TextUtils.isEmpty(imageUrl)) {
            // The resource is shown while loading. fit() scales the image to the ImageView's
            // laid-out size. A null view or an empty URL loads nothing and leaves the current
            // image.
            PicassoProvider.get()
                    .load(imageUrl)
                    .placeholder(errorResId)
                    .fit()
                    .into(imageView);
        }
    }

}
