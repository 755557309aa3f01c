/*
 * Hosts the merchant's main screen: a side drawer plus a ViewPager whose pages are the home,
 * transactions, order and coupon tabs. Pages are created lazily, since mTabHasCreated only grows
 * and the adapter exposes that many leading pages. A tab switch runs setCurrentItem, then
 * onCheckedChange, then changePage. When the adapter instantiates a page,
 * onInstantiatePageFragment keeps that page's loader fragment so later back presses, refreshes and
 * loads can reach its web view. Setting and push-message callbacks are registered in onCreate and
 * removed in onDestroy, and the session is verified on every resume.
 */
package com.gardazo.ksherpospay.coupon.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.BluetoothActivity;
import com.gardazo.ksherpospay.activity.ContactActivity;
import com.gardazo.ksherpospay.activity.PushMsgActivity;
import com.gardazo.ksherpospay.activity.SettingActivity;
import com.gardazo.ksherpospay.activity.WebActivity;
import com.gardazo.ksherpospay.activity.WechatSessionPayActivity;
import com.gardazo.ksherpospay.activity.base.LocaleHelper;
import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.gardazo.ksherpospay.coupon.fragment.HomeFragment;
import com.gardazo.ksherpospay.coupon.fragment.LoadOrderFragment;
import com.gardazo.ksherpospay.dialog.Dialogs;
import com.gardazo.ksherpospay.fragment.LoadCouponFragment;
import com.gardazo.ksherpospay.fragment.LoadTransactionFragment;
import com.gardazo.ksherpospay.fragment.WebViewFragment;
import com.gardazo.ksherpospay.japan.activity.ContactJPActivity;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.entity.PushMsg;
import com.gardazo.ksherpospay.tools.SettingUtils;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.MessageManager;
import com.gardazo.ksherpospay.utils.Pref;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.utils.VersionUtils;
import com.google.android.material.navigation.NavigationView;
import com.solviro.ksherboss.R;

import java.util.List;

/**
 * Acts as its own drawer listener: menu entries either switch tabs or launch other screens, and
 * the drawer closes after any selection.
 */
public class MainActivity extends ViewHeaderActivity implements NavigationView.OnNavigationItemSelectedListener {

    private NavigationView mNavigationView;
    private DrawerLayout mDrawerLayout;
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;

    /**
     * Count of leading pages the adapter exposes, set to one past the highest tab requested and
     * never lowered; jumping to TAB_COUPON (3) makes it 4, so all four pages exist.
     */
    private int mTabHasCreated = 0;
    /**
     * Index last shown through changePage; getCurrentItem returns this instead of asking the
     * ViewPager, so it reads TAB_HOME before any switch.
     */
    private int mTabCurrent = 0;
    /**
     * The tab values double as ViewPager positions and as the entries of TABS, and getPageFragment
     * maps each one to its page type.
     */
    public final static int TAB_HOME = 0x0;
    public final static int TAB_TRANSACTIONS = 0x1;
    public final static int TAB_ORDER = 0x2;
    public final static int TAB_COUPON = 0x3;

    /**
     * Read once in onCreate; it decides whether cashier management stays in the menu and is passed
     * to updatePref with fetched settings.
     */
    private boolean isManager = false;

    /**
     * Request code for the password page; any result returned for it in onActivityResult logs the
     * user out.
     */
    public static final int REQ_MODIFY_PWD = 2000;


    /**
     * Captured in onInstantiatePageFragment and null until the ViewPager builds that page, which
     * is why every load, goBack and refresh checks them first.
     */
    private LoadCouponFragment mLoadCouponFragment;
    private LoadTransactionFragment mLoadTransactionFragment;
    private LoadOrderFragment mLoadOrderFragment;

    /**
     * Set in onCreate and cleared in onDestroy while it is still this one. The order tab's drawer
     * callback reaches the activity through it.
     */
    private static MainActivity sInstance = null;

