/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.bluetooth.light;

/**
 * Mesh opcodes named by their value: BLE_GATT_OP_CTRL_DA is 0xDA.
 */
public enum Opcode {
    /**
     * Query status request.
     */
    BLE_GATT_OP_CTRL_DA((byte) 0xDA),
    /**
     * Query status response.
     */
    BLE_GATT_OP_CTRL_DB((byte) 0xDB);

    private final byte value;

    Opcode(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
