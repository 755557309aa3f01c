/*
 * Scans for nearby Bluetooth devices, lists them and connects the one the user picks as the
 * printer's port. onCreate creates the RxBluetooth wrapper, wires the buttons and list, and
 * subscribes to the found-device, discovery and adapter-state streams, keeping each subscription
 * in compositeDisposable. Found devices pass through addDevice into the devices list, and
 * setAdapter redraws the list from it. Tapping a row reads the name and address back from the
 * row's tag, asks for confirmation and calls connectBluetooth. onDestroy stops discovery and
 * disposes the subscriptions.
 */
package com.gardazo.ksherpospay.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.gardazo.ksherpospay.dialog.Dialogs;
import com.gardazo.ksherpospay.log.Logger;
import com.gardazo.ksherpospay.tools.printer.GpPrinter;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.github.ivbaranov.rxbluetooth.RxBluetooth;
import com.github.ivbaranov.rxbluetooth.predicates.BtPredicate;
import com.gprinter.command.GpCom;
import com.solviro.ksherboss.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class BluetoothActivity extends ViewHeaderActivity {

    private static final String TAG = "BluetoothActivity";
    /**
     * Request code handed to enableBluetooth for the system prompt that turns Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code for the location permission request; onRequestPermissionsResult matches on it.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1000;

    private RxBluetooth rxBluetooth;

    private Button start;
    private Button stop;
    private ListView result;

    /**
     * Holds every subscription made in onCreate, so a single dispose in onDestroy stops callbacks
     * from reaching a destroyed activity.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Devices found in the current scan, in the order they were found and without repeats; the row
     * adapter indexes straight into this list.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();

    public static void show(Context context) {
        context.startActivity(new Intent(context, BluetoothActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        start = (Button) findViewById(R.id.start);
        stop = (Button) findViewById(R.id.stop);
        result = (ListView) findViewById(R.id.result);

        setCenterTitle(getString(R.string.bluetooth_connect_title));
        enableBackButton();

        rxBluetooth = new RxBluetooth(this);

        // With no adapter the screen closes at once, and the return skips all listeners and
        // subscriptions; onDestroy still runs afterwards, which is why it checks availability
        // again.
        if (!rxBluetooth.isBluetoothAvailable()) {
            Logger.d(TAG, "Bluetooth is not supported!");
            Toast.makeText(this, getString(R.string.bluetooth_not_supported), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is emptied and rebound before each scan, so results from an earlier
                // scan never mix with the new one.
                devices.clear();
                setAdapter(devices);
                rxBluetooth.startDiscovery();
            }
        });

        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rxBluetooth.cancelDiscovery();
            }
        });

        result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tag is written in setAdapter's getView as name + "\n" + address, so info[0]
                // is the shown name and info[1] the address passed on to connectBluetooth.
                final String[] info = ((String) view.getTag()).split("\n");
                Dialogs.showConnectBluetoothDialog(BluetoothActivity.this, info[0], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Every button closes the dialog, but only the positive one starts a
                        // connection.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            connectBluetooth(info[1]);
                        }
                    }
                });
            }
        });

        // Results are delivered on the main thread because addDevice changes both the devices list
        // and the ListView, so all list changes stay on that thread.
        compositeDisposable.add(rxBluetooth.observeDevices()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation())
                .subscribe(new Consumer<BluetoothDevice>() {
                    @Override
                    public void accept(BluetoothDevice bluetoothDevice) throws Exception {
                        addDevice(bluetoothDevice);
                    }
                }));

        // This subscription and the next listen to the same discovery stream, each filtered to one
        // action, so the start button's label switches between scanning and rescan as discovery
        // starts and finishes.
        compositeDisposable.add(rxBluetooth.observeDiscovery()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation())
                .filter(BtPredicate.in(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        start.setText(R.string.bluetooth_scanning);
                    }
                }));

        compositeDisposable.add(rxBluetooth.observeDiscovery()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation())
                .filter(BtPredicate.in(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        start.setText(R.string.bluetooth_rescan);
                    }
                }));
        // The adapter state drives the start button: it is disabled while Bluetooth is off or
        // changing state, and on STATE_ON it is enabled and clicked in code, which clears the list
        // and starts a scan.
        compositeDisposable.add(rxBluetooth.observeBluetoothState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        switch (integer) {
                            case BluetoothAdapter.STATE_OFF:
                            case BluetoothAdapter.STATE_TURNING_OFF:
                            case BluetoothAdapter.STATE_TURNING_ON:
                                start.setEnabled(false);
                                break;

                            case BluetoothAdapter.STATE_ON:
                                start.setEnabled(true);
                                start.performClick();
                                break;
                        }
                    }
                }));
        // The request is made on every creation without the permission. The answer comes back to
        // onRequestPermissionsResult under PERMISSION_REQUEST_FINE_LOCATION.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
        }
        // When Bluetooth is off, start stays disabled and the system enable prompt opens; the
        // STATE_ON branch above then starts the scan. When it is already on, the scan starts at
        // once through a simulated click.
        if (!rxBluetooth.isBluetoothEnabled()) {
            Logger.d(TAG, "Enabling Bluetooth");
            start.setEnabled(false);
            rxBluetooth.enableBluetooth(this, REQUEST_ENABLE_BT);
        } else {
            start.performClick();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION:
                for (String permission : permissions) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {

                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Discovery is cancelled so the scan does not keep running after the screen is gone; the
        // availability check also covers the early finish in onCreate on devices without
        // Bluetooth.
        if (rxBluetooth != null) {
            if (rxBluetooth.isBluetoothAvailable()) {
                rxBluetooth.cancelDiscovery();
            }
        }
        // Ends all four subscriptions made in onCreate.
        compositeDisposable.dispose();
        super.onDestroy();
    }

    /**
     * A linear search with equals keeps a device from being listed twice when discovery reports it
     * again; each new device rebuilds the whole adapter through setAdapter.
     */
    private void addDevice(BluetoothDevice bluetoothDevice) {
        for (BluetoothDevice device : devices) {
            if (device.equals(bluetoothDevice)) {
                return;
            }
        }
        devices.add(bluetoothDevice);
        setAdapter(devices);
    }

    /**
     * Builds a new adapter over the given list on every call instead of notifying the old one.
     * Each row shows the device name, or "NO NAME" when the name is null or empty, above its
     * address, and stores both joined by a newline in the row's tag for the item click listener.
     */
    private void setAdapter(List<BluetoothDevice> devices) {
        result.setAdapter(new ArrayAdapter<BluetoothDevice>(this, android.R.layout.simple_list_item_2, android.R.id.text1, devices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                BluetoothDevice device = BluetoothActivity.this.devices.get(position);
                String name = device.getName();
                String addr = device.getAddress();
                if (TextUtils.isEmpty(name)) {
                    name = "NO NAME";
                }
                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                TextView text2 = (TextView) view.findViewById(android.R.id.text2);
                text1.setText(name);
                text2.setText(addr);
                view.setTag(name + "\n" + addr);
                return view;
            }
        });
    }

    /**
     * Initialises the printer service, shows a progress dialog and, 3 * 1000 = 3000 ms later on
     * the Handler's thread, closes port 0 and opens it again with the chosen address. Both SUCCESS
     * and DEVICE_ALREADY_OPEN count as connected, so the success toast is shown and the screen
     * closes; any other code shows the library's error text and the screen stays open. The finally
     * block dismisses the progress dialog whatever the outcome. The outer catch only covers errors
     * thrown while initialising or scheduling, not the delayed port work.
     */
    public void connectBluetooth(final String address) {
        try {
            GpPrinter.getInstance().init();
            ProgressDialog.getInstance().show(this, getString(R.string.bluetooth_connecting));
            // new Handler() binds to the looper of the calling thread; this method is reached from
            // a dialog click on the main thread, so the delayed work runs there too.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The application context is used for the toasts so they can still show after
                    // finish() closes this activity.
                    Context context = Application.getInstance();
                    try {
                        GpPrinter.getInstance().getGpService().closePort(0);
                        int rel = GpPrinter.getInstance().getGpService().openPort(0, 4, address, 0);
                        // openPort's int result is used as an ordinal into GpCom.ERROR_CODE.
                        GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
                        if (r != GpCom.ERROR_CODE.SUCCESS) {
                            if (r == GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN) {
                                Toast.makeText(context, context.getString(R.string.bluetooth_connect_success), Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(context, GpCom.getErrorText(r), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.bluetooth_connect_success), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        ProgressDialog.getInstance().dismiss();
                    }
                }
            }, 3 * 1000);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
