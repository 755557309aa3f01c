package com.gardazo.ksherpospay.network.entity;

/**
 * Reply of quick_pay_edc and of the order query. It has exactly the PayResult fields, so it is a
 * PayResult under the name the scan-to-pay screens use.
 */
public class QuickPayResult extends PayResult {
}
