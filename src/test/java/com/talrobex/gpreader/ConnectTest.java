package com.talrobex.gpreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void connectsAndDisconnectsOverVsp() throws Exception {
        LoggerPhone p = new LoggerPhone(storage.getRoot(), new File("stubs/loggers/fw14.cfg"));
        Host host = p.host;
        // connect() returns once the console shows the byte count and the battery line ends in
        // "V", so the screen checks below need no extra pumping.
        p.connect();
        String screen = host.screenText();
        assertTrue(screen, screen.contains("Connected to"));
        assertTrue(screen, screen.contains("GP-BTDL SwRev1.4"));
        assertTrue(screen, screen.contains(p.logger.memoryBytes() + " bytes of data / available to download."));
        assertTrue(MyApplication.getInstance().isLoggerConnected());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.loggerButtons).getVisibility());

        host.tap("Disconnect");
        // The disconnect runs through Bluetooth callbacks, so time is pumped before the screen and
        // the connected flag are read.
        host.pump(500);
        screen = host.screenText();
        assertTrue(screen, screen.contains("Disconnected from"));
        assertTrue(screen, screen.contains("btnScan: Connect"));
        assertFalse(MyApplication.getInstance().isLoggerConnected());
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.loggerButtons).getVisibility());
    }

    @Test
    public void aLinkLostWhileBondingIsReleasedWhenBondingFails() throws Exception {
        LoggerPhone p = new LoggerPhone(storage.getRoot(), new File("stubs/loggers/fw14.cfg"));
        p.connect();
        BluetoothDevice device = p.logger.device();
        // The link drops while the device reports BOND_BONDING, so the app may keep the GATT open
        // and wait for the bond result rather than closing it at once.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING);
        p.logger.dropLink();
        p.host.pump(300);
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        // The bond result reaches the app only through this broadcast. Without it nothing tells
        // the app that bonding ended, and the last GATT would stay open.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        p.host.pump(300);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        assertTrue(shadowOf(gatts.get(gatts.size() - 1)).isClosed());
    }

    @Test
    public void scanTimesOutWithNoLoggerInRange() throws Exception {
        // A null logger means no device is in range, so the scan can only time out.
        Host host = new Host(storage.getRoot(), null, System.out);
        host.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // the storage request's answer is not taken for the location one
        int storage = shadowOf(host.top()).getLastRequestedPermission().requestCode;
        // The storage request is refused with its own request code; the assert that follows checks
        // that this refusal is not shown as the location refusal's limited-functionality warning.
        host.top().onRequestPermissionsResult(storage, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(host.screenText(), host.screenText().contains("Functionality limited"));
        host.tap("Connect");
        // 10.5 s of pumped time is enough for the scan to give up and restore the Connect button.
        host.pump(10500);
        String screen = host.screenText();
        assertTrue(screen, screen.contains("Timed out looking"));
        assertTrue(screen, screen.contains("btnScan: Connect"));
    }
}
