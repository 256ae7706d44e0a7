package com.calvonex.zwf.autonolibrary.beacon;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * One received iBeacon advertisement; major is the exhibit's auto number.
 */
public class Beacon {
    private final String uuid;
    private final int major;
    private final int minor;
    private final int txPower;
    private final int rssi;
    private final String macAddress;

    public Beacon(String uuid, int major, int minor, int txPower, int rssi, String macAddress) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
        this.macAddress = macAddress;
    }

    /**
     * Reads Apple's manufacturer data (company id 0x004C already stripped): 0x02, 0x15, 16-byte
     * uuid, 2-byte major, 2-byte minor, signed tx power. Returns null when it is not an iBeacon.
     */
    public static Beacon parse(byte[] manufacturerData, int rssi, String macAddress) {
        if (manufacturerData == null || manufacturerData.length < 23
                || manufacturerData[0] != 0x02 || manufacturerData[1] != 0x15) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(manufacturerData, 2, 21);
        String uuid = new UUID(buffer.getLong(), buffer.getLong()).toString();
        int major = buffer.getShort() & 0xFFFF;
        int minor = buffer.getShort() & 0xFFFF;
        int txPower = buffer.get();
        return new Beacon(uuid, major, minor, txPower, rssi, macAddress);
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getRssi() {
        return rssi;
    }

    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public String toString() {
        return "Beacon{" + uuid + ", major=" + major + ", minor=" + minor + ", rssi=" + rssi + "}";
    }
}
