/*
 * Part of the stand-in for the payment server, which cannot be had here (no registry serves it):
 * the web pages the app's web views open, as plain HTML listing the server's own records for the
 * query. What a page's script would hand the app's JavaScript bridge ("AndroidClient") is on its
 * buttons: data-bridge names the bridge method and data-json holds its argument.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Pages {

    private Pages() {
    }

    static PayServer.Reply page(PayServer srv, PayServer.Req r) {
        PayServer.Session s = srv.live(r);
        if (s == null && isPage(r.path)) {
            return PayServer.Reply.html(doc("Session expired",
                    "<p>Your session has expired. Please log in again.</p>" + bridge("logout", "", "Log in again")));
        }
        switch (r.path) {
            case "/WeixinPos/SolviroBoss/summary_of_day":
                return summaryOfDay(srv, r, s);
            case "/WeixinPos/SolviroBoss/get_transaction_details":
                return transactionDetails(srv, r, s);
            case "/WeixinPos/SolviroBoss/refund_order":
                return refund(srv, r, s);
            case "/WeixinPos/SolviroBoss/cashier_management":
                return cashiers(srv, s);
            case "/WeixinPos/SolviroBoss/alter_passwd_of_cashier":
                return changePassword(srv, r, s);
            case "/WeixinPos/Coupon/list":
            case "/coupon/use_records_v2":
                return couponRecords(srv, r, s);
            case "/SolviroTrip/view/order_list":
                return voucherOrders(srv, r, s, null);
            case "/SolviroTrip/view/order_status":
                return voucherOrders(srv, r, s, r.p("code"));
            case "/SolviroBoss/pre_authorization_info":
                return preAuthRecords(srv, r, s);
            default:
                PayServer.Reply reply = PayServer.Reply.html(doc("Not found", "<p>No page at " + esc(r.path) + "</p>"));
                reply.status = 404;
                return reply;
        }
    }

    private static boolean isPage(String path) {
        return path.startsWith("/WeixinPos/SolviroBoss/") || path.startsWith("/WeixinPos/Coupon/")
                || path.startsWith("/coupon/") || path.startsWith("/SolviroTrip/") || path.startsWith("/SolviroBoss/");
    }

    // ------------------------------------------------------------------ transactions

    /**
     * The day's orders of the merchant (a cashier sees only his own) with totals per channel, a
     * print button for the summary and the detail, and one per paid order.
     */
    private static PayServer.Reply summaryOfDay(PayServer srv, PayServer.Req r, PayServer.Session s) {
        String date = day(r, "date");
        boolean all = isManager(s);
        String feeType = PayServer.str(PayServer.info(s.merchant), "price_fee_type");
        Map<String, long[]> totals = new LinkedHashMap<>(); // channel -> pay count, pay fee, refund count, refund fee
        List<Object> detail = new ArrayList<>();
        StringBuilder rows = new StringBuilder();
        for (PayServer.Order o : srv.orders) {
            if (!o.mchId.equals(s.mchId()) || !o.created.startsWith(date) || (!all && !o.operatorId.equals(s.operatorId()))) {
                continue;
            }
            rows.append("<tr><td>").append(esc(o.created)).append("</td><td>")
                    .append(link(srv, s, "/WeixinPos/SolviroBoss/get_transaction_details?order_no=" + o.solviroOrderNo, o.solviroOrderNo))
                    .append("</td><td>").append(esc(o.channel)).append("</td><td>").append(money(o.total, o.feeType))
                    .append("</td><td>").append(esc(o.state)).append(o.refunded > 0 ? " (refunded " + money(o.refunded, o.feeType) + ")" : "")
                    .append("</td><td>").append(esc(o.operatorName)).append("</td><td>")
                    .append("SUCCESS".equals(o.state) ? bridge("printOrder", Wire.json(printData(o)), "Print") : "")
                    .append("</td></tr>");
            if (!"SUCCESS".equals(o.state)) {
                continue;
            }
            long[] t = totals.computeIfAbsent(o.channel, k -> new long[4]);
            t[0]++;
            t[1] += o.total;
            detail.add(detailItem(o.timeEnd, o.channel, "pay", o.solviroOrderNo, o.total));
            for (PayServer.Refund f : o.refunds) {
                t[2]++;
                t[3] += f.fee;
                detail.add(detailItem(f.time, o.channel, "refund", f.refundNo, f.fee));
            }
        }
        List<Object> items = new ArrayList<>();
        StringBuilder sums = new StringBuilder();
        for (Map.Entry<String, long[]> e : totals.entrySet()) {
            long[] t = e.getValue();
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("pay_type", e.getKey());
            item.put("pay_count", t[0]);
            item.put("pay_fee", t[1]);
            item.put("refund_count", t[2]);
            item.put("refund_fee", t[3]);
            items.add(item);
            sums.append("<tr><td>").append(esc(e.getKey())).append("</td><td>").append(t[0]).append("</td><td>")
                    .append(money(t[1], feeType)).append("</td><td>").append(t[2]).append("</td><td>")
                    .append(money(t[3], feeType)).append("</td></tr>");
        }
        String operator = all ? "" : PayServer.str(s.operator, "operator_name");
        Map<String, Object> summary = head(date, operator, feeType);
        summary.put("items", items);
        Map<String, Object> details = head(date, operator, feeType);
        details.put("items", detail);
        String body = "<p>Date: " + esc(date) + (all ? " (all cashiers)" : " (" + esc(operator) + ")") + "</p>"
                + "<table><tr><th>Channel</th><th>Payments</th><th>Amount</th><th>Refunds</th><th>Refunded</th></tr>" + sums + "</table>"
                + bridge("printSummary", Wire.json(summary), "Print summary") + " "
                + bridge("printDetail", Wire.json(details), "Print detail")
                + "<table><tr><th>Time</th><th>Order</th><th>Channel</th><th>Amount</th><th>State</th><th>Cashier</th><th></th></tr>"
                + rows + "</table>";
        return PayServer.Reply.html(doc("Transactions", body));
    }

    private static Map<String, Object> head(String date, String operator, String feeType) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("date", date);
        m.put("operator_name", operator);
        m.put("fee_type", feeType);
        return m;
    }

    private static Map<String, Object> detailItem(String time, String channel, String type, String no, long fee) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("time", time);
        m.put("pay_type", channel);
        m.put("trade_type", type);
        m.put("order_no", no);
        m.put("fee", fee);
        return m;
    }

    static Map<String, Object> printData(PayServer.Order o) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pay_type", o.channel);
        m.put("mch_order_no", o.posNo.isEmpty() ? o.mchOrderNo : o.posNo + "|" + o.mchOrderNo);
        m.put("solviro_order_no", o.solviroOrderNo);
        m.put("channel_order_no", o.channelOrderNo);
        m.put("total_fee", o.total);
        m.put("fee_type", o.feeType);
        m.put("time", o.timeEnd);
        m.put("operator_name", o.operatorName);
        return m;
    }

    static Map<String, Object> refundData(PayServer.Order o, PayServer.Refund f, boolean fromRefund) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pay_type", o.channel);
        m.put("from_refund", fromRefund);
        m.put("mch_order_no", o.mchOrderNo);
        m.put("solviro_order_no", o.solviroOrderNo);
        m.put("channel_order_no", o.channelOrderNo);
        m.put("refund_no", f.refundNo);
        m.put("total_fee", o.total);
        m.put("refund_fee", f.fee);
        m.put("fee_type", o.feeType);
        m.put("refund_time", f.time);
        m.put("operator_name", f.operatorName);
        return m;
    }

    /**
     * One order, found by its Solviro, merchant, channel or POS number, with its refunds, a print
     * button and a refund form; or one pre-auth hold, found by its numbers, with its capture and
     * release buttons.
     */
    private static PayServer.Reply transactionDetails(PayServer srv, PayServer.Req r, PayServer.Session s) {
        String no = r.p("order_no");
        for (PayServer.Order o : srv.orders) {
            if (o.mchId.equals(s.mchId()) && !no.isEmpty() && (no.equals(o.solviroOrderNo) || no.equals(o.mchOrderNo)
                    || no.equals(o.channelOrderNo) || no.equals(o.posNo))) {
                return PayServer.Reply.html(doc("Transaction", orderHtml(srv, s, o)));
            }
        }
        for (PayServer.Hold h : srv.holds) {
            if (h.mchId.equals(s.mchId()) && !no.isEmpty() && (no.equals(h.solviroOrderNo) || no.equals(h.mchOrderNo)
                    || no.equals(h.authNo) || no.equals(h.solviroRequestNo))) {
                return PayServer.Reply.html(doc("Pre-authorisation", holdHtml(srv, s, h)));
            }
        }
        return PayServer.Reply.html(doc("Transaction", "<p>No transaction found for " + esc(no) + ".</p>"));
    }

    private static String orderHtml(PayServer srv, PayServer.Session s, PayServer.Order o) {
        StringBuilder sb = new StringBuilder("<table>");
        row(sb, "Solviro order no", o.solviroOrderNo);
        row(sb, "Merchant order no", o.mchOrderNo);
        row(sb, "Channel order no", o.channelOrderNo);
        row(sb, "POS no", o.posNo);
        row(sb, "Channel", o.channel);
        row(sb, "Amount", money(o.total, o.feeType));
        row(sb, "State", o.state);
        row(sb, "Refunded", money(o.refunded, o.feeType));
        row(sb, "Created", o.created);
        row(sb, "Paid", o.timeEnd);
        row(sb, "Cashier", o.operatorName);
        sb.append("</table>");
        for (PayServer.Refund f : o.refunds) {
            sb.append("<p>Refund ").append(esc(f.refundNo)).append(": ").append(money(f.fee, o.feeType)).append(" at ")
                    .append(esc(f.time)).append(" by ").append(esc(f.operatorName)).append(" ")
                    .append(bridge("printRefund", Wire.json(refundData(o, f, false)), "Print refund")).append("</p>");
        }
        if ("SUCCESS".equals(o.state)) {
            sb.append(bridge("printOrder", Wire.json(printData(o)), "Print"));
            if (o.total > o.refunded && !"0".equals(PayServer.str(PayServer.info(s.merchant), "refund_mode"))) {
                sb.append("<form method=\"post\" action=\"").append(esc(url(srv, s, "/WeixinPos/SolviroBoss/refund_order")))
                        .append("\"><input type=\"hidden\" name=\"order_no\" value=\"").append(esc(o.solviroOrderNo))
                        .append("\">Refund amount (hundredths): <input name=\"refund_fee\" value=\"").append(o.total - o.refunded)
                        .append("\"><button type=\"submit\">Refund</button></form>");
            }
        }
        return sb.toString();
    }

    /**
     * POST from the details page: refunds part or all of a paid order (refund_fee in hundredths),
     * unless the merchant's refund_mode is "0" (no refunds).
     */
    private static PayServer.Reply refund(PayServer srv, PayServer.Req r, PayServer.Session s) {
        PayServer.Order o = srv.findOrder(s.mchId(), r.p("order_no"), "");
        long fee = PayServer.toLong(r.p("refund_fee"));
        String refusal = null;
        if (o == null || !"SUCCESS".equals(o.state)) {
            refusal = "No paid order " + r.p("order_no");
        } else if ("0".equals(PayServer.str(PayServer.info(s.merchant), "refund_mode"))) {
            refusal = "Refunds are not allowed for this merchant";
        } else if (fee <= 0 || fee > o.total - o.refunded) {
            refusal = "The refund must be more than 0 and at most " + money(o.total - o.refunded, o.feeType);
        }
        if (refusal != null) {
            return PayServer.Reply.html(doc("Refund", "<p>Refund failed: " + esc(refusal) + "</p>"));
        }
        PayServer.Refund f = new PayServer.Refund();
        f.refundNo = srv.nextNo();
        f.fee = fee;
        f.time = PayServer.now(PayServer.TIME);
        f.operatorName = PayServer.str(s.operator, "operator_name");
        o.refunds.add(f);
        o.refunded += fee;
        return PayServer.Reply.html(doc("Refund", "<p>Refunded " + money(fee, o.feeType) + " of order " + esc(o.solviroOrderNo)
                + " (refund " + esc(f.refundNo) + ").</p>" + bridge("printRefund", Wire.json(refundData(o, f, true)), "Print refund")
                + " " + bridge("gohome", "", "Home")));
    }

    // ------------------------------------------------------------------ pre-authorisation

    /**
     * What the capture and release buttons hand the bridge: the hold's number and what is left,
     * in major units.
     */
    static Map<String, Object> authData(PayServer.Hold h) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("alipay_preauth_no", h.authNo);
        m.put("hold_amount", String.format("%.2f", h.rest() / 100d));
        return m;
    }

    private static String holdHtml(PayServer srv, PayServer.Session s, PayServer.Hold h) {
        StringBuilder sb = new StringBuilder("<table>");
        row(sb, "Pre-auth no", h.authNo);
        row(sb, "Solviro order no", h.solviroOrderNo);
        row(sb, "Merchant order no", h.mchOrderNo);
        row(sb, "State", h.state);
        row(sb, "Frozen", money(h.frozen, h.feeType));
        row(sb, "Captured", money(h.captured, h.feeType));
        row(sb, "Released", money(h.released, h.feeType));
        row(sb, "Left", money(h.rest(), h.feeType));
        row(sb, "Frozen at", h.transTime);
        row(sb, "Expires", h.expireTime);
        row(sb, "Cashier", h.operatorName);
        sb.append("</table>");
        for (PayServer.Order o : srv.orders) {
            if ("capture".equals(o.kind) && o.authNo.equals(h.authNo) && !h.authNo.isEmpty()) {
                sb.append("<p>Captured ").append(money(o.total, o.feeType)).append(" at ").append(esc(o.timeEnd)).append(" as ")
                        .append(link(srv, s, "/WeixinPos/SolviroBoss/get_transaction_details?order_no=" + o.solviroOrderNo, o.solviroOrderNo))
                        .append("</p>");
            }
        }
        return sb.append(holdButtons(h)).toString();
    }

    /**
     * The capture and release buttons of a frozen hold with something left; "" for any other.
     */
    private static String holdButtons(PayServer.Hold h) {
        if (!"FROZEN".equals(h.state) || h.rest() <= 0) {
            return "";
        }
        String json = Wire.json(authData(h));
        return bridge("captureFunds", json, "Capture") + " " + bridge("releaseFunds", json, "Release");
    }

    private static PayServer.Reply preAuthRecords(PayServer srv, PayServer.Req r, PayServer.Session s) {
        String date = day(r, "date");
        StringBuilder sb = new StringBuilder("<p>Date: " + esc(date) + "</p><table><tr><th>Time</th><th>Pre-auth no</th><th>State</th>"
                + "<th>Frozen</th><th>Left</th><th>Cashier</th><th></th></tr>");
        for (PayServer.Hold h : srv.holds) {
            if (!h.mchId.equals(s.mchId()) || !h.created.startsWith(date) || (!isManager(s) && !h.operatorId.equals(s.operatorId()))) {
                continue;
            }
            sb.append("<tr><td>").append(esc(h.created)).append("</td><td>")
                    .append(link(srv, s, "/WeixinPos/SolviroBoss/get_transaction_details?order_no=" + h.solviroOrderNo,
                            h.authNo.isEmpty() ? h.solviroOrderNo : h.authNo))
                    .append("</td><td>").append(esc(h.state)).append("</td><td>").append(money(h.frozen, h.feeType))
                    .append("</td><td>").append(money(h.rest(), h.feeType)).append("</td><td>").append(esc(h.operatorName))
                    .append("</td><td>").append(holdButtons(h)).append("</td></tr>");
        }
        sb.append("</table>");
        return PayServer.Reply.html(doc("Pre-authorisations", sb.toString()));
    }

    // ------------------------------------------------------------------ cashiers

    private static PayServer.Reply cashiers(PayServer srv, PayServer.Session s) {
        StringBuilder sb = new StringBuilder("<table><tr><th>Name</th><th>Mobile</th><th>Role</th></tr>");
        for (JsonObject op : srv.operators) {
            if (PayServer.str(op, "mch_id").equals(s.mchId()) && (isManager(s) || op == s.operator)) {
                sb.append("<tr><td>").append(esc(PayServer.str(op, "operator_name"))).append("</td><td>")
                        .append(esc(PayServer.str(op, "mobile"))).append("</td><td>")
                        .append("0".equals(PayServer.str(op, "rule_id")) ? "manager" : "cashier").append("</td></tr>");
            }
        }
        sb.append("</table>");
        return PayServer.Reply.html(doc("Cashiers of " + PayServer.str(PayServer.info(s.merchant), "mch_name"), sb.toString()));
    }

    /**
     * The logged-in operator's password: a form, and on POST the change (the old one must match).
     */
    private static PayServer.Reply changePassword(PayServer srv, PayServer.Req r, PayServer.Session s) {
        if ("POST".equals(r.method)) {
            if (!PayServer.str(s.operator, "password").equals(r.p("old_password"))) {
                return PayServer.Reply.html(doc("Change password", "<p>The old password is wrong.</p>"));
            }
            if (r.p("new_password").isEmpty()) {
                return PayServer.Reply.html(doc("Change password", "<p>The new password is empty.</p>"));
            }
            s.operator.addProperty("password", r.p("new_password"));
            s.operator.addProperty("force_modify_password", "N");
            return PayServer.Reply.html(doc("Change password", "<p>Password changed.</p>" + bridge("finish", "", "Done")));
        }
        return PayServer.Reply.html(doc("Change password", "<form method=\"post\" action=\""
                + esc(url(srv, s, "/WeixinPos/SolviroBoss/alter_passwd_of_cashier")) + "\">"
                + "Old password: <input type=\"password\" name=\"old_password\"> "
                + "New password: <input type=\"password\" name=\"new_password\"> "
                + "<button type=\"submit\">Change</button></form>"));
    }

    // ------------------------------------------------------------------ coupons and vouchers

    /**
     * Coupons and vouchers used at the merchant on the day ("date" or "local_date"); a cashier
     * sees only his own.
     */
    private static PayServer.Reply couponRecords(PayServer srv, PayServer.Req r, PayServer.Session s) {
        String date = r.query.containsKey("local_date") ? day(r, "local_date") : day(r, "date");
        StringBuilder sb = new StringBuilder("<p>Date: " + esc(date) + "</p><table><tr><th>Time</th><th>Code</th><th>Coupon</th>"
                + "<th>Sale</th><th>Discount</th><th>Order</th><th>Cashier</th></tr>");
        String feeType = PayServer.str(PayServer.info(s.merchant), "price_fee_type");
        for (JsonObject c : srv.coupons.values()) {
            if (PayServer.str(c, "used_mch_id").equals(s.mchId()) && PayServer.str(c, "use_time").startsWith(date)
                    && (isManager(s) || PayServer.str(c, "used_operator_id").equals(s.operatorId()))) {
                sb.append("<tr><td>").append(esc(PayServer.str(c, "use_time"))).append("</td><td>")
                        .append(esc(PayServer.str(c, "coupon_code"))).append("</td><td>")
                        .append(esc(PayServer.str(c, "coupon_title_en"))).append("</td><td>")
                        .append(money(PayServer.toLong(PayServer.str(c, "used_total_fee")), feeType)).append("</td><td>")
                        .append(money(PayServer.toLong(PayServer.str(c, "used_discount")), feeType)).append("</td><td>")
                        .append(esc(PayServer.str(c, "mch_order_no"))).append("</td><td>")
                        .append(esc(PayServer.str(c, "cashier_name"))).append("</td></tr>");
            }
        }
        for (JsonObject vo : srv.voucherOrders.values()) {
            if (!PayServer.str(vo, "mch_id").equals(s.mchId())) {
                continue;
            }
            for (JsonElement e : vo.getAsJsonArray("vouchers")) {
                JsonObject v = e.getAsJsonObject();
                if (PayServer.str(v, "use_time").startsWith(date) && !PayServer.str(v, "use_time").isEmpty()
                        && (isManager(s) || PayServer.str(v, "used_operator_id").equals(s.operatorId()))) {
                    sb.append("<tr><td>").append(esc(PayServer.str(v, "use_time"))).append("</td><td>")
                            .append(esc(PayServer.str(v, "coupon_code"))).append("</td><td>")
                            .append(esc(PayServer.str(v, "coupon_title_en"))).append("</td><td></td><td></td><td>")
                            .append(esc(PayServer.str(vo, "order_no"))).append("</td><td>")
                            .append(esc(PayServer.str(v, "cashier_name"))).append("</td></tr>");
                }
            }
        }
        sb.append("</table>");
        return PayServer.Reply.html(doc("Coupon records", sb.toString()));
    }

    /**
     * The merchant's voucher orders with the state of each voucher; with a code, only the order of
     * that number or holding that voucher, or the coupon of that code.
     */
    private static PayServer.Reply voucherOrders(PayServer srv, PayServer.Req r, PayServer.Session s, String code) {
        StringBuilder sb = new StringBuilder();
        for (JsonObject vo : srv.voucherOrders.values()) {
            if (!PayServer.str(vo, "mch_id").equals(s.mchId())) {
                continue;
            }
            boolean match = code == null || code.equals(PayServer.str(vo, "order_no"));
            StringBuilder items = new StringBuilder();
            for (JsonElement e : vo.getAsJsonArray("vouchers")) {
                JsonObject v = e.getAsJsonObject();
                match |= code != null && code.equals(PayServer.str(v, "coupon_code"));
                items.append("<tr><td>").append(esc(PayServer.str(v, "coupon_code"))).append("</td><td>")
                        .append(esc(PayServer.str(v, "coupon_title_en"))).append("</td><td>")
                        .append(esc(PayServer.str(v, "appointment_time"))).append("</td><td>")
                        .append(esc(PayServer.str(v, "state"))).append("</td><td>")
                        .append(esc(PayServer.str(v, "use_time"))).append("</td></tr>");
            }
            if (match) {
                sb.append("<h2>Order ").append(esc(PayServer.str(vo, "order_no"))).append(" &middot; ")
                        .append(esc(PayServer.str(vo, "customer"))).append("</h2><table><tr><th>Code</th><th>Voucher</th>")
                        .append("<th>Appointment</th><th>State</th><th>Used</th></tr>").append(items).append("</table>");
            }
        }
        if (code != null && srv.coupons.containsKey(code)) {
            JsonObject c = srv.coupons.get(code);
            sb.append("<h2>Coupon ").append(esc(code)).append("</h2><table>");
            row(sb, "Coupon", PayServer.str(c, "coupon_title_en"));
            row(sb, "Status", PayServer.USER_STATUS[srv.couponStatus(c, 0, false)]);
            row(sb, "Valid until", PayServer.str(c, "expiry_end_time"));
            row(sb, "Used", PayServer.str(c, "use_time"));
            row(sb, "Cashier", PayServer.str(c, "cashier_name"));
            sb.append("</table>");
        }
        if (sb.length() == 0) {
            sb.append(code == null ? "<p>No orders.</p>" : "<p>No order found for " + esc(code) + ".</p>");
        }
        return PayServer.Reply.html(doc(code == null ? "Orders" : "Order status", sb.toString()));
    }

    // ------------------------------------------------------------------ the customer's side

    /**
     * The pay link of an order (also the content of its QR code): GET shows what is to be paid,
     * POST pays it as the customer.
     */
    static PayServer.Reply customerPay(PayServer srv, PayServer.Req r) {
        String no = r.p("solviro_order_no");
        if ("POST".equals(r.method)) {
            boolean paid = srv.customerPays(no, r.p("remark"));
            return PayServer.Reply.html(doc("Pay", paid ? "<p>Paid.</p>" : "<p>Nothing to pay for " + esc(no) + ".</p>"));
        }
        for (PayServer.Order o : srv.orders) {
            if (o.solviroOrderNo.equals(no)) {
                JsonObject mch = srv.merchant(o.mchId);
                StringBuilder sb = new StringBuilder("<table>");
                row(sb, "Merchant", PayServer.str(PayServer.info(mch), "mch_name"));
                row(sb, "Order", o.solviroOrderNo);
                row(sb, "Item", o.product);
                row(sb, "Amount", money(o.total, o.feeType));
                row(sb, "State", o.state);
                sb.append("</table>");
                if ("NOTPAY".equals(o.state) || "NOTSURE".equals(o.state)) {
                    sb.append("<form method=\"post\"><input type=\"hidden\" name=\"solviro_order_no\" value=\"")
                            .append(esc(no)).append("\">")
                            .append(srv.remarkEnabled(o.mchId) ? "Remark for the merchant: <input name=\"remark\"> " : "")
                            .append("<button type=\"submit\">Pay</button></form>");
                }
                return PayServer.Reply.html(doc("Pay", sb.toString()));
            }
        }
        return PayServer.Reply.html(doc("Pay", "<p>No order " + esc(no) + ".</p>"));
    }

    // ------------------------------------------------------------------ HTML

    static String doc(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    /**
     * A button that calls AndroidClient.method(json), or method() when json is empty.
     */
    static String bridge(String method, String json, String label) {
        return "<button data-bridge=\"" + method + "\" data-json=\"" + esc(json) + "\" onclick=\"AndroidClient." + method
                + (json.isEmpty() ? "()" : "(this.getAttribute('data-json'))") + "\">" + esc(label) + "</button>";
    }

    private static String link(PayServer srv, PayServer.Session s, String pathAndQuery, String label) {
        return "<a href=\"" + esc(url(srv, s, pathAndQuery)) + "\">" + esc(label) + "</a>";
    }

    /**
     * An absolute link to a page of this server that carries the session.
     */
    private static String url(PayServer srv, PayServer.Session s, String pathAndQuery) {
        return srv.baseUrl() + pathAndQuery + (pathAndQuery.contains("?") ? "&" : "?") + "webpy_session_id=" + s.id;
    }

    private static void row(StringBuilder sb, String name, String value) {
        sb.append("<tr><th>").append(esc(name)).append("</th><td>").append(esc(value)).append("</td></tr>");
    }

    static String money(long hundredths, String feeType) {
        return String.format("%.2f %s", hundredths / 100d, feeType);
    }

    private static String day(PayServer.Req r, String name) {
        String d = r.p(name);
        return d.isEmpty() ? PayServer.now(PayServer.DAY) : d;
    }

    private static boolean isManager(PayServer.Session s) {
        return "0".equals(PayServer.str(s.operator, "rule_id"));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
