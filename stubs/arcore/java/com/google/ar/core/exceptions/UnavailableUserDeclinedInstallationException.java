// Stand-in for the outside library ARCore (com.google.ar:core), whose checks need the device service "Google Play Services for AR": this host has no AR-capable device.
package com.google.ar.core.exceptions;

public class UnavailableUserDeclinedInstallationException extends Exception {
    public UnavailableUserDeclinedInstallationException(String message) {
        super(message);
    }
}