    public static MainActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_coupon);
        sInstance = this;
        mNavigationView = findViewById(R.id.navigation_view);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mViewPager = findViewById(R.id.view_pager);
        mNavigationView.setNavigationItemSelectedListener(this);
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager.requestDisallowInterceptTouchEvent(true);
        mViewPager.setAdapter(mPagerAdapter);
        // A limit equal to the four tabs keeps every page alive once it has been created, so
        // switching tabs does not tear down a loaded web page.
        mViewPager.setOffscreenPageLimit(TABS.length);

        // Must be set before initNavHeader, which prunes the menu from it.
        isManager = LoginManager.getInstance().isManager();
        initNavHeader();
        // On first run mTabHasCreated goes from 0 to 1 and the adapter is notified, so the home
        // page is built; mTabCurrent is already 0, so onCheckedChange is skipped.
        setCurrentItem(TAB_HOME);

        // Registered before updateSettings runs so that any callback it triggers reaches
        // updatePref.
        SettingUtils.getInstance().registerSettingCallback(mSettingCallback);
        updateSettings();
        MessageManager.getInstance().registerMessageCallback(messageCallback);
        // Runs after the pager is set up, because a "tab" extra switches pages.
        handleIntent(getIntent());
        // The dialog's button opens the password page with REQ_MODIFY_PWD, and any result from
        // that page ends in a logout.
        if (LoginManager.getInstance().isNeedModifyPassword()) {
            Dialogs.showModifyPasswordDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    WebActivity.showModifyPassword(MainActivity.this, REQ_MODIFY_PWD);
                }
            });
        }

        // Runs last because it may finish and relaunch this activity.
        setDefaultLangForJapan();
    }

    /**
     * When Constants.isJapan() holds and no language is saved, stores Japanese and relaunches with
     * the same intent; the next launch finds a stored value and does not restart again.
     */
    private void setDefaultLangForJapan() {
        if (Constants.isJapan()) {
            String language = Pref.getString(this, "language", "");
            if (language.equals("")) {
                Pref.putString(this, "language", LocaleHelper.Lang.JA.toString());
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        }
    }

    /**
     * Clears both manager-has-set receipt flags before SettingUtils updates the receipt and
     * personal settings for this activity.
     */
    private void updateSettings() {
        SettingUtils.getInstance().mReceiptCopyManagerHasSetEnable = false;
        SettingUtils.getInstance().mReceiptCopyOrderManagerHasSetEnable = false;
        SettingUtils.getInstance().updateReceiptSetting(MainActivity.this);
        SettingUtils.getInstance().updateMySetting(MainActivity.this);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * A missing "tab" extra reads as -1 and is ignored. TAB_TRANSACTIONS opens TransactionActivity
     * instead of switching pages, while any other value switches and checks the coupon, order or
     * otherwise home menu item. A value above 3 only raises mTabHasCreated, which getPageCount
     * caps at 4.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            int tab = intent.getIntExtra("tab", -1);
            if (tab > -1) {
                if (tab == TAB_TRANSACTIONS) {
                    Intent i = new Intent(this, TransactionActivity.class);
                    startActivity(i);
                } else {
                    setCurrentItem(tab);
                    mNavigationView.setCheckedItem(tab == TAB_COUPON ? R.id.action_coupon : tab == TAB_ORDER ? R.id.action_order : R.id.action_home);
                }
            }
        }
    }

    /**
     * Only successful fetches are acted on, handed to updatePref with isManager and the request
     * tag; failures and put results are ignored.
     */
    private SettingUtils.SettingCallback mSettingCallback = new SettingUtils.SettingCallback() {
        @Override
        public void onGetSuccess(String tag, List<SettingUtils.Config> configList) {
            SettingUtils.getInstance().updatePref(MainActivity.this, configList, isManager, tag);
        }

        @Override
        public void onGetFail(String tag, String msg) {
        }

        @Override
        public void onPutSuccess(String tag) {
        }

        @Override
        public void onPutFail(String tag, String msg) {
        }
    };

    public static final String EXTRA_MESSAGE = "message";
    public static final int MSG_NEW_MSG = 100;

    private MessageManager.MessageCallback messageCallback = new MessageManager.MessageCallback() {
        @Override
        public void onNewMessage(String msg) {
            PushMsg pushMsg = new PushMsg(msg);
            // A push is shown only if it parses, its order number differs from
            // Constants.CURRENT_SOLVIRO_ORDER_NO, and it is not a successful refund made by this
            // same operator.
            if (pushMsg.isParseOK()
                    && !pushMsg.kon.equals(Constants.CURRENT_SOLVIRO_ORDER_NO)
                    && !(pushMsg.isRefundSuccess() && LoginManager.getInstance().getOperatorId().equals(pushMsg.operator_id))
                    ) {
                // The raw message string travels in the bundle under EXTRA_MESSAGE so the handler
                // can pass it on to PushMsgActivity unchanged.
                Message message = new Message();
                message.what = MSG_NEW_MSG;
                Bundle bundle = new Bundle();
                bundle.putString(EXTRA_MESSAGE, msg);
                message.setData(bundle);
                // 延迟1.5秒
                mHandler.sendMessageDelayed(message, 1500);
            }
        }
    };

    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the
     * activity; it also queues the deferred page loads from onInstantiatePageFragment.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_NEW_MSG) {
                String message = msg.getData().getString(EXTRA_MESSAGE);
                if (message != null) {
                    PushMsgActivity.show(MainActivity.this, message);
                }
            }
        }
    };


    /**
     * Fills the drawer header with merchant and operator details, prefixing the mobile with "Tel"
     * when Constants.isJapan() holds and with the login-id label otherwise.
     */
    private void initNavHeader() {
        View headerView = mNavigationView.getHeaderView(0);
        TextView merchantName = headerView.findViewById(R.id.merchant_name);
        merchantName.setText(LoginManager.getInstance().getMerchName());
        TextView merchantID = headerView.findViewById(R.id.merchant_id);
        merchantID.setText("ID: " + LoginManager.getInstance().getMerchId());
        TextView cashier = headerView.findViewById(R.id.cashier_name);
        cashier.setText(LoginManager.getInstance().getOperatorName());
        TextView cashierMobile = headerView.findViewById(R.id.cashier_mobile);
        cashierMobile.setText((Constants.isJapan() ? "Tel: " : getString(R.string.login_id) + ": ") + LoginManager.getInstance().getOperatorMobile());
        // The version label is looked up on the activity layout, not in the drawer header.
        TextView version = findViewById(R.id.version);
        version.setText(getString(R.string.version) + VersionUtils.getVersionName(this));

        // Cashier management stays only for managers, dishes management and order are always
        // removed, and remote collection stays only when remote pay is allowed and isOnline() is
        // false.
        Menu menu = mNavigationView.getMenu();
        if (!isManager) {
            menu.removeItem(R.id.action_cashier_management);
        }

        menu.removeItem(R.id.action_dishes_management);
        menu.removeItem(R.id.action_order);
        if (!LoginManager.getInstance().isAllowRemotePay() || LoginManager.getInstance().isOnline()) {
            menu.removeItem(R.id.action_remote_collection);
        }
    }

    /**
     * Public so that the order tab's callback, reached through getInstance, can open the drawer.
     */
    public void openDrawer() {
        mDrawerLayout.openDrawer(Gravity.START);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SettingUtils.getInstance().unregisterSettingCallback(mSettingCallback);
        MessageManager.getInstance().unregisterMessageCallback(messageCallback);
        // Cleared only if it still points here, so a newer instance created before this one is
        // destroyed, such as after the Japan relaunch, keeps its reference.
        if (sInstance == this) {
            sInstance = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a failed check shows anything, as a toast of the returned message.
        NetworkAPI.getInstance().verifySession(new NetworkAPI.NetworkCallback() {
            @Override
            public void onSuccess(int code, String content) {
            }

            @Override
            public void onError(int code, String msg) {
                Util.toast(MainActivity.this, msg);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in order: first by closing an open drawer, then by the current tab's
        // web page going back in its history. The platform default applies only when neither does.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
            return;
        } else if (getCurrentItem() == TAB_TRANSACTIONS &&
                mLoadTransactionFragment != null &&
                mLoadTransactionFragment.getFragment() != null &&
                ((WebViewFragment) mLoadTransactionFragment.getFragment()).goBack()) {
            return;
        } else if (getCurrentItem() == TAB_COUPON &&
                mLoadCouponFragment != null &&
                mLoadCouponFragment.getFragment() != null &&
                ((WebViewFragment) mLoadCouponFragment.getFragment()).goBack()) {
            return;
        } else if (getCurrentItem() == TAB_ORDER && mLoadOrderFragment != null && mLoadOrderFragment.getFragment() != null
                && ((WebViewFragment) mLoadOrderFragment.getFragment()).goBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Unlike handleIntent, the transaction entry switches the pager to the transactions tab
        // rather than opening TransactionActivity.
        switch (menuItem.getItemId()) {
            case R.id.action_home:
                setCurrentItem(TAB_HOME);
                break;
            case R.id.action_coupon:
                setCurrentItem(TAB_COUPON);
                break;
            case R.id.action_transaction:
                setCurrentItem(TAB_TRANSACTIONS);
                break;
            case R.id.action_bluetooth:
                BluetoothActivity.show(this);
                break;
            case R.id.action_use_coupon:
                if (getCurrentItem() == TAB_HOME) {
                    HomeFragment fragment = (HomeFragment) getFragment(TAB_HOME);

                } else {
                    // Outside the home tab this entry only shows the amount prompt.
                    Toast.makeText(this, getString(R.string.plz_input_amount), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_order:
                setCurrentItem(TAB_ORDER);
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.action_solviro_service:
                startActivity(new Intent(this, Constants.isJapan() ? ContactJPActivity.class : ContactActivity.class));
                break;
            case R.id.action_cashier_management:
                WebActivity.show(this, Constants.getWebFullUrl("SolviroBoss/cashier_management?mch_id=" + LoginManager.getInstance().getMerchId() + "&mch_name=" + LoginManager.getInstance().getMerchName()), getString(R.string.cashier_management), false, true);
                break;
            case R.id.action_dishes_management:
                WebActivity.show(this, Constants.getShopFullUrl("/dishes/management?mch_id=" + LoginManager.getInstance().getMerchId()), getString(R.string.dishes_management), false, true);
                break;
            case R.id.action_remote_collection:
                Intent intent = new Intent(this, WechatSessionPayActivity.class);
                startActivity(intent);
                break;
            case R.id.action_logout:
                Util.logout(this, true);
                break;
        }
        // The drawer closes for every entry, and returning true marks the item as selected.
        mDrawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * The page count grows and the adapter is notified before switching, so the target page
     * exists; onCheckedChange runs only when the tab actually changes.
     */
    protected void setCurrentItem(int item) {
        if (item + 1 > mTabHasCreated) {
            mTabHasCreated = item + 1;
            mPagerAdapter.notifyDataSetChanged();
        }
        if (getCurrentItem() != item) {
            onCheckedChange(item);
        }
    }

    /**
     * Its length of 4 caps getPageCount and sets the offscreen page limit.
     */
    private final static int TABS[] = {TAB_HOME, TAB_TRANSACTIONS, TAB_ORDER, TAB_COUPON};

    protected int getPageCount() {
        // Returns the smaller of mTabHasCreated and 4; for example 2 exposes home and transactions
        // only.
        return mTabHasCreated > TABS.length ? TABS.length : mTabHasCreated;
    }

    /**
     * FragmentPagerAdapter calls this only when no fragment is attached for that position's id.
     * The order page reaches the drawer through getInstance(), and any other position yields null.
     */
    protected Fragment getPageFragment(int position) {
        switch (position) {
            case TAB_HOME:
                return new HomeFragment();
            case TAB_TRANSACTIONS:
                return new LoadTransactionFragment();
            case TAB_ORDER:
                return new LoadOrderFragment().setOnOpenDrawer(new Runnable() {
                    @Override
                    public void run() {
                        getInstance().openDrawer();
                    }
                });
            case TAB_COUPON:
                return new LoadCouponFragment();
        }
        return null;
    }

    /**
     * Item ids equal positions, so each page's fragment tag stays stable. instantiateItem reports
     * every page, whether new or reattached by the FragmentManager, to onInstantiatePageFragment.
     */
    class PagerAdapter extends FragmentPagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            onInstantiatePageFragment(position, fragment);
            return fragment;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return getPageFragment(position);
        }

        @Override
        public int getCount() {
            return getPageCount();
        }
    }

    /**
     * Switches only when the tab differs from mTabCurrent, then asks that tab's loader to load;
     * home has no loader. If the loader is still null, onInstantiatePageFragment triggers the load
     * once the page is built.
     */
    protected void onCheckedChange(int checkedId) {
        switch (checkedId) {
            case TAB_HOME:
                if (mTabCurrent != TAB_HOME) {
                    changePage(TAB_HOME);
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
            case TAB_ORDER:
                if (mTabCurrent != TAB_ORDER) {
                    changePage(TAB_ORDER);
                    if (mLoadOrderFragment != null) {
                        mLoadOrderFragment.load();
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
        }
    }

    protected void changePage(int index) {
        // Repeats the count growth so a direct call to changePage can also reach a page that does
        // not exist yet.
        if (index + 1 > mTabHasCreated) {
            mTabHasCreated = index + 1;
            mPagerAdapter.notifyDataSetChanged();
        }
        if (getCurrentItem() != index) {
            // Jumps without a scroll animation, and mTabCurrent is updated before the refresh
            // check reads it.
            mViewPager.setCurrentItem(index, false);
            mTabCurrent = index;
            // Refresh applies only when the tab's inner web fragment already exists; a first visit
            // relies on load instead.
            if (mTabCurrent == TAB_TRANSACTIONS && mLoadTransactionFragment != null && mLoadTransactionFragment.getFragment() != null) {
                ((WebViewFragment) mLoadTransactionFragment.getFragment()).refresh();
            } else if (mTabCurrent == TAB_COUPON && mLoadCouponFragment != null && mLoadCouponFragment.getFragment() != null) {
                ((WebViewFragment) mLoadCouponFragment.getFragment()).refresh();
            } else if (mTabCurrent == TAB_ORDER && mLoadOrderFragment != null && mLoadOrderFragment.getFragment() != null) {
                ((WebViewFragment) mLoadOrderFragment.getFragment()).refresh();
            }
        }
    }

    /**
     * Keeps the loader for the transactions, coupon or order page. If that tab is the current one
     * and its inner fragment is not created yet, load is posted to mHandler so it runs after this
     * instantiation pass returns.
     */
    protected void onInstantiatePageFragment(int position, Fragment f) {
        if (TAB_TRANSACTIONS == position) {
            mLoadTransactionFragment = (LoadTransactionFragment) f;
            if (getCurrentItem() == TAB_TRANSACTIONS && mLoadTransactionFragment.getFragment() == null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadTransactionFragment.load();
                    }
                });
            }
        } else if (TAB_COUPON == position) {
            mLoadCouponFragment = (LoadCouponFragment) f;
            if (getCurrentItem() == TAB_COUPON && mLoadCouponFragment.getFragment() == null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadCouponFragment.load();
                    }
                });
            }
        } else if (TAB_ORDER == position) {
            mLoadOrderFragment = (LoadOrderFragment) f;
            if (getCurrentItem() == TAB_ORDER && mLoadOrderFragment.getFragment() == null) {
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
     * Goes through the adapter's instantiateItem, which returns the attached fragment for that
     * index or creates one through getItem, and so also passes it to onInstantiatePageFragment.
     */
    protected Fragment getFragment(int index) {
        if (mPagerAdapter == null) {
            return null;
        }
        return (Fragment) mPagerAdapter.instantiateItem(mViewPager, index);
    }

    public void onKeyBoardClick(View view) {
        HomeFragment fragment = (HomeFragment) getFragment(TAB_HOME);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Logs out for any result code from the password page, with false as the flag to
        // Util.logout.
        if (requestCode == REQ_MODIFY_PWD) {
            Util.logout(this, false);
        }
    }
}
