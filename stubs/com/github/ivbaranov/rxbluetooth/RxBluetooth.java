/*
 * Stand-in for RxBluetooth of the RxBluetooth library (com.github.ivbaranov:rxbluetooth2), because
 * no package registry serves that library. It holds only the members the app calls and hands them
 * on to Android's BluetoothAdapter; the observables are fed by broadcast receivers registered while
 * they are subscribed.
 */
package com.github.ivbaranov.rxbluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Function;

/**
 * Bluetooth discovery and adapter state as Observables.
 */
public class RxBluetooth {

    private final BluetoothAdapter bluetoothAdapter;
    private final Context context;

    public RxBluetooth(Context context) {
        this.context = context;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * False when the device has no Bluetooth adapter.
     */
    public boolean isBluetoothAvailable() {
        return bluetoothAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Asks the user to turn Bluetooth on; the answer comes back to the activity's
     * onActivityResult under requestCode.
     */
    public void enableBluetooth(Activity activity, int requestCode) {
        if (!bluetoothAdapter.isEnabled()) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
        }
    }

    public boolean startDiscovery() {
        return bluetoothAdapter.startDiscovery();
    }

    public boolean cancelDiscovery() {
        return bluetoothAdapter.cancelDiscovery();
    }

    /**
     * Each device found by discovery (ACTION_FOUND).
     */
    public Observable<BluetoothDevice> observeDevices() {
        return observeBroadcast(new IntentFilter(BluetoothDevice.ACTION_FOUND))
                .map(new Function<Intent, BluetoothDevice>() {
                    @Override
                    public BluetoothDevice apply(Intent intent) {
                        return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    }
                });
    }

    /**
     * BluetoothAdapter.ACTION_DISCOVERY_STARTED or ACTION_DISCOVERY_FINISHED as discovery starts
     * and ends.
     */
    public Observable<String> observeDiscovery() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        return observeBroadcast(filter)
                .map(new Function<Intent, String>() {
                    @Override
                    public String apply(Intent intent) {
                        return intent.getAction();
                    }
                });
    }

    /**
     * The adapter's new state (BluetoothAdapter.STATE_OFF, STATE_TURNING_ON, STATE_ON,
     * STATE_TURNING_OFF) on each change.
     */
    public Observable<Integer> observeBluetoothState() {
        return observeBroadcast(new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
                .map(new Function<Intent, Integer>() {
                    @Override
                    public Integer apply(Intent intent) {
                        return intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, bluetoothAdapter.getState());
                    }
                });
    }

    /**
     * The broadcasts matching filter, received while subscribed; the receiver is unregistered
     * when the subscription is disposed.
     */
    private Observable<Intent> observeBroadcast(final IntentFilter filter) {
        return Observable.create(new ObservableOnSubscribe<Intent>() {
            @Override
            public void subscribe(final ObservableEmitter<Intent> emitter) {
                final BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        emitter.onNext(intent);
                    }
                };
                context.registerReceiver(receiver, filter);
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        context.unregisterReceiver(receiver);
                    }
                });
            }
        });
    }
}
