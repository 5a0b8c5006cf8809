/*
 * Part of the ELD device stand-in (see StubELD): Robolectric's ShadowBluetoothDevice answers the
 * service-record connect with one shared socket, which StubELD serves, but leaves the hidden
 * channel connect (BluetoothDevice.createRfcommSocket(int), which ELDService falls back on by
 * reflection) to the framework, which hands out a socket that no device is on. The device listens
 * on its RFCOMM channel as well, so this gives that connect the same socket. Tests that use the
 * stand-in name this shadow in @Config(shadows = ...).
 */
package com.valdelia.eld.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowELDBluetoothDevice extends ShadowBluetoothDevice {

    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
        return createRfcommSocketToServiceRecord(UUID.fromString(StubELD.SERVICE_UUID));
    }
}
