/*
 * Runs the main screen: a side drawer menu and a pager of up to four tabs (collection,
 * transactions, orders, coupons), where the three web-backed tabs are loaded lazily and refreshed
 * when switched to. Pages are created on demand: setCurrentItem and changePage raise
 * mTabHasCreated, so the adapter count grows only to the highest tab visited, and each
 * instantiateItem hands the fragment back so its loader field is cached. mTabCurrent, not the
 * pager, is the record of the current tab, and changePage is the only place that writes it. Push
 * messages reach messageCallback, are filtered, then posted with a delay to mHandler, which opens
 * PushMsgActivity. sInstance and both callbacks are set in onCreate and cleared in onDestroy.
 */
package com.gardazo.ksherpospay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.Upgrader;
import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.gardazo.ksherpospay.fragment.CollectionFragment;
import com.gardazo.ksherpospay.fragment.LoadCouponFragment;
import com.gardazo.ksherpospay.fragment.LoadOrderFragment;
import com.gardazo.ksherpospay.fragment.LoadTransactionFragment;
import com.gardazo.ksherpospay.fragment.WebViewFragment;
import com.gardazo.ksherpospay.japan.activity.ContactJPActivity;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.entity.PushMsg;
import com.gardazo.ksherpospay.tools.SettingUtils;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.MessageManager;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.utils.VersionUtils;
import com.google.android.material.navigation.NavigationView;
import com.solviro.ksherboss.R;

import java.util.List;

