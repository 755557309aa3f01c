package com.gardazo.ksherpospay.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.gardazo.ksherpospay.Host;
import com.solviro.ksherboss.R;
import com.solviro.ksherboss.wxapi.WXApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Scanner;

import standin.PayServer;

import static com.gardazo.ksherpospay.HostParts.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7: remote collection, a pay link shared through WeChat. The screen is opened directly: its
 * drawer item is only kept for merchants that allow remote pay, which the old main screen never
 * serves (such merchants get the new one). Native graphics, so the share's thumbnail is a real
 * (small) PNG as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WechatSessionPayActivityTest {
    private PayServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.boot();
    }

    @Test
    public void invitePayLinkIsSharedToWechatOnlyWhenWechatIsInstalled() throws Exception {
        Host.login("0833333333", "333333");
        WechatSessionPayActivity remote = Robolectric.buildActivity(WechatSessionPayActivity.class).setup().get();
        // nothing typed: send stays disabled
        assertFalse(remote.findViewById(R.id.btn_send).isEnabled());
        ((EditText) remote.findViewById(R.id.et_amount)).setText("150.5");
        ((EditText) remote.findViewById(R.id.et_remark)).setText("Dive trip deposit");
        assertTrue(remote.findViewById(R.id.btn_send).isEnabled());
        // the login's rate 0.2075 RMB a baht; 15050 -> 14942 -> 31.22 by the remit rates
        assertTrue(text(remote, R.id.tv_exchange).endsWith("1RMB=4.82THB"));
        assertEquals("¥31.22 RMB", text(remote, R.id.tv_cny));

        // no WeChat on the device: the app says so and makes no order
        String before = server.latestOrderNo();
        remote.findViewById(R.id.btn_send).performClick();
        assertEquals(remote.getString(R.string.remote_collection_no_wechat), ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.latestOrderNo());

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        remote.findViewById(R.id.btn_send).performClick();
        Intent[] share = new Intent[1];
        Host.waitFor("share to WeChat", () -> (share[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        String orderNo = server.latestOrderNo();
        assertEquals("NOTPAY", server.stateOf(orderNo));
        assertEquals("com.tencent.mm", share[0].getComponent().getPackageName());
        assertEquals(server.baseUrl() + "/customer/pay?solviro_order_no=" + orderNo,
                share[0].getStringExtra("_wxwebpageobject_webpageUrl"));
        // the link shows the customer the amount and the remark
        String page = new Scanner(new URL(share[0].getStringExtra("_wxwebpageobject_webpageUrl")).openStream(), "UTF-8")
                .useDelimiter("\\A").next();
        assertTrue(page, page.contains("150.50 THB") && page.contains("Dive trip deposit"));

        // an image already of the thumbnail's size is shared as it is
        Bitmap thumbnail = Bitmap.createBitmap(new int[150 * 150], 150, 150, Bitmap.Config.ARGB_8888);
        assertTrue(new WXApi(remote).shareLink(server.baseUrl() + "/customer/pay?solviro_order_no=" + orderNo, "", "", thumbnail));
    }
}
