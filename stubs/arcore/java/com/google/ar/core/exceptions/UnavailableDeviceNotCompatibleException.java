// Stand-in for the outside library ARCore (com.google.ar:core), whose checks need the device service "Google Play Services for AR": this host has no AR-capable device.
package com.google.ar.core.exceptions;

public class UnavailableDeviceNotCompatibleException extends Exception {
    public UnavailableDeviceNotCompatibleException(String message) {
        super(message);
    }
}