public class MainActivity extends ViewHeaderActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Bundle key under which messageCallback passes the raw push text to mHandler.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Tab numbers double as pager positions, so they must match the cases in getPageFragment,
     * onInstantiatePageFragment and the drawer mapping.
     */
    public static final int TAB_COLLECTIONS = 0;
    public static final int TAB_TRANSACTIONS = 1;
    public static final int TAB_ORDER = 2;
    public static final int TAB_COUPON = 3;
    /**
     * Assigned in onCreate and set back to null in onDestroy, so getInstance returns null before
     * creation and after destruction.
     */
    private static MainActivity sInstance;
    /**
     * Only its length is read, to clamp getPageCount and to set the pager's offscreen limit.
     */
    private static final int[] TABS = new int[] {
            TAB_COLLECTIONS,
            TAB_TRANSACTIONS,
            TAB_ORDER,
            TAB_COUPON
    };
    private NavigationView mNavigationView;
    private DrawerLayout mDrawerLayout;
    private ViewPager mViewPager;

    /**
     * Created in onCreate before the pager gets it, which getFragment relies on when it checks for
     * null.
     */
    private PagerAdapter mPagerAdapter;
    /**
     * These loader fields stay null until the pager instantiates their page, so every use checks
     * for null first.
     */
    private LoadTransactionFragment mLoadTransactionFragment;
    private LoadOrderFragment mLoadOrderFragment;
    private LoadCouponFragment mLoadCouponFragment;
    /**
     * Number of leading pages the adapter reports; it only grows. Jumping straight to TAB_COUPON
     * (3) sets it to 4, so all four pages are created at once.
     */
    private int mTabHasCreated = 0;
    /**
     * Starts at TAB_COLLECTIONS to match the pager's initial page 0.
     */
    private int mTabCurrent = 0;

    public static MainActivity getInstance() {
        return sInstance;
    }

    /**
     * Read once in onCreate; drives the cashier menu item and is passed along when settings are
     * written to preferences.
     */
    private boolean isManager=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sInstance = this;

        mNavigationView = (NavigationView) findViewById(R.id.navigation_view);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mNavigationView.setNavigationItemSelectedListener(this);
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());

        mViewPager.requestDisallowInterceptTouchEvent(true);
        mViewPager.setAdapter(mPagerAdapter);
        // A limit equal to the tab count keeps every created page alive when switching, so the
        // cached loader fragments stay attached.
        mViewPager.setOffscreenPageLimit(TABS.length);
        // Must be read before initNavHeader, which removes the cashier management item for
        // non-managers.
        isManager=LoginManager.getInstance().isManager();
        initNavHeader();
        // With mTabHasCreated at 0 this raises it to 1 and notifies the adapter; mTabCurrent is
        // already 0, so no page change runs.
        setCurrentItem(TAB_COLLECTIONS);

        SettingUtils.getInstance().registerSettingCallback(mSettingCallback);
        updateSettings();
        MessageManager.getInstance().registerMessageCallback(messageCallback);

        // Handled last, once the pager and menu exist, so a "tab" extra on launch can switch page
        // and check its drawer item.
        handleIntent(getIntent());
    }

    private void updateSettings() {
        SettingUtils.getInstance().mReceiptCopyManagerHasSetEnable = false;
        SettingUtils.getInstance().mReceiptCopyOrderManagerHasSetEnable = false;
        SettingUtils.getInstance().updateReceiptSetting(this);
        SettingUtils.getInstance().updateMySetting(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * A missing extra yields -1 and leaves the page alone. TAB_ORDER switches page but checks no
     * drawer item, since initNavHeader removes the order item.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int tab = intent.getIntExtra("tab", -1);
        if (tab > -1) {
            setCurrentItem(tab);
            switch (tab) {
                case TAB_COLLECTIONS:
                    mNavigationView.setCheckedItem(R.id.action_collection);
                    break;

                case TAB_TRANSACTIONS:
                    mNavigationView.setCheckedItem(R.id.action_transaction);
                    // setCurrentItem skips changePage when this tab is already current, so this
                    // call is what refreshes an open transactions tab; on an actual switch
                    // changePage has already refreshed it once.
                    if (mLoadTransactionFragment != null &&
                            mLoadTransactionFragment.getFragment() != null) {
                        ((WebViewFragment) mLoadTransactionFragment.getFragment()).refresh();
                    }
                    break;

                case TAB_COUPON:
                    mNavigationView.setCheckedItem(R.id.action_coupon);
                    break;
            }
        }
    }

    /**
     * Fills the drawer header from LoginManager, then trims the menu by region, role and
     * permission.
     */
    private void initNavHeader() {
        View view = mNavigationView.getHeaderView(0);
        TextView merchantName = (TextView) view.findViewById(R.id.merchant_name);
        merchantName.setText(LoginManager.getInstance().getMerchName());
        TextView merchantId = (TextView) view.findViewById(R.id.merchant_id);
        merchantId.setText("ID: " + LoginManager.getInstance().getMerchId());
        TextView cashierName = (TextView) view.findViewById(R.id.cashier_name);
        cashierName.setText(LoginManager.getInstance().getOperatorName());
        TextView cashierMobile = (TextView) view.findViewById(R.id.cashier_mobile);
        // Japan shows a "Tel" label; other regions use the localized login-id label.
        cashierMobile.setText((Constants.isJapan() ? "Tel: " : (getString(R.string.login_id) + ": ")) + LoginManager.getInstance().getOperatorMobile());

        TextView currentVersion = (TextView) findViewById(R.id.version);
        currentVersion.setText("Version: " + VersionUtils.getVersionName(this));

        Menu menu = mNavigationView.getMenu();
        if(Language.getInstance().getRegion() != Language.Region.TH){
            // Outside region TH the service item stays in the menu; only its action view is
            // hidden.
            menu.findItem(R.id.action_solviro_service).getActionView().setVisibility(View.GONE);
        }
        // 非店长不允许查看维护店员
        if (!isManager) {
            menu.removeItem(R.id.action_cashier_management);
        }
        // These two items are removed for every user, whatever the role.
        menu.removeItem(R.id.action_dishes_management);
        menu.removeItem(R.id.action_order);

        // Without remote-pay permission the remote collection item is taken out.
        if (!LoginManager.getInstance().isAllowRemotePay()) {
            menu.removeItem(R.id.action_remote_collection);
        }
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static reference, unregistering both callbacks and dropping a push still
        // waiting in mHandler keeps the singletons and the queue from holding on to this destroyed
        // activity.
        sInstance = null;
        mHandler.removeCallbacksAndMessages(null);
        SettingUtils.getInstance().unregisterSettingCallback(mSettingCallback);
        MessageManager.getInstance().unregisterMessageCallback(messageCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The session is verified on every resume; on success the response goes to the upgrade
        // check, on error the message is only toasted.
        NetworkAPI.getInstance().verifySession(new NetworkAPI.NetworkCallback() {
            @Override
            public void onError(int status, String message) {
                Util.toast(MainActivity.this, message);
            }

            @Override
            public void onSuccess(int status, String response) {
                Upgrader.getInstance().checkVersion(MainActivity.this, response);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back press order: close the drawer first, then let the current web tab step back in its
        // history, and only when nothing goes back does super handle it.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        if (getCurrentItem() == TAB_TRANSACTIONS) {
            if (mLoadTransactionFragment != null && mLoadTransactionFragment.getFragment() != null) {
                if (((WebViewFragment) mLoadTransactionFragment.getFragment()).goBack()) {
                    return;
                }
            }
        }
        else if (getCurrentItem() == TAB_COUPON) {
            if (mLoadCouponFragment != null && mLoadCouponFragment.getFragment() != null) {
                if (((WebViewFragment) mLoadCouponFragment.getFragment()).goBack()) {
                    return;
                }
            }
        }
        else if (getCurrentItem() == TAB_ORDER) {
            if (mLoadOrderFragment != null && mLoadOrderFragment.getFragment() != null) {
                if (((WebViewFragment) mLoadOrderFragment.getFragment()).goBack()) {
                    return;
                }
            }
        }

        super.onBackPressed();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Every branch falls through to closing the drawer and returning true, which marks the
        // tapped item as selected.
        switch (menuItem.getItemId()) {
            case R.id.action_collection:
                setCurrentItem(TAB_COLLECTIONS);
                break;

            case R.id.action_use_coupon:
                // Coupon use is only forwarded from the collection tab; from any other tab a toast
                // asks for an amount instead.
                if (getCurrentItem() == TAB_COLLECTIONS) {
                    CollectionFragment collectionFragment = (CollectionFragment) getFragment(TAB_COLLECTIONS);
                    if (collectionFragment != null) {
                        collectionFragment.useCoupon();
                    }
                }
                else {
                    Toast.makeText(this, getString(R.string.plz_input_amount), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.action_transaction:
                setCurrentItem(TAB_TRANSACTIONS);
                break;

            case R.id.action_coupon:
                setCurrentItem(TAB_COUPON);
                break;

            case R.id.action_order:
                setCurrentItem(TAB_ORDER);
                break;

            case R.id.action_remote_collection:
                startActivity(new Intent(this, WechatSessionPayActivity.class));
                break;

            case R.id.action_solviro_service:
                startActivity(new Intent(this, Constants.isJapan() ? ContactJPActivity.class : ContactActivity.class));
                break;

            case R.id.action_refund:
                // In Japan refunds start from manual input with the scan button hidden; elsewhere
                // they start from the scanner screen.
                if (Constants.isJapan()) {
                    Intent refund = new Intent(this, TradeQueryInputActivity.class);
                    refund.putExtra("show_scan_btn", false);
                    startActivity(refund);
                }
                else {
                    startActivity(new Intent(this, TradeQueryScanActivity.class));
                }
                break;

            case R.id.action_cashier_management:
                // Opens the cashier page with the merchant id and name joined into the query
                // string.
                WebActivity.show(this, Constants.getWebFullUrl("SolviroBoss/cashier_management?mch_id=" + LoginManager.getInstance().getMerchId() + "&mch_name=" + LoginManager.getInstance().getMerchName()), getString(R.string.cashier_management), false, true);
                break;

            case R.id.action_dishes_management:
                WebActivity.show(this, Constants.getShopFullUrl("/dishes/management?mch_id=" + LoginManager.getInstance().getMerchId()), getString(R.string.dishes_management), false, true);
                break;

            case R.id.action_bluetooth:
                BluetoothActivity.show(this);
                break;

            case R.id.action_settings:
                startActivity(new Intent(this, SettingActivity.class));
                break;

            case R.id.action_logout:
                Util.logout(this, true);
                break;
        }
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Grows the adapter so pages up to position exist, then switches only if position differs from
     * mTabCurrent. From tab 0 to 2: mTabHasCreated goes 1 to 3, the adapter is notified, then
     * onCheckedChange(2) runs.
     */
    protected void setCurrentItem(int position) {
        if (1 + position > mTabHasCreated) {
            mTabHasCreated = position + 1;
            mPagerAdapter.notifyDataSetChanged();
        }
        if (getCurrentItem() != position) {
            onCheckedChange(position);
        }
    }

    /**
     * Clamped to TABS.length so a position above 3 cannot make the adapter report more pages than
     * getPageFragment can build; position 5 gives mTabHasCreated 6 but a count of 4.
     */
    protected int getPageCount() {
        return mTabHasCreated > TABS.length ? TABS.length : mTabHasCreated;
    }

    /**
     * Returns a fresh fragment; FragmentPagerAdapter asks for one only when no fragment for that
     * item id is already held by the FragmentManager. Unknown positions get null.
     */
    protected Fragment getPageFragment(int position) {
        switch (position) {
            case TAB_COLLECTIONS:
                return new CollectionFragment();

            case TAB_TRANSACTIONS:
                return new LoadTransactionFragment();

            case TAB_ORDER:
                return new LoadOrderFragment();

            case TAB_COUPON:
                return new LoadCouponFragment();

            default:
                return null;
        }
    }

    /**
     * After switching, the web tabs also call load on their loader fragment; the collection tab
     * only switches.
     */
    protected void onCheckedChange(int position) {
        switch (position) {
            case TAB_COLLECTIONS:
                if (mTabCurrent != TAB_COLLECTIONS) {
                    changePage(TAB_COLLECTIONS);
                }
                break;

            case TAB_TRANSACTIONS:
                if (mTabCurrent != TAB_TRANSACTIONS) {
                    changePage(TAB_TRANSACTIONS);
                    if (mLoadTransactionFragment != null) {
                        mLoadTransactionFragment.load();
                    }
                }
                break;

            case TAB_COUPON:
                if (mTabCurrent != TAB_COUPON) {
                    changePage(TAB_COUPON);
                    if (mLoadCouponFragment != null) {
                        mLoadCouponFragment.load();
                    }
                }
                break;

            case TAB_ORDER:
                if (mTabCurrent != TAB_ORDER) {
                    changePage(TAB_ORDER);
                    if (mLoadOrderFragment != null) {
                        mLoadOrderFragment.load();
                    }
                }
                break;
        }
    }

    /**
     * Repeats the grow step so it holds even when called directly, then moves the pager without
     * animation, records mTabCurrent and refreshes the new web tab's inner fragment if it is
     * loaded.
     */
    protected void changePage(int position) {
        if (1 + position > mTabHasCreated) {
            mTabHasCreated = position + 1;
            mPagerAdapter.notifyDataSetChanged();
        }
        if (getCurrentItem() != position) {
            mViewPager.setCurrentItem(position, false);
            mTabCurrent = position;
            switch (position) {
                // Default shares the collection case, so an unknown position switches the pager
                // but refreshes nothing.
                default:
                case TAB_COLLECTIONS:        //do nothing
                    break;

                case TAB_TRANSACTIONS:
                    if (mLoadTransactionFragment != null &&
                            mLoadTransactionFragment.getFragment() != null) {
                        WebViewFragment fragment = (WebViewFragment) mLoadTransactionFragment.getFragment();
                        fragment.refresh();
                    }
                    break;

                case TAB_COUPON:
                    if (mLoadCouponFragment != null &&
                            mLoadCouponFragment.getFragment() != null) {
                        WebViewFragment fragment = (WebViewFragment) mLoadCouponFragment.getFragment();
                        fragment.refresh();
                    }
                    break;

                case TAB_ORDER:
                    if (mLoadOrderFragment != null &&
                            mLoadOrderFragment.getFragment() != null) {
                        WebViewFragment fragment = (WebViewFragment) mLoadOrderFragment.getFragment();
                        fragment.refresh();
                    }
                    break;
            }
        }
    }

    /**
     * Runs on every instantiateItem, including lookups through getFragment, so the loader fields
     * are re-cached each time. If the page is current but its inner fragment is not loaded, load
     * is posted to mHandler to run after this pager pass; this covers a switch that happened while
     * the loader was still null.
     */
    protected void onInstantiatePageFragment(int position, Fragment item) {
        if (TAB_TRANSACTIONS == position) {
            mLoadTransactionFragment = (LoadTransactionFragment) item;
            if (getCurrentItem() == TAB_TRANSACTIONS &&
                    mLoadTransactionFragment.getFragment() == null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadTransactionFragment.load();
                    }
                });
            }
        }
        else if (TAB_COUPON == position) {
            mLoadCouponFragment = (LoadCouponFragment) item;
            if (getCurrentItem() == TAB_COUPON &&
                    mLoadCouponFragment.getFragment() == null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadCouponFragment.load();
                    }
                });
            }
        }
        else if (TAB_ORDER == position) {
            mLoadOrderFragment = (LoadOrderFragment) item;
            if (getCurrentItem() == TAB_ORDER &&
                    mLoadOrderFragment.getFragment() == null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadOrderFragment.load();
                    }
                });
            }
        }
    }

    protected int getCurrentItem() {
        return mTabCurrent;
    }

    /**
     * Goes through instantiateItem, which returns the existing fragment or builds one through
     * getItem, and so also triggers onInstantiatePageFragment.
     */
    protected Fragment getFragment(int position) {
        if (mPagerAdapter == null) {
            return null;
        }
        return (Fragment) mPagerAdapter.instantiateItem(mViewPager, position);
    }

    public void onKeyBoardClick(View view) {
        // Forwards a key view's click to the collection fragment; nothing happens if that fragment
        // is not available.
        CollectionFragment fragment = (CollectionFragment) getFragment(TAB_COLLECTIONS);
        if (fragment != null) {
            fragment.onKeyBoardClick(view);
        }
    }

    class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            onInstantiatePageFragment(position, fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            return getPageFragment(position);
        }

        @Override
        public int getCount() {
            return getPageCount();
        }

        /**
         * The item id equals the position, so each tab keeps the same fragment tag whenever its
         * page is looked up or rebuilt.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    public static final int MSG_NEW_MSG = 100;

    /**
     * Created with the activity, so its messages run on that thread; delayed pushes and posted
     * load calls both queue here, which is why onDestroy empties it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NEW_MSG:
                    // A message without the extra is dropped rather than opening an empty push
                    // screen.
                    String pushMessage = msg.getData().getString(EXTRA_MESSAGE);
                    if (pushMessage != null) {
                        PushMsgActivity.show(MainActivity.this, pushMessage);
                    }
                    break;
            }
        }
    };

    //MessageManager 消息
    private MessageManager.MessageCallback messageCallback = new MessageManager.MessageCallback() {
        @Override
        public void onNewMessage(String message) {
            // Parses the raw text; a message that fails to parse is ignored without notice.
            PushMsg msg = new PushMsg(message);
            if (msg.isParseOK()) {
                // 忽略当前订单的推送
                if (msg.kon.equals(Constants.CURRENT_SOLVIRO_ORDER_NO)) {
                    return;
                }
                // 忽略本操作员自己发起的退款成功推送
                if (msg.isRefundSuccess() && LoginManager.getInstance().getOperatorId().equals(msg.operator_id)) {
                    return;
                }
                // The raw message string, not the parsed PushMsg, is what PushMsgActivity receives
                // after the 1500 ms delay.
                Message showPush = new Message();
                showPush.what = MSG_NEW_MSG;
                Bundle bundle = new Bundle();
                bundle.putString(EXTRA_MESSAGE, message);
                showPush.setData(bundle);
                mHandler.sendMessageDelayed(showPush, 1500);
            }
        }
    };

    /**
     * Only a successful fetch acts: the returned configs are written to preferences with the key
     * and the manager flag; the other three outcomes do nothing.
     */
    private SettingUtils.SettingCallback mSettingCallback = new SettingUtils.SettingCallback() {
        @Override
        public void onGetSuccess(String key, final List<SettingUtils.Config> list) {
            SettingUtils.getInstance().updatePref(MainActivity.this, list, isManager, key);
        }

        @Override
        public void onGetFail(String key, String message) {
        }

        @Override
        public void onPutSuccess(String key) {
        }

        @Override
        public void onPutFail(String key, String message) {
        }
    };
}
