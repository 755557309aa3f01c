/*
 * A fragment that shows a date-filtered report page in a WebViewEx. It builds the page URL from a
 * base URL and load type passed as arguments, plus the selected date. onViewCreated reads the
 * arguments, builds the web view and the date popup, sets the date to today and calls refresh.
 * refresh loads the URL and refills the popup with the last seven days. Picking a date from the
 * popup list, the DatePickerDialog or the DataDialog stores it in mSelectedDate and calls refresh
 * again. Links tapped once a page has finished loading open in WebActivity instead of this view.
 */
package com.gardazo.ksherpospay.fragment;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.TradeQueryScanActivity;
import com.gardazo.ksherpospay.activity.WebActivity;
import com.gardazo.ksherpospay.adapter.StringAdapter;
import com.gardazo.ksherpospay.coupon.dialog.DataDialog;
import com.gardazo.ksherpospay.fragment.base.BaseFragment;
import com.gardazo.ksherpospay.log.Logger;
import com.gardazo.ksherpospay.preauth.activity.PreAuthQueryScanActivity;
import com.gardazo.ksherpospay.utils.Pref;
import com.gardazo.ksherpospay.view.ViewHeader;
import com.gardazo.ksherpospay.webview.JavaScriptinterface;
import com.gardazo.ksherpospay.webview.WebViewEx;
import com.solviro.ksherboss.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WebViewFragment extends BaseFragment {
    /**
     * Tag used by loadUrl when it logs each URL it loads.
     */
    String TAG = "WebViewFragment";
    /**
     * Argument key for the base URL. refresh appends parameters beginning with "&" for most types
     * and "date=" with no separator for TYPE_ORDER, so the base URL must already end in a form
     * that accepts these.
     */
    public static final String EXTRA_BASE_URL = "base_url";
    private WebViewEx mWebView;
    private RelativeLayout mContent;
    /**
     * Load types passed under EXTRA_LOAD_TYPE. They pick the query parameters in refresh, the
     * title in MyWebViewClient and the screen the scan icon opens.
     */
    public static final int TYPE_TRANSACTION = 10;

    public static final int TYPE_COUPON = 11;
    public static final int TYPE_ORDER = 12;

    public static final int TYPE_COUPON_RECORD = 13;
    public static final int TYPE_PRE_AUTH = 14;
    private String mBaseUrl;
    private JavaScriptinterface mJavaScriptinterface;
    /**
     * Stays TYPE_TRANSACTION when the arguments carry no load type.
     */
    private int mType = TYPE_TRANSACTION;
    private ProgressBar mProgressBar;
    private ViewHeader mViewHeader;
    private StringAdapter mStringAdapter;
    private ListPopupWindow mListPopupWindow;
    /**
     * Date as yyyy-MM-dd. It is shown in the header title and sent as the date parameter. The
     * popup list, both pickers and getPastDate all produce this form.
     */
    private String mSelectedDate;
    /**
     * Created on the first title tap and reused for every later tap.
     */
    DatePickerDialog mDatePickerDialog;
    /**
     * Host actions set through the fluent setters below; each may stay null.
     */
    private Runnable mOnOpenDrawer;
    private Runnable mOnBack;
    public static final String EXTRA_LOAD_TYPE = "load_type";
    public static final String EXTRA_SHOW_SCAN_MENU = "show_scan_menu";
    /**
     * Host hook given the header in onActivityCreated, so it must be set before the activity is
     * created.
     */
    CallBack mCallBack;
    /**
     * Picker dialog used above API 21, built once and reused like mDatePickerDialog.
     */
    DataDialog mDatadialog;

    /**
     * Popup list clicks: the item text is a yyyy-MM-dd date produced by getPastDate, so it becomes
     * the selected date directly.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mListPopupWindow.dismiss();
            StringAdapter.StringItem selectedItem = (StringAdapter.StringItem) mStringAdapter.getItem(position);
            mSelectedDate = selectedItem.text;
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transaction, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewHeader = view.findViewById(R.id.viewHeader);
        // With no arguments, or with some keys missing, the field defaults are kept.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey(EXTRA_BASE_URL)) {
                mBaseUrl = bundle.getString(EXTRA_BASE_URL);
            }
            if (bundle.containsKey(EXTRA_LOAD_TYPE)) {
                mType = bundle.getInt(EXTRA_LOAD_TYPE);
            }
            // The scan icon is only set up when the flag is true; otherwise the header's right
            // icon is left untouched.
            if (bundle.containsKey(EXTRA_SHOW_SCAN_MENU)) {
                boolean showScanMenu = bundle.getBoolean(EXTRA_SHOW_SCAN_MENU, false);
                if (showScanMenu) {
                    mViewHeader.getRightIcon().setVisibility(View.VISIBLE);
                    mViewHeader.getRightIcon().setImageResource(R.drawable.ic_scan);
                    mViewHeader.getRightIcon().setOnClickListener(mOnScanClickListener);
                }
            }
        }
        showMenu(mViewHeader);
        mContent = (RelativeLayout) view.findViewById(R.id.web_view_container);
        mProgressBar = view.findViewById(R.id.progressBar);
        // The order matters. initWebView needs mContent found first, initPopupWindow needs
        // mViewHeader, and refresh needs both the web view and mStringAdapter, so it runs last.
        initWebView();
        initPopupWindow();
        // getPastDate(0) gives today, so the first page load is for the current day.
        this.mSelectedDate = getPastDate(0);
        refresh();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mCallBack != null) {
            mCallBack.getHeadLeftIcon(mViewHeader);
        }
    }

    /**
     * Both setters return this so the host can chain them after creating the fragment.
     */
    public WebViewFragment setOnOpenDrawer(Runnable onOpenDrawer) {
        mOnOpenDrawer = onOpenDrawer;
        return this;
    }

    public WebViewFragment setOnBack(Runnable back) {
        mOnBack = back;
        return this;
    }

    @Override
    protected void openDrawer() {
        super.openDrawer();
        if (mOnOpenDrawer != null) {
            mOnOpenDrawer.run();
        }
    }

    /**
     * Anchors the list popup under the header's centre title and makes that title the tap target
     * for choosing a date, with a down-arrow icon on its right.
     */
    private void initPopupWindow() {
        mListPopupWindow = new ListPopupWindow(getContext());
        mListPopupWindow.setAnchorView(mViewHeader.getCenterTitle());
        mListPopupWindow.setModal(true);
        mListPopupWindow.setOnItemClickListener(onItemClickListener);
        mStringAdapter = new StringAdapter(getContext());
        mListPopupWindow.setAdapter(mStringAdapter);
        mListPopupWindow.setVerticalOffset(mViewHeader.getCenterTitle().getPaddingBottom());
        mViewHeader.getCenterTitle().setVisibility(View.VISIBLE);
        mViewHeader.getCenterTitle().setPadding(20, 0, 20, 0);
        mViewHeader.getCenterTitle().setCompoundDrawablePadding(10);
        mViewHeader.getCenterTitle().setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_arrow_down), null);
        mViewHeader.getCenterTitle().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // API 21 and below use the platform DatePickerDialog. Newer versions use the
                // DataDialog built from dialog_coupon_datapicker.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    if (null == mDatePickerDialog) {
                        Calendar cal = Calendar.getInstance();
                        // The picker opens at today's date when first created; later taps show the
                        // same dialog instance.
                        mDatePickerDialog = new DatePickerDialog(mActivity, R.style.MyDatePickerDialogTheme, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // Only month and day are formatted here; the year is prepended
                                // below. DatePicker months are zero-based, as Date.setMonth
                                // expects, so month 0 and day 5 format as "01-05".
                                SimpleDateFormat df = new SimpleDateFormat("MM-dd");
                                Date date = new Date();
                                // Reset day and year first so the month change cannot roll over
                                date.setDate(1);
                                date.setYear(year - 1900);
                                date.setMonth(month);
                                date.setDate(dayOfMonth);
                                String monthStr = df.format(date);
                                mSelectedDate = year + "-" + monthStr;
                                refresh();
                            }
                        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                    }
                    mDatePickerDialog.show();
                }else {
                    if(mDatadialog==null){
                        DataDialog.Builder builder = new DataDialog.Builder(mActivity);
                        mDatadialog = builder.cancelTouchout(true)
                                .style(R.style.DialogData)
                                .heightdp(430)
                                .widthdp(300)
                                .view(R.layout.dialog_coupon_datapicker)
                                .initDataPicker(R.id.dp_data, new DatePicker.OnDateChangedListener() {
                                    @Override
                                    public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                                        // Re-initialises the picker at the chosen date, keeping
                                        // this same listener attached.
                                        datePicker.init(year, month, day, this);
                                        // The dialog closes on the first change, so changing any
                                        // one field picks the date at once.
                                        mDatadialog.dismiss();
                                        SimpleDateFormat df = new SimpleDateFormat("MM-dd");
                                        Date date = new Date();
                                        // Reset day and year first so the month change cannot roll over
                                        date.setDate(1);
                                        date.setYear(year - 1900);
                                        date.setMonth(month);
                                        date.setDate(day);
                                        String monthStr = df.format(date);
                                        mSelectedDate = year+"-"+monthStr;
                                        refresh();

                                    }
                                })
                                .build();
                    }

                    mDatadialog.show();
                }
            }
        });
    }

    /**
     * The picker's result, handed on by the host, goes to the page's bridge.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mJavaScriptinterface.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the title to the selected date, loads the page for it, and publishes it through
     * Constants.TRANSACTION_VIEW_DATE. Then it rebuilds the popup list. For TYPE_TRANSACTION with
     * the print-all preference off, the URL becomes the base followed by "&show_print_all=0&date="
     * and the date.
     */
    public void refresh() {
        mViewHeader.getCenterTitle().setText(this.mSelectedDate);
        String baseUrl = this.mBaseUrl;
        if (mType == TYPE_TRANSACTION) {
            // Preference read on every refresh, so a change takes effect on the next date
            // selection.
            boolean allPrint = Pref.getBoolean(Application.getInstance(),"receipt_any_cashier_print_all",false);
            baseUrl = mBaseUrl + "&show_print_all=" + (allPrint ? "1" : "0");
        }
        // Each type uses its own parameter name: "date=" for orders, "&local_date=" for coupon
        // records and "&date=" for all others.
        if (mType == TYPE_ORDER) {
            loadUrl(baseUrl + "date=" + mSelectedDate);
        } else if(mType == TYPE_COUPON_RECORD) {
            loadUrl(baseUrl + "&local_date=" + mSelectedDate);
        } else {
            loadUrl(baseUrl + "&date=" + mSelectedDate);
        }
        Constants.TRANSACTION_VIEW_DATE = mSelectedDate;
        List<StringAdapter.StringItem> list = new ArrayList<>();
        // i runs from 0 to 6, giving seven entries from today back to six days ago, newest first.
        // Each entry uses the date as both its text and its value.
        for (int i = 0; i <= 6; i++) {
            String date = getPastDate(i);
            list.add(StringAdapter.StringItem.newInstance(date, date));
        }
        mStringAdapter.setList(list);
        mStringAdapter.notifyDataSetChanged();
    }

    /**
     * Reapplies the settings and clears the history before every load, then loads the URL and
     * scrolls to the top. The work is posted to the UI thread; the log line runs right away in the
     * caller's thread.
     */
    private void loadUrl(final String url) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.getSettings().setLoadsImagesAutomatically(true);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setSupportZoom(true);
                mWebView.getSettings().setBuiltInZoomControls(true);
                mWebView.getSettings().setDomStorageEnabled(true);
                mWebView.getSettings().setUseWideViewPort(true);
                mWebView.getSettings().setLoadWithOverviewMode(true);
                mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                mWebView.clearHistory();
                mWebView.loadUrl(url);
                mWebView.scrollTo(0, 0);
            }
        });
        Logger.d(TAG, "loadUrl " + url);
    }

    /**
     * The web view is created in code and added to fill web_view_container. Page scripts reach
     * mJavaScriptinterface through the name "AndroidClient".
     */
    private void initWebView() {
        mWebView = new WebViewEx(getContext());
        mWebView.setWebChromeClient(new MyWebViewChromeClient());
        mWebViewClient = new MyWebViewClient(mWebView);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(new MyWebViewChromeClient());
        mJavaScriptinterface = new JavaScriptinterface(getContext(), mWebView);
        mWebView.addJavascriptInterface(mJavaScriptinterface, "AndroidClient");
        mContent.addView(mWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Returns true only when it moved the web view back; false lets the host handle the back
     * press. mOnBack runs on every call, whatever the outcome.
     */
    public boolean goBack() {
        if (mOnBack != null) {
            mOnBack.run();
        }
        if (mWebView.canGoBack()) {
            //Get webview back list
            WebBackForwardList mWebBackForwardList = mWebView.copyBackForwardList();
            //Get current page url
            int i = mWebBackForwardList.getCurrentIndex() - 1;
            String currentItemUrl = mWebBackForwardList.getCurrentItem().getUrl();
            // On a blank current page the host handles the back press.
            if (currentItemUrl.equalsIgnoreCase("about:blank")) {
                return false;
            }
            boolean flag = false;
            for (; i >= 0; i--) {
                String previousItemUrl = mWebBackForwardList.getItemAtIndex(i).getUrl();
                if (!previousItemUrl.equals(currentItemUrl) && !previousItemUrl.equalsIgnoreCase("about:blank")) {
                    flag = true;
                    break;
                }
            }

            //Go back only if an earlier distinct page exists
            if (flag) {
                mWebView.goBackOrForward(i - mWebBackForwardList.getCurrentIndex());
            } else {
                // No earlier distinct page exists, so the back press is left to the host.
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Subtracts days from the day of the year. Calendar.getInstance is lenient by default, so a
     * result at or below zero rolls back into the previous year instead of failing.
     */
    private String getPastDate(int past) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - past);
        Date today = calendar.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String result = format.format(today);
        return result;
    }

    /**
     * Hides the bar at 100 percent and shows it again as soon as a later load reports less.
     */
    private class MyWebViewChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress >= 100) {
                mProgressBar.setVisibility(View.GONE);
            } else {
                if (mProgressBar.getVisibility() == View.GONE)
                    mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(newProgress);
            }
        }
    }

    /**
     * Pre-auth pages open the pre-auth scan screen. Every other type opens the trade query scan
     * screen with the search-transaction title.
     */
    private View.OnClickListener mOnScanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mType == TYPE_PRE_AUTH) {
                Intent intent = new Intent(getActivity(), PreAuthQueryScanActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), TradeQueryScanActivity.class);
                intent.putExtra("title", getString(R.string.search_transaction));
                startActivity(intent);
            }

        }
    };

    MyWebViewClient mWebViewClient;

    public class MyWebViewClient extends WebViewEx.WebViewClientEx {
        public MyWebViewClient(WebViewEx webView) {
            super(webView);
        }

        /**
         * False from onPageStarted until onPageFinished. Navigations during a load, such as
         * redirects, stay in this view; links tapped after the page has loaded go to WebActivity.
         */
        private boolean mLoadingFinished = true;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The WebActivity title defaults to the transaction string and changes only for
            // pre-auth and order types.
            if (!TextUtils.isEmpty(url) && mLoadingFinished && url.startsWith("http")) {
                String title = getString(R.string.transaction);
                if (mType == TYPE_PRE_AUTH) {
                    title = getString(R.string.pre_auth_details);
                } else if (mType == TYPE_ORDER) {
                    title = getString(R.string.order);
                }
                WebActivity.show(getActivity(), url, title);
                // Returning true stops this web view from loading the URL itself.
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mLoadingFinished = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mLoadingFinished = true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (!TextUtils.isEmpty(failingUrl)) {
                view.loadUrl(Constants.getNetworkErrorHtml());
            }
        }
    }

    public void setCallBack(CallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Lets the host configure the header's left icon once the activity exists.
     */
    public interface CallBack {
        void getHeadLeftIcon(ViewHeader viewHeader);
    }
}
