/*
 * Builds a settings row from item_setting, filling its title, subtitle and arrow from the title,
 * sub_title and show_arrow XML attributes. The getters hand back the child views so callers can
 * change them later.
 */
package com.gardazo.ksherpospay.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solviro.ksherboss.R;

public class SettingItem extends RelativeLayout {

    private View container;

    private TextView title, subTitle;

    private ImageView arrow;

    public SettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 找布局，拿容器，xml解析用法
        container = LayoutInflater.from(getContext()).inflate(R.layout.item_setting, this, false);
        title = container.findViewById(R.id.title);
        subTitle = container.findViewById(R.id.subtitle);
        arrow = container.findViewById(R.id.arrow);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        title.setText(typedArray.getString(R.styleable.SettingItem_title));
        subTitle.setText(typedArray.getString(R.styleable.SettingItem_sub_title));
        // The arrow is shown unless show_arrow is false; false sets it to GONE, which also frees
        // its space in the layout.
        arrow.setVisibility(typedArray.getBoolean(R.styleable.SettingItem_show_arrow, true) ? VISIBLE : GONE);
        // Recycled after the last read, since the attributes are not read again.
        typedArray.recycle();
        addView(container);// 添加布局
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getSubTitle() {
        return subTitle;
    }

    public ImageView getArrow() {
        return arrow;
    }
}
