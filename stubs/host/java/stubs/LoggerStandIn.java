/*
 * Stand-in for the data logger's Bluetooth LE radio (advertising, GATT server) on Robolectric's
 * Bluetooth shadows; LoggerFirmware answers the commands.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the data logger's Bluetooth LE radio, as the app sees it through Robolectric's
 * Bluetooth shadows: it advertises (offers itself to the app's LE scans) and serves a GATT
 * connection with the Device Information service (Software Revision String) and, below firmware
 * 3.0, Laird's Virtual Serial Port (TX notify + CCC, RX write, Modem In, Modem Out), from 3.0
 * Nordic's UART service (TX notify + CCC, RX write). Commands written to RX ('~'-terminated, in
 * chunks) go to LoggerFirmware; its reply lines come back, a few ms apart and in fragments of at
 * most 20 bytes, as TX notifications, each at its own real time on the radio's thread (as a phone's
 * Bluetooth stack hands them over), not on the main looper.
 */
public final class LoggerStandIn {
    // UUIDs as the app defines them (bt/DefinedBleUUIDs)
    private static final UUID DIS = uuid16(0x180a), SW_REV = uuid16(0x2a28), CCC = uuid16(0x2902);
    private static final UUID VSP = UUID.fromString("569a1101-b87f-490c-92cb-11ba5ea5167c");
    private static final UUID VSP_TX = UUID.fromString("569a2000-b87f-490c-92cb-11ba5ea5167c");
    private static final UUID VSP_RX = UUID.fromString("569a2001-b87f-490c-92cb-11ba5ea5167c");
    private static final UUID VSP_MODEM_OUT = UUID.fromString("569a2002-b87f-490c-92cb-11ba5ea5167c");
    private static final UUID VSP_MODEM_IN = UUID.fromString("569a2003-b87f-490c-92cb-11ba5ea5167c");
    private static final UUID NUS = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NUS_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NUS_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    private static final int FRAGMENT = 20;          // bytes per notification
    private static final long FRAGMENT_MS = 3;       // gap between notifications
    private static final long CONNECT_MS = 50;       // connectGatt -> connected
    private static final long BATTERY_MS = 2000;     // channel ready -> unsolicited 6# (below 3.0)
    private static final int GATT_CONN_TIMEOUT = 8;  // status Android reports when a link drops

