/*
 * Footer that shows the version label with the app version name, plus a contact link. Three quick
 * taps on the version show a toast saying whether a push id is stored, along with the app's
 * service message. The contact link opens a contact screen chosen by region. The click counter and
 * its timestamp are the only state, and they are shared across taps.
 */
package com.gardazo.ksherpospay.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.ContactActivity;
import com.gardazo.ksherpospay.japan.activity.ContactJPActivity;
import com.gardazo.ksherpospay.utils.Pref;
import com.gardazo.ksherpospay.utils.VersionUtils;
import com.solviro.ksherboss.R;

public class VersionFooter extends FrameLayout {

    public VersionFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        final View container = LayoutInflater.from(getContext()).inflate(R.layout.view_version_footer, this, false);
        TextView tvVersion = container.findViewById(R.id.tv_version);
        tvVersion.setText(context.getString(R.string.version) + VersionUtils.getVersionName(context));
        // three quick taps on the version show the push service status
        tvVersion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                long currT = System.currentTimeMillis();
                // A gap over 500 ms restarts the count: taps at 0, 300 and 650 ms reach 3 and show
                // the toast, while taps at 0, 300 and 900 ms leave the count at 1.
                if(currT - clickLastTime > 500) {
                    clickCount = 0;
                }
                clickLastTime = currT;
                clickCount++;
                if(clickCount >= 3) {
                    clickCount = 0;
                    checkPushService();
                }
            }
        });

        View tvContact = container.findViewById(R.id.tv_contact);
        tvContact.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Constants.isJapan() picks ContactJPActivity, and otherwise ContactActivity is
                // opened.
                Intent intent = new Intent(getContext(), Constants.isJapan() ? ContactJPActivity.class : ContactActivity.class);
                getContext().startActivity(intent);
            }
        });
        addView(container);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VersionFooter);
        // Visibility changes only if show_contact is given; otherwise the layout's setting stays.
        if (typedArray.hasValue(R.styleable.VersionFooter_show_contact)) {
            tvContact.setVisibility(typedArray.getBoolean(R.styleable.VersionFooter_show_contact, true) ? VISIBLE : GONE);
        }
        typedArray.recycle();
    }
    /**
     * Tap count and time of the last tap for the three-tap check; the count is reset after each
     * toast.
     */
    int clickCount = 0;
    long clickLastTime = 0L;

    private void checkPushService() {
        String googlePushId = Pref.getString(Application.getInstance(), "google_push_id", "");
        String message;

        // A missing id, or one of 128 characters or fewer, counts as unavailable.
        if(TextUtils.isEmpty(googlePushId) || googlePushId.length() <= 128) {
            message = "Google push is unavailable";
        } else {
            message = "Google push is available";
        }
        // The toast has two lines: the status, then a dash followed by Application's service
        // message.
        Toast.makeText(this.getContext(), String.format("%s\n-%s", message, Application.getInstance().getGoogleServiceMessage()), Toast.LENGTH_LONG).show();
    }
}
