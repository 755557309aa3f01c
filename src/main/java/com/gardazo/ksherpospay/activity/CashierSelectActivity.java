/*
 * Lets the user pick one cashier from a list handed in as JSON and returns that choice to the
 * caller. onCreate parses EXTRA_OPERATORS with Gson into Operator objects and shows each through a
 * ChoiceView row. ChoiceView implements Checkable, so the ListView can push its checked state into
 * the row, which shows or hides a radio icon. The header's Save text reads the checked position,
 * remembers the cashier's mobile under "last_account", returns id, name and mobile with RESULT_OK,
 * and closes the screen.
 */
package com.gardazo.ksherpospay.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.gardazo.ksherpospay.network.entity.Operator;
import com.gardazo.ksherpospay.utils.Pref;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solviro.ksherboss.R;

import java.util.ArrayList;
import java.util.List;

public class CashierSelectActivity extends ViewHeaderActivity {

    /**
     * Intent extra key whose value is a JSON array of Operator objects.
     */
    public static final String EXTRA_OPERATORS = "operators";

    private ListView listView;
    /**
     * Declared without a type argument, so items read back from it must be cast to Operator, as
     * the Save handler does.
     */
    private ArrayAdapter arrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashier_select);
        setCenterTitle(getString(R.string.select_cashier));
        enableBackButton();
        getViewHeader().getRightTitle().setText(getString(R.string.save));
        getViewHeader().getRightTitle().setVisibility(View.VISIBLE);
        getViewHeader().getRightTitle().setOnClickListener(onClickListener);

        listView = findViewById(R.id.listview);
        // The caller hands the cashiers to choose from as a JSON array of Operator.
        List<Operator> operators = new Gson().fromJson(getIntent().getStringExtra(EXTRA_OPERATORS),
                new TypeToken<List<Operator>>() {
                }.getType());
        // Gson yields null for a missing extra, so a null result falls back to an empty list.
        arrayAdapter = new ArrayAdapter<Operator>(this, 0, operators != null ? operators : new ArrayList<Operator>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused only when it is already a ChoiceView; otherwise a new
                // row is inflated.
                ChoiceView view = convertView instanceof ChoiceView ? (ChoiceView) convertView : new ChoiceView(getContext());
                view.getName().setText(getItem(position).operator_name);
                view.getMobile().setText(getItem(position).mobile);
                return view;
            }
        };
        listView.setAdapter(arrayAdapter);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // -1 means no row is checked; Save then does nothing and the screen stays open.
            int position = listView.getCheckedItemPosition();
            if(position != -1){
                Operator operator = (Operator) arrayAdapter.getItem(position);
                // The chosen cashier's mobile is saved under "last_account" before the result is
                // returned.
                Pref.putString(Application.getInstance(), "last_account", operator.mobile);
                Intent intent = new Intent();
                intent.putExtra("id", operator.operator_id);
                intent.putExtra("name", operator.operator_name);
                intent.putExtra("mobile", operator.mobile);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };


    /**
     * One list row built from item_cashier; the checked flag lives only in this view, and
     * setChecked swaps the icon between the checked drawable and a transparent one.
     */
    class ChoiceView extends FrameLayout implements Checkable {

        TextView name;
        TextView mobile;
        ImageView imageView;
        boolean checked = false;

        public ChoiceView(Context context) {
            super(context);
            inflate(context, R.layout.item_cashier, this);
            name = findViewById(R.id.name);
            mobile = findViewById(R.id.mobile);
            imageView = findViewById(R.id.image);
        }

        public TextView getName() {
            return name;
        }

        public TextView getMobile() {
            return mobile;
        }

        @Override
        public void setChecked(boolean checked) {
            this.checked = checked;
            imageView.setImageResource(checked ? R.drawable.ic_rb_checked : R.drawable.transparent);
        }

        @Override
        public boolean isChecked() {
            return this.checked;
        }

        @Override
        public void toggle() {
            // Goes through setChecked so the icon follows the new state.
            checked = !checked;
            setChecked(checked);
        }
    }

}
