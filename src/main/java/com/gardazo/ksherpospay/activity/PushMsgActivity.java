/*
 * Shows a full-screen summary of one pushed payment or refund message. A caller passes the raw
 * message text to show, which puts it in the launch intent under EXTRA_MSG. onCreate binds the
 * views, then initView parses that text with PushMsg and fills them. A message whose kon equals
 * Constants.CURRENT_SOLVIRO_ORDER_NO closes the screen at once, and a click on the close button
 * ends the activity.
 */
package com.gardazo.ksherpospay.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.base.BaseActivity;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.PushMsg;
import com.solviro.ksherboss.R;

public class PushMsgActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Intent extra key written by show and read back by initView; both sides must use this same
     * name.
     */
    private static final String EXTRA_MSG = "msg";

    private TextView solviro_order_no;
    private TextView wechat_order_no;
    private TextView trans_amount;
    private TextView trans_type;
    private TextView trans_time;
    private TextView operator;
    private TextView merchant;
    private TextView message;
    private TextView channel;
    private TextView title_order_no;
    private TextView trans_amount_title;
    private TextView trans_type_title;
    private TextView trans_time_title;
    private PayChannel payChannel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_msg);
        solviro_order_no = (TextView) findViewById(R.id.solviro_order_no);
        wechat_order_no = (TextView) findViewById(R.id.wechat_order_no);
        trans_amount = (TextView) findViewById(R.id.trans_amount);
        trans_type = (TextView) findViewById(R.id.trans_type);
        trans_time = (TextView) findViewById(R.id.trans_time);
        operator = (TextView) findViewById(R.id.operator);
        merchant = (TextView) findViewById(R.id.merchant);
        title_order_no = (TextView) findViewById(R.id.title_order_no);
        trans_amount_title = (TextView) findViewById(R.id.trans_amount_title);
        trans_type_title = (TextView) findViewById(R.id.trans_type_title);
        trans_time_title = (TextView) findViewById(R.id.trans_time_title);
        message = (TextView) findViewById(R.id.message);
        channel = (TextView) findViewById(R.id.channel);
        initView();
    }

    /**
     * Reads the message back from the intent extra and parses it; if isParseOK is false, no view
     * is touched and the screen keeps the layout's default texts.
     */
    private void initView() {
        String msg = getIntent().getStringExtra(EXTRA_MSG);
        PushMsg pushMsg = new PushMsg(msg);
        if(pushMsg.isParseOK()){
            // Finishing here drops a repeat message for the order already handled, before any view
            // is filled.
            if(Constants.CURRENT_SOLVIRO_ORDER_NO.equals(pushMsg.kon)){//根据konNo 判断如果当前界面的消息已经跳转成功 则不再跳
                finish();
            }else{
                solviro_order_no.setText(pushMsg.kon);
                payChannel = PayChannel.from(pushMsg.channel);
                // An empty won hides the whole order-number row, so the channel-specific title
                // below is set only when there is a number to label. ALIPAY and ALIPAYPLUS also
                // replace the success icon, and a channel not listed keeps the layout's title
                // text.
                if(TextUtils.isEmpty(pushMsg.won)){
                    findViewById(R.id.view_order_no).setVisibility(View.GONE);
                }else{
                    wechat_order_no.setText(pushMsg.won);
                    if(payChannel == PayChannel.ALIPAY){
                        ((ImageView)findViewById(R.id.iv_success)).setImageResource(R.drawable.ic_success_alipay);
                        title_order_no.setText(R.string.alipay_order_no_);
                    }else if (payChannel == PayChannel.PROMPTPAY) {
                        title_order_no.setText(R.string.promptpay_order_no_);
                    } else if (payChannel == PayChannel.TRUEMONEY) {
                        title_order_no.setText(R.string.truemoney_order_no_);
                    } else if (payChannel == PayChannel.JKOPAY) {
                        title_order_no.setText(R.string.jkopay_order_no_);
                    }else if(payChannel == PayChannel.ALIPAYPLUS){
                        ((ImageView)findViewById(R.id.iv_success)).setImageResource(R.drawable.ic_success_alipay);
                        title_order_no.setText(R.string.alipay_plus_order_no_);
                    }
                }
                trans_amount.setText(pushMsg.amount);
                trans_type.setText(pushMsg.transType);
                trans_time.setText(pushMsg.transTime);
                operator.setText(pushMsg.operator);
                merchant.setText(pushMsg.m_name);
                message.setText(pushMsg.pushType);
                // Labels switch between transaction and refund wording. A message that is neither
                // an order success nor a refund success keeps the layout's label texts, but its
                // values above are still shown.
                if(pushMsg.isOrderSuccess()){
                    trans_amount_title.setText(getString(R.string.transaction_amount_));
                    trans_type_title.setText(getString(R.string.transaction_type_));
                    trans_time_title.setText(getString(R.string.transaction_time_));
                }else if(pushMsg.isRefundSuccess()){
                    trans_amount_title.setText(getString(R.string.refund_amount_));
                    trans_type_title.setText(getString(R.string.refund_type_));
                    trans_time_title.setText(getString(R.string.refund_time_));
                }
                // Uses the channel resolved from pushMsg.channel above to get the display name.
                channel.setText(payChannel.toDisplayString());
            }
        }
    }

    /**
     * Entry point: wraps the raw, unparsed message text in the intent under EXTRA_MSG and starts
     * this screen.
     */
    public static void show(Context context, String msg){
        Intent intent = new Intent(context, PushMsgActivity.class);
        intent.putExtra(EXTRA_MSG, msg);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Only btn_close is handled; clicks from any other view are ignored.
        int id = v.getId();
        if(id == R.id.btn_close){
          finish();
        }
    }
}
