/*
 * Handles a forced app upgrade driven by a version-check JSON response. checkVersion stores the
 * context and parses data.update_option, prompt_text, new_version and download_link into fields
 * that persist between calls. When the option is MANDATORY, ignoring case, it shows a
 * non-cancelable dialog and returns false so the caller stops. The dialog's only button opens the
 * download link, or the Play Store page for this package when the link is empty. The context must
 * be an Activity, because showDialog casts it to reach the UI thread.
 */
package com.gardazo.ksherpospay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.solviro.ksherboss.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Upgrader {
    private Context context;
    private String prompt_text;
    private String download_link;
    private String update_option;
    private String new_version;
    public static Upgrader getInstance() {
        return Holder.instance;
    }
    /**
     * Returns true when no mandatory upgrade applies, and false after the blocking dialog has been
     * requested.
     */
    public boolean checkVersion(Context context, String content) {
        this.context = context;
        parseContent(content);
        if (isNeedUpgrade()) {
            showDialog();
            return false;
        }
        return true;
    }

    /**
     * Expects {"data":{...}}. Without a "data" key, or with unparsable JSON, the previous values
     * stay; absent keys inside data become "" through optString.
     */
    private void parseContent(String content){
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                if (jsonObject.has("data")) {
                    jsonObject = jsonObject.optJSONObject("data");
                    update_option = jsonObject.optString("update_option");
                    prompt_text = jsonObject.optString("prompt_text");
                    new_version = jsonObject.optString("new_version");
                    download_link = jsonObject.optString("download_link");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps repeated checks from stacking dialogs; it is cleared only when the upgrade button is
     * pressed.
     */
    private boolean dialogShowing;
    private void showDialog() {
        if (!dialogShowing) {
            ((Activity) context).runOnUiThread(() -> {
                new AlertDialog.Builder(context).setMessage(prompt_text).setTitle(R.string.app_name).setCancelable(false).setPositiveButton(R.string.upgrade, (dialog, which) -> {
                    dialogShowing = false;
                    downloadNow();
                }).show();
                dialogShowing = true;
            });
        }
    }

    private boolean isNeedUpgrade() {
        return "MANDATORY".equalsIgnoreCase(update_option);
    }


    /**
     * Example: with an empty link the result is the Play Store details URL with this app's package
     * name as id.
     */
    private String getDownload_link() {
        if (TextUtils.isEmpty(download_link)) {
            return "https://play.google.com/store/apps/details?id=" + Application.getInstance().getPackageName();
        } else {
            return download_link;
        }
    }

    private void downloadNow() {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(getDownload_link()));
            // Opens the link in a new task, so the external viewer is launched separately from the
            // app's own activity stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * The JVM initialises this holder once, on the first getInstance call, which creates the
     * single Upgrader.
     */
    private static class Holder {
        private static Upgrader instance = new Upgrader();
    }

}
