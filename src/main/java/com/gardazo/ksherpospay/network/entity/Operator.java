package com.gardazo.ksherpospay.network.entity;

/**
 * A cashier of the merchant, as listed for choosing who works at this device.
 */
public class Operator {

    public String operator_id;
    public String operator_name;
    public String mobile;
}
