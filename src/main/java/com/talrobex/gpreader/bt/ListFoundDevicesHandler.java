/*
 * Keeps the devices found by scans in two parallel lists, each device and its latest RSSI at the
 * same index, and shows them as ListView rows through the BaseAdapter methods. addDevice matches
 * devices by hardware address, so a device found again only has its RSSI updated. Every change
 * calls notifyDataSetChanged so the list redraws.
 */
package com.talrobex.gpreader.bt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The list of devices found by a scan, shown in the found-devices dialog. A device found again is
 * listed once, with its latest signal strength.
 */
public class ListFoundDevicesHandler extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
    /**
     * Must stay the same length as mDevices, so every add and every clear touches both lists.
     */
    private final ArrayList<Integer> mRssis = new ArrayList<>();

    public ListFoundDevicesHandler(Context context) {
        mContext = context;
    }

    public void addDevice(BluetoothDevice device, int rssi) {
        addDevice(device, rssi, null);
    }

    public void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Linear search by address. For example, a second result for the device at index 2 only
        // replaces mRssis[2] and adds no row.
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).getAddress().equals(device.getAddress())) {
                mRssis.set(i, rssi);
                notifyDataSetChanged();
                return;
            }
        }
        mDevices.add(device);
        mRssis.add(rssi);
        notifyDataSetChanged();
    }

    public BluetoothDevice getDevice(int position) {
        // A position out of range gives null rather than an exception.
        return (position >= 0 && position < mDevices.size()) ? mDevices.get(position) : null;
    }

    public void clearList() {
        mDevices.clear();
        mRssis.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row only if it is a TextView; otherwise a new one is built.
        TextView row = (convertView instanceof TextView) ? (TextView) convertView : new TextView(mContext);
        BluetoothDevice device = mDevices.get(position);
        String name = device.getName();
        // Falls back to the address when the device has no name. For example, a device named
        // Site14 at -60 shows the two lines "Site14" and "-60 dBm".
        row.setText((name != null ? name : device.getAddress()) + "\n" + mRssis.get(position) + " dBm");
        row.setPadding(24, 16, 24, 16);
        return row;
    }
}
