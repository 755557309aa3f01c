/*
 * Stand-in for BtPredicate of the RxBluetooth library (com.github.ivbaranov:rxbluetooth2), because
 * no package registry serves that library. Only the member the app calls.
 */
package com.github.ivbaranov.rxbluetooth.predicates;

import java.util.Arrays;
import java.util.List;

import io.reactivex.functions.Predicate;

/**
 * Filters for the RxBluetooth observables.
 */
public class BtPredicate {

    /**
     * Passes the values equal to one of values, e.g. in(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
     * on observeDiscovery().
     */
    public static Predicate<String> in(final String... values) {
        final List<String> accepted = Arrays.asList(values);
        return new Predicate<String>() {
            @Override
            public boolean test(String value) {
                return accepted.contains(value);
            }
        };
    }
}
