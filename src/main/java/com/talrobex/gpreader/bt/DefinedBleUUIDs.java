package com.talrobex.gpreader.bt;

import java.util.UUID;

/**
 * The GATT services, characteristics and descriptors the app uses: the Device Information
 * service, Laird's Virtual Serial Port (VSP) below firmware 3.0 and Nordic's UART service (NUS)
 * from 3.0 on.
 */
public class DefinedBleUUIDs {
    public static class Service {
        public static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
        public static final UUID VSP = UUID.fromString("569a1101-b87f-490c-92cb-11ba5ea5167c");
        public static final UUID NUS = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
        // The service a NUS logger advertises, scanned for beside VSP.
        public static final UUID RBS = NUS;
    }

    public static class Characteristic {
        public static final UUID SOFTWARE_REVISION_STRING = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
        public static final UUID VSP_TX = UUID.fromString("569a2000-b87f-490c-92cb-11ba5ea5167c");
        public static final UUID VSP_RX = UUID.fromString("569a2001-b87f-490c-92cb-11ba5ea5167c");
        public static final UUID VSP_MODEM_OUT = UUID.fromString("569a2002-b87f-490c-92cb-11ba5ea5167c");
        public static final UUID VSP_MODEM_IN = UUID.fromString("569a2003-b87f-490c-92cb-11ba5ea5167c");
        public static final UUID NUS_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
        public static final UUID NUS_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    }

    public static class Descriptor {
        public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }
}
