/*
 * Shows the support contact screen and adapts it to the region reported by Language. Only the TH
 * region gets a working add-friend button, which calls Util.addLineFriend; every other region
 * hides its image and makes the button unclickable. For TH, SG, GB and RUB exactly one of the four
 * region views is made visible and the other three are hidden; for any other region those views
 * keep the visibility set in the layout.
 */
package com.gardazo.ksherpospay.activity;

import android.os.Bundle;
import android.view.View;

import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.gardazo.ksherpospay.utils.Util;
import com.solviro.ksherboss.R;

public class ContactActivity extends ViewHeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_new);
        setCenterTitle(getString(R.string.solviro_service));
        enableBackButton();

        Language.Region region = Language.getInstance().getRegion();

        if (region == Language.Region.TH) {
            findViewById(R.id.btn_add_friend).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.addLineFriend(ContactActivity.this);
                }
            });
        } else {
            findViewById(R.id.img_add_friends).setVisibility(View.GONE);
            findViewById(R.id.btn_add_friend).setClickable(false);
        }
        // The region views are touched only for these four regions.
        if (region == Language.Region.TH || region == Language.Region.SG || region == Language.Region.GB|| region == Language.Region.RUB) {
            findViewById(R.id.view_th).setVisibility(region == Language.Region.TH ? View.VISIBLE : View.GONE);
            findViewById(R.id.view_sg).setVisibility(region == Language.Region.SG ? View.VISIBLE : View.GONE);
            findViewById(R.id.view_uk).setVisibility(region == Language.Region.GB ? View.VISIBLE : View.GONE);
            findViewById(R.id.view_ru).setVisibility(region == Language.Region.RUB ? View.VISIBLE : View.GONE);
        }
    }

}
