/*
 * Main settings menu: onCreate labels the version row and calls initView, which shows or hides
 * each entry by operator role, merchant and login flags, region and online mode. onClick opens the
 * sub-screen for the tapped entry. The language row's subtitle is refreshed on every onResume.
 * Choosing a different language in showLangDialog saves it, applies the locale and restarts the
 * main screen through reboot.
 */
package com.gardazo.ksherpospay.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.activity.base.LocaleHelper;
import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.gardazo.ksherpospay.japan.activity.PosNoSettingActivity;
import com.gardazo.ksherpospay.japan.activity.QrcodeSettingActivity;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.network.entity.LoginResult;
import com.gardazo.ksherpospay.preauth.activity.PreAuthSettingActivity;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.Pref;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.utils.VersionUtils;
import com.gardazo.ksherpospay.view.SettingItem;
import com.solviro.ksherboss.R;

public class SettingActivity extends ViewHeaderActivity implements View.OnClickListener {

    private SettingItem langItem;
    private SettingItem itemVersion;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setCenterTitle(getString(R.string.settings));
        enableBackButton();
        itemVersion = (SettingItem) findViewById(R.id.item_version);
        // The version name is appended directly to the version string with no separator.
        // item_version has no case in onClick, so its arrow is hidden.
        itemVersion.getTitle().setText(getString(R.string.version) + VersionUtils.getVersionName(this));
        itemVersion.getArrow().setVisibility(View.GONE);

        initView();
    }

    /**
     * langItem is assigned in initView, which onCreate runs before the first onResume, so it is
     * set by the time this is called.
     */
    private void refreshLang(){
        LocaleHelper.Lang lang = LocaleHelper.getLang(this);
        langItem.getSubTitle().setText(lang.toDisplayString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshLang();
    }

    private void initView() {
        boolean isManager = LoginManager.getInstance().isManager();
        // Refund settings, pre-auth and consumer remark are manager-only. Pre-auth also needs the
        // merchant flag, and consumer remark is hidden in quick-pay mode.
        if(isManager){
            findViewById(R.id.item_refund_setting).setVisibility(View.VISIBLE);
            findViewById(R.id.item_pre_auth).setVisibility(LoginManager.getInstance().isAlipayPreauthEnabledForMerchant()? View.VISIBLE: View.GONE);
            findViewById(R.id.item_consumer_remark).setVisibility(DeviceInitResult.isQuickPay()? View.GONE : View.VISIBLE);
        }else{
            findViewById(R.id.item_refund_setting).setVisibility(View.GONE);
            findViewById(R.id.item_pre_auth).setVisibility(View.GONE);
            findViewById(R.id.item_consumer_remark).setVisibility(View.GONE);
        }
        if(Constants.isJapan()){
            findViewById(R.id.item_message).setVisibility(View.GONE);
        }
        LoginResult loginResult = LoginManager.getInstance().getLoginResult();
        // The POS-number and single-QR-code rows follow the login result's canset_pos_no and
        // canset_one_qrcode flags; the device-number row is always hidden.
        findViewById(R.id.item_pos_no).setVisibility(loginResult.canset_pos_no?View.VISIBLE:View.GONE);
        findViewById(R.id.item_device_no).setVisibility(View.GONE);
        findViewById(R.id.item_one_qrcode).setVisibility(loginResult.canset_one_qrcode?View.VISIBLE:View.GONE);
        langItem = (SettingItem) findViewById(R.id.item_language);

        // isOnline 模式下, 以下设置选项不可用
        if(LoginManager.getInstance().isOnline()){
            // This block runs after the role checks, so online mode can hide consumer remark even
            // for a manager who was just shown it.
            findViewById(R.id.item_voice_prompt).setVisibility(View.GONE);
            findViewById(R.id.item_consumer_remark).setVisibility(View.GONE);
            findViewById(R.id.view_pre_auth).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each case starts its screen on top of this one; ids not listed, such as item_version, do
        // nothing.
        switch (id){
            case R.id.item_change_password:
                WebActivity.showModifyPassword(SettingActivity.this, 0);
                break;
            case R.id.item_consumer_remark:
                startActivity(new Intent(SettingActivity.this, RemarkSettingActivity.class));
                break;
            case R.id.item_language:
                showLangDialog();
                break;
            case R.id.item_message:
                startActivity(new Intent(SettingActivity.this, MessageSettingActivity.class));
                break;
            case R.id.item_one_qrcode:
                startActivity(new Intent(SettingActivity.this, QrcodeSettingActivity.class));
                break;
            case R.id.item_pos_no:
                startActivity(new Intent(SettingActivity.this, PosNoSettingActivity.class));
                break;
            case R.id.item_pre_auth:
                startActivity(new Intent(SettingActivity.this, PreAuthSettingActivity.class));
                break;
            case R.id.item_receipt:
                startActivity(new Intent(SettingActivity.this, ReceiptSettingActivity.class));
                break;
            case R.id.item_refund_setting:
                startActivity(new Intent(SettingActivity.this, RefundSettingActivity.class));
                break;
            case R.id.item_voice_prompt:
                startActivity(new Intent(SettingActivity.this,VoiceSettingActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Index of the selected row in the language dialog, updated on each pick and read by the OK
     * button; -1 means no row. It is reset from the active language each time the dialog opens, so
     * a cancelled pick does not carry over.
     */
    int currentLang = 0;
    private void showLangDialog() {

        final LocaleHelper.Lang[] languages;
        // English is always first; the second language is Japanese for Japan, Russian for the RUB
        // region and Thai otherwise.
        if(Constants.isJapan()){
            languages = new LocaleHelper.Lang[] {LocaleHelper.Lang.EN, LocaleHelper.Lang.JA};
        }else if(Language.getInstance().getRegion() == Language.Region.RUB){
            languages = new LocaleHelper.Lang[] {LocaleHelper.Lang.EN, LocaleHelper.Lang.RU};
        }else{
            languages = new LocaleHelper.Lang[] {LocaleHelper.Lang.EN, LocaleHelper.Lang.TH};
        }

        String[] strings = new String[languages.length];
        for(int i=0; i< languages.length; i++){
            strings[i] = languages[i].toDisplayString();
        }
        LocaleHelper.Lang lang = LocaleHelper.getLang(this);
        // For example, in the Thai list with TH active this gives 1, so Thai is pre-checked. If
        // getItemIndex returns -1, setSingleChoiceItems checks no row and OK does nothing until
        // one is picked.
        currentLang = Util.getItemIndex(languages, lang);

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.language))
                .setSingleChoiceItems(strings, currentLang, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        currentLang = which;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(currentLang != -1){
                            LocaleHelper.Lang targetLang = languages[currentLang];
                            // The choice is saved even when unchanged; only a different language
                            // sets the locale and restarts.
                            Pref.putString(SettingActivity.this, "language", targetLang.toString());
                            if(!lang.equals(targetLang)){
                                LocaleHelper.setLocale(SettingActivity.this, targetLang.toString());
                                reboot();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Finishes the activity held by Application.getMainActivity(), then starts the main screen
     * that matches isNewUI with FLAG_ACTIVITY_CLEAR_TOP and closes this screen, so new screens are
     * built after setLocale.
     */
    private void reboot(){
        Application.getMainActivity().finish();
        Intent intent = new Intent(this, DeviceInitResult.isNewUI()?com.gardazo.ksherpospay.coupon.activity.MainActivity.class:MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
