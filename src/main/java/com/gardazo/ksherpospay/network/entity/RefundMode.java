/*
 * Lists the refund modes by their lowercase wire names, which toString returns, and maps each to a
 * localized label through string resources.
 */
package com.gardazo.ksherpospay.network.entity;

import com.gardazo.ksherpospay.Application;
import com.solviro.ksherboss.R;

public enum RefundMode {

    NOT("not"), AUDIT("audit"), BALANCE("balance");

    private String name;

    RefundMode(String mode) {
        this.name = mode;
    }

    /**
     * Each of the three constants matches exactly one branch by comparing its own name.
     */
    public String toDisplayString() {
        if (NOT.toString().equals(name)) {
            return Application.getInstance().getString(R.string.refund_mode_not);
        }

        if (AUDIT.toString().equals(name)) {
            return Application.getInstance().getString(R.string.refund_mode_audit);
        }

        if (BALANCE.toString().equals(name)) {
            return Application.getInstance().getString(R.string.refund_mode_balance);
        }

        return "";
    }

    @Override
    public String toString() {
        return this.name;
    }
}
