/*
 * ListView adapter that shows each StringItem's text in a row inflated from item_common_string.
 * Recycled rows are reused through a ViewHolder stored in the row's tag. Each item's tag string is
 * carried along but not drawn.
 */
package com.gardazo.ksherpospay.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solviro.ksherboss.R;

import java.util.ArrayList;
import java.util.List;

public class StringAdapter extends BaseAdapter {

    private List<StringItem> strings = new ArrayList<>();

    public StringAdapter(Context context) {
        this.context = context;
    }

    private Context context;

    /**
     * Copies the given items into the adapter's own list, and a null list leaves it empty. Nothing
     * here calls notifyDataSetChanged, so the caller decides when a visible list redraws.
     */
    public void setList(List<StringItem> list) {
        strings.clear();
        if (list != null) {
            strings.addAll(list);
        }
    }

    @Override
    public int getCount() {
        return strings.size();
    }

    @Override
    public Object getItem(int i) {
        return strings.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id only matches its item while the list is
        // unchanged.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder viewHolder;

        // A null view means there is no row to recycle. A fresh row is inflated and its holder
        // saved in the tag, so later binds skip findViewById.
        if (view == null) {
            view = View.inflate(context, R.layout.item_common_string, null);
            viewHolder = new ViewHolder();
            viewHolder.text = view.findViewById(R.id.text);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        StringItem item = (StringItem) getItem(i);
        viewHolder.text.setText(item.text);

        return view;
    }

    public class ViewHolder {
        TextView text;
    }

    /**
     * Pairs the text that is shown with a separate tag string. Instances are made only through
     * newInstance.
     */
    public static class StringItem {

        public String text;
        public String tag;

        private StringItem(String text, String tag) {
            this.text = text;
            this.tag = tag;
        }

        public static StringItem newInstance(String text, String tag) {
            return new StringItem(text, tag);
        }

    }
}
