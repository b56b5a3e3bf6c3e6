package com.dorvano.iristick;

import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Size;

/**
 * Static facade over a single Implementation chosen once at class load; every public method
 * delegates to it.
 */
public final class Iristick {

    /**
     * Assigned exactly once in the static block below, so all callers share one instance for the
     * process lifetime.
     */
    private static final Implementation IMPLEMENTATION;

    static {

        Implementation implementation;

        // IristickImplementation adds nothing to Implementation, so every query returns false, 0
        // or null and every action does nothing.
        implementation = new IristickImplementation();

        IMPLEMENTATION = implementation;
    }

    /**
     * Observer for Iristick system events (products, batteries, ...).
     */
    public interface Observer {

        /**
         * Called, when a pocket unit has been connected.
         *
         * @param pocketUnitId
         *         The pocket unit id.
         */
        default void onIristickPocketUnitConnected(String pocketUnitId) {

        }

        /**
         * Called, when a pocket unit battery level has changed.
         *
         * @param pocketUnitId
         *         The pocket unit id.
         * @param batteryLevelPercentage
         *         The battery level percentage.
         */
        default void onIristickPocketUnitBatteryLevelChanged(String pocketUnitId, int batteryLevelPercentage) {

        }

        /**
         * Called, when a pocket unit has been disconnected.
         *
         * @param pocketUnitId
         *         The pocket unit id.
         */
        default void onIristickPocketUnitDisconnected(String pocketUnitId) {

        }

        /**
         * Called, when a headset has been connected.
         *
         * @param headsetId
         *         The headset id.
         */
        default void onIristickHeadsetConnected(String headsetId) {

        }

        /**
         * Called, when a headset has been disconnected.
         *
         * @param headsetId
         *         The headset id.
         */
        default void onIristickHeadsetDisconnected(String headsetId) {

        }

        /**
         * Called, when the firmware sync process has been started.
         */
        default void onIristickFirmwareSyncProgressStarted() {

        }

        /**
         * Called, when the firmware sync process has been finished.
         */
        default void onIristickFirmwareSyncProgressFinished() {

        }

        /**
         * Called, when firmware sync progress changed.
         *
         * @param progressPercentage
         *         The progress percentage.
         */
        default void onIristickFirmwareSyncProgressChanged(int progressPercentage) {

        }

        /**
         * Called, when the display surface texture is available.
         *
         * @param surfaceTexture
         *         The surface texture.
         * @param surfaceTextureSize
         *         The surface texture size.
         */
        default void onIristickDisplaySurfaceTextureAvailable(SurfaceTexture surfaceTexture, Size surfaceTextureSize) {

        }

        /**
         * Called, when the display surface texture size changed.
         *
         * @param surfaceTexture
         *         The surface texture.
         * @param surfaceTextureSize
         *         The surface texture size.
         */
        default void onIristickDisplaySurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, Size surfaceTextureSize) {

        }

