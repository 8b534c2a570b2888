/*
 * Stand-in for the iBeacon parser of a beacon library that no registry serves: finds the iBeacon
 * frame in a Bluetooth LE advertisement and estimates its distance zone.
 */
package com.radiusnetworks.ibeacon;

public class IBeacon {
    public static final int PROXIMITY_UNKNOWN = 0;
    public static final int PROXIMITY_IMMEDIATE = 1;
    public static final int PROXIMITY_NEAR = 2;
    public static final int PROXIMITY_FAR = 3;

    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final int txPower;
    private final int rssi;

    private IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
    }

    /**
     * Walks the advertisement's length-type-data structures for manufacturer data (type 0xFF) that
     * starts 0x4C 0x00 0x02 0x15, followed by the 16-byte proximity UUID, big-endian major and
     * minor, and the signed measured power at 1 m. Returns null for any other advertisement.
     */
    public static IBeacon fromScanData(byte[] scanRecord, int rssi) {
        int pos = 0;
        while (scanRecord != null && pos + 1 < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            if (length == 0 || pos + length >= scanRecord.length) {
                break;
            }
            int data = pos + 2;
            if ((scanRecord[pos + 1] & 0xFF) == 0xFF && length >= 26
                    && scanRecord[data] == 0x4C && scanRecord[data + 1] == 0x00
                    && scanRecord[data + 2] == 0x02 && scanRecord[data + 3] == 0x15) {
                StringBuilder uuid = new StringBuilder();
                for (int i = 0; i < 16; i++) {
                    if (i == 4 || i == 6 || i == 8 || i == 10) {
                        uuid.append('-');
                    }
                    uuid.append(String.format("%02x", scanRecord[data + 4 + i] & 0xFF));
                }
                int major = ((scanRecord[data + 20] & 0xFF) << 8) | (scanRecord[data + 21] & 0xFF);
                int minor = ((scanRecord[data + 22] & 0xFF) << 8) | (scanRecord[data + 23] & 0xFF);
                return new IBeacon(uuid.toString(), major, minor, scanRecord[data + 24], rssi);
            }
            pos += length + 1;
        }
        return null;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * The zone of the distance in metres that the path loss from measured power to rssi gives
     * (free space: 20 dB a decade): under 0.5 m immediate, under 4 m near, else far; unknown
     * without a signal.
     */
    public int getProximity() {
        if (rssi == 0 || txPower == 0) {
            return PROXIMITY_UNKNOWN;
        }
        double distance = Math.pow(10.0, (txPower - rssi) / 20.0);
        if (distance < 0.5) {
            return PROXIMITY_IMMEDIATE;
        }
        return distance < 4.0 ? PROXIMITY_NEAR : PROXIMITY_FAR;
    }
}
