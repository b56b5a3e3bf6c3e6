// Stand-in for the outside library ARCore (com.google.ar:core), whose checks need the device service "Google Play Services for AR": this host has no AR-capable device.
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

/**
 * Entry point that asks the device service whether ARCore can run and installs it when asked.
 * The device service of this host answers that the device is not capable.
 */
public abstract class ArCoreApk {

    public enum Availability {
        UNKNOWN_ERROR(false),
        UNSUPPORTED_DEVICE_NOT_CAPABLE(false),
        SUPPORTED_NOT_INSTALLED(true),
        SUPPORTED_INSTALLED(true);

        private final boolean supported;

        Availability(boolean supported) {
            this.supported = supported;
        }

        public boolean isSupported() { return supported; }
    }

    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    private static ArCoreApk instance;

    public static synchronized ArCoreApk getInstance() {
        if (instance == null) {
            instance = new DeviceService();
        }
        return instance;
    }

    public abstract Availability checkAvailability(Context context);

    public abstract InstallStatus requestInstall(Activity activity, boolean userRequestedInstall)
            throws UnavailableDeviceNotCompatibleException, UnavailableUserDeclinedInstallationException;

    /** The device service: it knows of no AR-capable camera on this device. */
    private static final class DeviceService extends ArCoreApk {
        @Override
        public Availability checkAvailability(Context context) {
            if (context == null) {
                return Availability.UNKNOWN_ERROR;
            }
            // Every non-null context gets UNSUPPORTED_DEVICE_NOT_CAPABLE in this stub, unlike
            // ARCore, which asks the device and can answer that it is supported.
            return Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
        }

        @Override
        public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall)
                throws UnavailableDeviceNotCompatibleException {
            Availability availability = checkAvailability(activity);
            if (!availability.isSupported()) {
                throw new UnavailableDeviceNotCompatibleException("ARCore is not supported on this device: " + availability);
            }
            return InstallStatus.INSTALLED;
        }
    }
}