    private final LoggerFirmware fw;
    private Handler main;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "logger radio");
        t.setDaemon(true);
        return t;
    });
    private BluetoothDevice device;
    private volatile Link link;                              // the current GATT connection, or null
    private volatile boolean hung;                   // see hang()
    private final Set<Object> served = Collections.newSetFromMap(new IdentityHashMap<>());

    private LoggerStandIn(LoggerFirmware fw) {
        this.fw = fw;
    }

    /** Loads a logger from its config file (format: see LoggerFirmware). */
    public static LoggerStandIn load(File config) throws IOException {
        return new LoggerStandIn(LoggerFirmware.load(config));
    }

    public String bleName() {
        return fw.bleName();
    }

    /** The logger as a remote device of the phone's adapter, named as it advertises. */
    public BluetoothDevice device() {
        if (device == null) device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(fw.bleAddress());
        shadowOf(device).setName(fw.bleName());
        return device;
    }

    /** Once, on the main thread, after the app is created: from now on connectGatt reaches the logger. */
    public void install() {
        main = new Handler(Looper.getMainLooper());
        fw.clockStartsAt(SystemClock.uptimeMillis());
        shadowOf(device()).setGattConnectionInterceptor(this::onConnectGatt);
    }

    /** Called on the main thread now and then: answers every scan not yet answered, while not connected. */
    public void offerToScans() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || isConnected()) return;
        BluetoothDevice dev = device();
        byte[] adv = advertisement();
        ScanResult result = new ScanResult(dev, ScanRecord.parseFromBytes(adv), -60, SystemClock.elapsedRealtimeNanos());
        Set<Object> active = Collections.newSetFromMap(new IdentityHashMap<>());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            for (ShadowBluetoothLeScanner.ScanParams p : shadowOf(scanner).getActiveScans()) {
                active.add(p);
                if (served.contains(p) || p.scanCallback() == null) continue;
                served.add(p);
                if (matches(p.scanFilters(), result)) p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
            active.add(cb);
            if (served.add(cb)) cb.onLeScan(dev, -60, adv);
        }
        served.retainAll(active);
    }

    /** The radio link drops (out of range): the app hears a disconnect with GATT_CONN_TIMEOUT. */
    public void dropLink() {
        Link l = link;
        if (l == null || !l.connected) return;
        end(l);
        l.dead = true;                                  // the shadow's own report below is swallowed
        shadowOf(l.gatt).notifyDisconnection(device.getAddress());
        l.app.onConnectionStateChange(l.gatt, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** The firmware hangs: it takes no more commands and answers none; the link stays up. */
    public void hang() {
        hung = true;
    }

    public boolean isConnected() {
        Link l = link;
        return l != null && l.connected;
    }

    // ---- logger state, for tests ----
    public String firmware() { return fw.firmware(); }
    public String friendlyName() { return fw.friendlyName(); }
    public String interval() { return fw.interval(); }
    public String measureCommands() { return fw.measureCommands(); }
    public List<Character> sensorAddresses() { return fw.sensorAddresses(); }
    public String sensorId(char addr) { return fw.sensorId(addr); }
    public int memoryBytes() { return fw.memoryBytes(); }
    public byte[] memoryImage() { return fw.memoryImage(); }
    public boolean logging() { return fw.logging(); }
    public String clock() { return fw.clock(SystemClock.uptimeMillis()); }

    /** The logger's time runs on by d at once: its clock, and the readings it logs meanwhile. */
    public void timePasses(java.time.Duration d) { fw.timePasses(d.toMillis(), SystemClock.uptimeMillis()); }

    // ---- GATT ----

    /** One GATT connection: its services, the app's callback and the command being assembled. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        BluetoothGattCallback app;
        final BluetoothGattCharacteristic tx, rx;
        final StringBuilder input = new StringBuilder();
        volatile boolean connected, notifying, dead;
        long busyUntil;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt sg = shadowOf(gatt);
            BluetoothGattService dis = new BluetoothGattService(DIS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic rev = new BluetoothGattCharacteristic(SW_REV,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            rev.setValue(fw.firmware());
            dis.addCharacteristic(rev);
            boolean vsp = fw.version() < 30;
            BluetoothGattService serial = new BluetoothGattService(vsp ? VSP : NUS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            tx = characteristic(serial, vsp ? VSP_TX : NUS_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            ccc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            tx.addDescriptor(ccc);
            rx = characteristic(serial, vsp ? VSP_RX : NUS_RX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
            if (vsp) {
                characteristic(serial, VSP_MODEM_IN, BluetoothGattCharacteristic.PROPERTY_WRITE);
                characteristic(serial, VSP_MODEM_OUT, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ)
                        .setValue(new byte[] {1});
            }
            sg.addDiscoverableService(dis);
            sg.addDiscoverableService(serial);
            sg.allowCharacteristicNotification(tx);
            app = sg.getGattCallback();
            sg.setGattCallback(this);
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (dead) return;
            if (status == 0 && state == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
            } else {
                end(this);
            }
            app.onConnectionStateChange(g, status, state);
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            if (dead) return;
            if (ch == rx) received(this, ch.getValue());
            // A phone reports the write later, from its Bluetooth thread, not inside writeCharacteristic.
            radio.execute(() -> { if (!dead) app.onCharacteristicWrite(g, ch, status); });
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (dead) return;
            if (d.getCharacteristic() == tx && !notifying
                    && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying = true;                       // the serial channel is open
                if (fw.version() < 30) {
                    Link l = this;
                    main.postAtTime(() -> send(l, Collections.singletonList(fw.batteryLine())), l,
                            SystemClock.uptimeMillis() + BATTERY_MS);
                }
            }
            app.onDescriptorWrite(g, d, status);
        }

        // everything else goes through unchanged
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { if (!dead) app.onServicesDiscovered(g, status); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) { if (!dead) app.onCharacteristicRead(g, ch, status); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] v, int status) { if (!dead) app.onCharacteristicRead(g, ch, v, status); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) { if (!dead) app.onCharacteristicChanged(g, ch); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] v) { if (!dead) app.onCharacteristicChanged(g, ch, v); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) { if (!dead) app.onDescriptorRead(g, d, status); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] v) { if (!dead) app.onDescriptorRead(g, d, status, v); }
        @Override public void onReliableWriteCompleted(BluetoothGatt g, int status) { if (!dead) app.onReliableWriteCompleted(g, status); }
        @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) { if (!dead) app.onReadRemoteRssi(g, rssi, status); }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { if (!dead) app.onMtuChanged(g, mtu, status); }
        @Override public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int status) { if (!dead) app.onPhyUpdate(g, tx, rx, status); }
        @Override public void onPhyRead(BluetoothGatt g, int tx, int rx, int status) { if (!dead) app.onPhyRead(g, tx, rx, status); }
        @Override public void onConnectionUpdated(BluetoothGatt g, int i, int l, int t, int status) { if (!dead) app.onConnectionUpdated(g, i, l, t, status); }
        @Override public void onServiceChanged(BluetoothGatt g) { if (!dead) app.onServiceChanged(g); }
    }

    /** The interceptor: the app has called connectGatt on the logger. */
    private void onConnectGatt(BluetoothGatt gatt) {
        if (link != null) end(link);
        Link l = new Link(gatt);
        link = l;
        // connectGatt must return before the app hears of the connection
        main.postDelayed(() -> {
            if (link == l && !shadowOf(gatt).isClosed()) shadowOf(gatt).notifyConnection(device.getAddress());
        }, CONNECT_MS);
    }

    /** Written RX bytes; may run on any thread that writes. Complete commands run on the main thread. */
    private void received(Link l, byte[] bytes) {
        if (bytes == null) return;
        synchronized (l.input) {
            l.input.append(new String(bytes, StandardCharsets.UTF_8));
            int end;
            while ((end = l.input.indexOf("~")) >= 0) {
                String cmd = l.input.substring(0, end).trim();
                l.input.delete(0, end + 1);
                main.post(() -> {
                    if (link == l && l.connected && !hung) send(l, fw.execute(cmd, SystemClock.uptimeMillis()));
                });
            }
        }
    }

    /** Queues lines as TX notifications, in real time, after whatever is still being sent (main thread). */
    private void send(Link l, List<LoggerFirmware.Line> lines) {
        long now = System.nanoTime() / 1_000_000;
        long t = Math.max(now, l.busyUntil);
        for (LoggerFirmware.Line line : lines) {
            t += line.waitMs;
            for (int i = 0; i < line.bytes.length; i += FRAGMENT) {
                byte[] f = Arrays.copyOfRange(line.bytes, i, Math.min(line.bytes.length, i + FRAGMENT));
                t += FRAGMENT_MS;
                radio.schedule(() -> notify(l, f), t - now, TimeUnit.MILLISECONDS);
            }
        }
        l.busyUntil = t;
    }

    private void notify(Link l, byte[] fragment) {
        if (link != l || !l.connected || !l.notifying) return;
        l.tx.setValue(fragment);
        l.app.onCharacteristicChanged(l.gatt, l.tx, fragment);  // the default calls the 2-argument form
    }

    /** The connection is over: nothing more is sent on it. */
    private void end(Link l) {
        l.connected = false;
        main.removeCallbacksAndMessages(l);
        synchronized (l.input) {
            l.input.setLength(0);
        }
    }

    // ---- advertising ----

    private byte[] advertisement() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] {2, 0x01, 0x06});                                      // flags
        UUID svc = fw.version() < 30 ? VSP : NUS;
        ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        b.putLong(svc.getLeastSignificantBits()).putLong(svc.getMostSignificantBits());
        o.write(17);
        o.write(0x07);                                                                   // complete 128-bit UUIDs
        o.writeBytes(b.array());
        byte[] name = fw.bleName().getBytes(StandardCharsets.UTF_8);
        o.write(name.length + 1);
        o.write(0x09);                                                                   // complete local name
        o.writeBytes(name);
        return o.toByteArray();
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult r) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter f : filters) if (f.matches(r)) return true;
        return false;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService svc, UUID id, int props) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, props,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        svc.addCharacteristic(c);
        return c;
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }
}
