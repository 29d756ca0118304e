package com.lansatra.goje.healthcare.manager;

/**
 * What DeviceBin needs of a BLE link: results arrive as the GATT broadcasts of BluetoothLeService.
 */
public interface ConnectionInterface {

    /**
     * True only means an attempt started; the result comes as a broadcast.
     */
    boolean connect(String address);

    void disconnect();

    void write(byte[] data);

    void notification(boolean enable);
}
