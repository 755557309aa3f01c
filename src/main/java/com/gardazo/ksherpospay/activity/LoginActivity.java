/*
 * Signs the user in with account and password and prepares the device before the main screen
 * opens. onCreate loads the cookie URL in a hidden WebView, without a dialog, so the
 * "webpy_session_id" cookie is usually saved before the user taps login. login() checks the fields
 * and, if that cookie is still missing, reloads the page with a dialog before loginPos sends the
 * credentials and the saved push token. A login that passes the version check and succeeds stores
 * the account data and calls initDevice. Its response is saved, then gotoMain picks which main
 * screen to open.
 */
package com.gardazo.ksherpospay.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.Upgrader;
import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.gardazo.ksherpospay.log.Logger;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.network.entity.LoginResult;
import com.gardazo.ksherpospay.utils.ImageCache;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.Pref;
import com.gardazo.ksherpospay.utils.StringUtil;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.solviro.ksherboss.R;

public class LoginActivity extends ViewHeaderActivity implements View.OnClickListener {
    private EditText etAccount, etPassword;
    private TextView tvErrInfo;
    private Button btnLogin;

    private WebView mWebView;
    /**
     * Becomes true only when the cookie page finishes and a session ID cookie was found and saved;
     * it is never reset, so later logins skip the page load.
     */
    private boolean mCookieLoadFinish = false;

    public static void show(Context context) {
        // Constants.clearCache() runs before each trip to this screen, including LaunchActivity's
        // on an expired session.
        Constants.clearCache();
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_login);
        setCenterTitle(getString(R.string.app_name));