        /**
         * Called, when the display surface texture has been destroyed.
         *
         * @param surfaceTexture
         *         The surface texture.
         */
        default void onIristickDisplaySurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {

        }
    }

    /**
     * Interface for voice handler implementations.
     */
    public interface VoiceHandler {

        /**
         * Registers a command to listen to.
         *
         * @param context
         *         The context.
         * @param command
         *         The command.
         * @param onCommand
         *         A runnable to be executed, when a related command has been recognized.
         */
        default void registerCommand(Context context, String command, Runnable onCommand) {

        }

        /**
         * Unregisters a command.
         *
         * @param context
         *         The context.
         * @param command
         *         The command.
         */
        default void unregisterCommand(Context context, String command) {

        }

        /**
         * Checks, if this voice handler is actively listening.
         *
         * @return {@code true}, if listening is active.
         */
        default boolean isListening() {

            // By default a handler never reports itself as listening, whatever startListening was
            // called with.
            return false;
        }

        /**
         * Sets listening to active.
         *
         * @param context
         *         The context.
         */
        default void startListening(Context context) {

        }

        /**
         * Sets listening to inactive.
         */
        default void stopListening() {

        }
    }

    /**
     * Base with neutral results: false for flags, 0 for numbers, null for texture and size, no-op
     * actions. Subclasses override what they support.
     */
    abstract static class Implementation {

        /* ---------------------------------------------------------------------------------------------------------------------
         *  CONSTRUCTION
         * ---------------------------------------------------------------------------------------------------------------------
         */

        Implementation() {

        }

        /* ---------------------------------------------------------------------------------------------------------------------
         *  PROPERTIES
         * ---------------------------------------------------------------------------------------------------------------------
         */

        public boolean isCameraAvailable() {

            return false;
        }

        public boolean isCameraPitchSupported() {

            return false;
        }

        public int getDisplayDensityDPI() {

            // Zero means no density is known; callers scaling by this value need to handle 0.
            return 0;
        }

        public SurfaceTexture getDisplaySurfaceTexture() {

            return null;
        }

        public Size getDisplaySurfaceTextureSize() {

            return null;
        }

        public boolean isFirmwareSyncInProgress() {

            return false;
        }

        public int getFrameworkSyncProgressPercentage() {

            // Zero is also returned when no sync is running, so it does not by itself mean a sync
            // has just begun.
            return 0;
        }

        public boolean isHeadsetConnected() {

            return false;
        }

        public int getPocketUnitBatteryLevelPercentage() {

            // Zero is returned when no pocket unit is connected, so check isPocketUnitConnected
            // before reading it as an empty battery.
            return 0;
        }

        public boolean isPocketUnitConnected() {

            return false;
        }

        public boolean isSupportActive() {

            return false;
        }

        /* ---------------------------------------------------------------------------------------------------------------------
         *  METHODS
         * ---------------------------------------------------------------------------------------------------------------------
         */

        public void addObserver(Observer observer) {

        }

        public void removeObserver(Observer observer) {

        }

        public void init(Application app) {

        }

        public void showAbout(Context context) {

        }

        public void startMonitor() {

        }

        public void stopMonitor() {

        }

        public VoiceHandler newVoiceHandler() {

            // Returns a fresh handler whose methods are all the interface defaults, so registered
            // commands never fire.
            return new VoiceHandler() {
            };
        }
    }

    /* ---------------------------------------------------------------------------------------------------------------------
     *  CONSTRUCTION
     * ---------------------------------------------------------------------------------------------------------------------
     */

    private Iristick() {

        /*
         * This class is not to be instantiated!
         */
    }

    /* ---------------------------------------------------------------------------------------------------------------------
     *  PROPERTIES
     * ---------------------------------------------------------------------------------------------------------------------
     */

    /**
     * Checks, if the Iristick camera is available.
     *
     * @return {@code true}, if available.
     */
    public static boolean isCameraAvailable() {

        return IMPLEMENTATION.isCameraAvailable();
    }

    /**
     * Checks, if the Iristick camera pitch is supported.
     *
     * @return {@code true}, if pitch is supported.
     */
    public static boolean isCameraPitchSupported() {

        return IMPLEMENTATION.isCameraPitchSupported();
    }

    /**
     * Gets the density DPI.
     *
     * @return The density DPI.
     */
    public static int getDisplayDensityDPI() {

        return IMPLEMENTATION.getDisplayDensityDPI();
    }

    /**
     * Gets the display surface texture.
     *
     * @return The surface texture or {@code null}, if no display is available.
     */
    public static SurfaceTexture getDisplaySurfaceTexture() {

        // Callers must handle null, which the base implementation always returns.
        return IMPLEMENTATION.getDisplaySurfaceTexture();
    }

    /**
     * Gets the size of the display surface texture.
     *
     * @return The display surface texture size or {@code null}, if no display is available.
     */
    public static Size getDisplaySurfaceTextureSize() {

        return IMPLEMENTATION.getDisplaySurfaceTextureSize();
    }

    /**
     * Checks, if a firmware sync process is in progress.
     *
     * @return {@code true}, if a firmware sync process is in progress.
     */
    public static boolean isFirmwareSyncInProgress() {

        return IMPLEMENTATION.isFirmwareSyncInProgress();
    }

    /**
     * Gets the framework sync progress percentage.
     *
     * @return The progress percentage.
     */
    public static int getFrameworkSyncProgressPercentage() {

        // Reads the value from getFrameworkSyncProgressPercentage, the method paired with
        // isFirmwareSyncInProgress.
        return IMPLEMENTATION.getFrameworkSyncProgressPercentage();
    }

    /**
     * Checks, if a headset is connected.
     *
     * @return {@code true}, if a headset is connected.
     */
    public static boolean isHeadsetConnected() {

        return IMPLEMENTATION.isHeadsetConnected();
    }

    /**
     * Gets the pocket unit battery level percentage.
     *
     * @return The pocket unit battery level percentage.
     */
    public static int getPocketUnitBatteryLevelPercentage() {

        return IMPLEMENTATION.getPocketUnitBatteryLevelPercentage();
    }

    /**
     * Checks, if a pocket unit is connected.
     *
     * @return {@code true}, if a pocket unit is connected.
     */
    public static boolean isPocketUnitConnected() {

        return IMPLEMENTATION.isPocketUnitConnected();
    }

    /**
     * Checks, if support mode is currently active.
     *
     * @return {@code true}, if support mode is currently active.
     */
    public static boolean isSupportActive() {

        return IMPLEMENTATION.isSupportActive();
    }

    /* ---------------------------------------------------------------------------------------------------------------------
     *  METHODS
     * ---------------------------------------------------------------------------------------------------------------------
     */

    /**
     * Adds the given observer to the list of observers.
     *
     * @param observer
     *         The observer.
     */
    public static void addObserver(Observer observer) {

        // Observers receive events only if the implementation overrides addObserver; the base
        // version keeps no list.
        IMPLEMENTATION.addObserver(observer);
    }

    /**
     * Removes the given observer from the list of observers.
     *
     * @param observer
     *         The observer.
     */
    public static void removeObserver(Observer observer) {

        IMPLEMENTATION.removeObserver(observer);
    }

    /**
     * Initializes the Iristick SDK.
     *
     * @param app
     *         The host application.
     */
    public static void init(Application app) {

        // Delegated as-is; whether later calls depend on init is up to the implementation.
        IMPLEMENTATION.init(app);
    }

    /**
     * Shows the Iristick about information.
     *
     * @param context
     *         The context.
     */
    public static void showAbout(Context context) {

        IMPLEMENTATION.showAbout(context);
    }

    /**
     * Starts monitoring the iristick interactions.
     */
    public static void startMonitor() {

        IMPLEMENTATION.startMonitor();
    }

    /**
     * Stops monitoring the iristick interactions.
     */
    public static void stopMonitor() {

        IMPLEMENTATION.stopMonitor();
    }

    /**
     * Creates a new voice handler.
     *
     * @return A new voice handler.
     */
    public static VoiceHandler newVoiceHandler() {

        // Each call creates a new handler, so commands registered on one are not visible to
        // another.
        return IMPLEMENTATION.newVoiceHandler();
    }
}