        etAccount = (EditText) findViewById(R.id.account);
        etPassword = (EditText) findViewById(R.id.password);
        tvErrInfo = (TextView) findViewById(R.id.errinfo);
        btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);

        etPassword.addTextChangedListener(mTextWatcher);
        etPassword.setTypeface(Typeface.DEFAULT);
        etPassword.setTransformationMethod(new PasswordTransformationMethod());

        // A remembered account fills the field and moves focus to the password, so only the
        // password has to be typed.
        String last_account = Pref.getString(Application.getInstance(), "last_account", "");
        if (!TextUtils.isEmpty(last_account)) {
            etAccount.setText(last_account);
            etPassword.requestFocus();
        }

        showDebugUrl(R.id.tv_debug);

        mWebView = (WebView) findViewById(R.id.webview);
        // Silent prefetch with no dialog and no callback; a failure just leaves mCookieLoadFinish
        // false, so login() retries.
        loadCookie(false, null);
    }

    /**
     * Attached only to the password field, so the button state is recomputed on each password
     * edit.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setLoginBtn();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void login() {
        tvErrInfo.setText("");
        final String account = etAccount.getText().toString();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, getString(R.string.tip_input_mobile), Toast.LENGTH_SHORT).show();
            return;
        }
        final String password = etPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, getString(R.string.tip_input_password), Toast.LENGTH_SHORT).show();
            return;
        }
        // If the silent load has not found the cookie yet, the page loads again with a dialog, and
        // loginPos runs from onPageFinished only if the cookie then turns up.
        if (mCookieLoadFinish) {
            loginPos(account, password);
        } else {
            loadCookie(true, new LoadCookieCallback() {
                @Override
                public void onFinish() {
                    loginPos(account, password);
                }
            });
        }
    }

    private void loginPos(final String account, final String password) {
        ProgressDialog.getInstance().show(LoginActivity.this, getString(R.string.logining));

        // The push token saved by LaunchActivity goes with the credentials; an empty string is
        // sent if none was stored.
        NetworkAPI.getInstance().loginFromAndroid(account, password,
                Pref.getString(this, "google_push_id", ""),
                new NetworkAPI.NetworkCallback() {
                    @Override
                    public void onError(int code, String msg) {
                        Util.dismissLoading(LoginActivity.this);
                        Util.showNetworkError(LoginActivity.this, msg);
                    }

                    @Override
                    public void onSuccess(int code, String body) {
                        Util.dismissLoading(LoginActivity.this);
                        // When checkVersion returns false the login stops here, before the result
                        // is parsed or anything is stored.
                        if (!Upgrader.getInstance().checkVersion(LoginActivity.this, body)) {
                            return;
                        }
                        final LoginResult loginResult = new LoginResult(body);
                        if (loginResult.isSuccess()) {
                            // The raw body is kept as "login_data" along with the login time and
                            // the parsed fee rate, and LoginManager.init() runs again after these
                            // are written.
                            Pref.putString(Application.getInstance(), "last_account", account);
                            Pref.putString(Application.getInstance(), "login_data", body);
                            Pref.putLong(Application.getInstance(), "login_time", System.currentTimeMillis());
                            Pref.putDouble(Application.getInstance(), "rate", StringUtil.getDouble(loginResult.fee_rate));
                            LoginManager.getInstance().init();

                            initDevice();
                        } else {
                            // The error text is posted with runOnUiThread, so it is set on the
                            // main thread whichever thread delivers the callback.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tvErrInfo.setText(loginResult.message);
                                }
                            });
                        }
                    }
                });
    }

    private interface LoadCookieCallback {
        void onFinish();
    }

    /**
     * The loading flag decides both whether a dialog is shown and whether the page's outcome is
     * acted on; loadCookieCallback is used only when loading is true, so it may be null otherwise.
     */
    private void loadCookie(final boolean loading, final LoadCookieCallback loadCookieCallback) {
        if (loading) {
            ProgressDialog.getInstance().show(LoginActivity.this, getString(R.string.logining));
        }

        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                CookieManager cookieManager = CookieManager.getInstance();
                String CookieStr = cookieManager.getCookie(Constants.getCookieUrl());
                Logger.d("loadCookie", "onPageFinished");
                if (!TextUtils.isEmpty(CookieStr)) {
                    // Example: "lang=en; webpy_session_id=abc123" splits into two items; the
                    // second is trimmed and loses its "webpy_session_id=" prefix, and "abc123" is
                    // saved under "cookies".
                    String[] cookies = CookieStr.split(";");
                    if (cookies != null && cookies.length > 0) {
                        for (String cookieItem : cookies) {
                            cookieItem = cookieItem.trim();
                            if (cookieItem.indexOf("webpy_session_id") != -1) {
                                cookieItem = cookieItem.replace("webpy_session_id=", "");
                                Pref.putString(LoginActivity.this, "cookies", cookieItem);
                                mCookieLoadFinish = true;
                                break;
                            }
                        }
                    }
                }

                // In loading mode, a missing session cookie counts as a failed login even when the
                // page itself loaded.
                if (loading) {
                    Util.dismissLoading(LoginActivity.this);
                    if (mCookieLoadFinish) {
                        if (loadCookieCallback != null) {
                            loadCookieCallback.onFinish();
                        }
                    } else {
                        Util.toast(LoginActivity.this, getString(R.string.login_failed));
                        Constants.clearCache();
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // In silent mode, load errors are ignored and mCookieLoadFinish stays false, so
                // the next login retries. Only the page itself failing counts, not its images or
                // scripts.
                if (loading && request.isForMainFrame()) {
                    Util.dismissLoading(LoginActivity.this);
                    Util.toast(LoginActivity.this, getString(R.string.login_failed));
                    Constants.clearCache();
                }
            }
        });
        mWebView.clearHistory();
        // Cookies are accepted before loadUrl, so the page's session cookie is there for getCookie
        // in onPageFinished.
        CookieSyncManager.createInstance(LoginActivity.this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        String cookieUrl = Constants.getCookieUrl();
        mWebView.loadUrl(cookieUrl);
        Logger.d("loadCookie", "loadUrl->" + cookieUrl);
    }

    private void gotoMain() {
        // The language is set from the fee type NetworkAPI now reports, before the main screen
        // starts.
        Language.getInstance().init(NetworkAPI.getInstance().getFeeType());

        // The same choice LaunchActivity makes for a valid session, so both entry paths open the
        // same main screen.
        if (DeviceInitResult.isNewUI()) {
            startActivity(new Intent(LoginActivity.this, com.gardazo.ksherpospay.coupon.activity.MainActivity.class));
        } else {
            startActivity(new Intent(LoginActivity.this, com.gardazo.ksherpospay.activity.MainActivity.class));
        }
        this.finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            login();
        }
    }

    private void setLoginBtn() {
        String password = etPassword.getText().toString();
        String account = etAccount.getText().toString();

        // The button is enabled only when both fields are non-empty.
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(account)) {
            btnLogin.setEnabled(false);
        } else {
            btnLogin.setEnabled(true);
        }
    }

    private void initDevice() {
        // showOnUiThread is used because this runs from inside the login network callback.
        ProgressDialog.getInstance().showOnUiThread(this, getString(R.string.logining));

        NetworkAPI.getInstance().initDevice(Pref.getString(this, "google_push_id", ""),
                new NetworkAPI.NetworkCallback() {

                    @Override
                    public void onError(int code, String msg) {
                        // On a device-init network error the dialog closes and the error is shown,
                        // and the user stays here with the login data already stored.
                        Util.dismissLoading(LoginActivity.this);
                        Util.showNetworkError(LoginActivity.this, msg);
                    }

                    @Override
                    public void onSuccess(int code, String body) {
                        Util.dismissLoading(LoginActivity.this);
                        try {
                            // The body is stored first and then read back through loadLocalData,
                            // so the advert fields come from the saved copy.
                            DeviceInitResult.setData(body);
                            DeviceInitResult data = DeviceInitResult.loadLocalData();
                            if (!TextUtils.isEmpty(data.advert_imgs_top)) {
                                // Each non-empty advert image field is given its own ImageCache
                                // task.
                                new ImageCache(data.advert_imgs_top, 3).execute();
                            }
                            if (!TextUtils.isEmpty(data.advert_imgs_bottom)) {
                                new ImageCache(data.advert_imgs_bottom, 3).execute();
                            }
                        } catch (Throwable th) {
                            // Any failure while saving or caching is only printed, so a bad
                            // response still reaches gotoMain.
                            th.printStackTrace();
                        }

                        gotoMain();
                    }
                });
    }
}
