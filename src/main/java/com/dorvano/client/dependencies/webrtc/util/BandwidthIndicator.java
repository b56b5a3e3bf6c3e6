/*
 * Keeps a rolling window of available-send-bandwidth samples from WebRTC stats reports and turns
 * their mean into a value from 0 to 100. It tells a weakly held delegate on every usable report.
 * The window update, the average and the comparison with lastSent happen under the instance lock.
 * The delegate is called only after the lock is released. shouldSendValue follows
 * BandwidthState.getState, so only a change of state, not of value, sets it.
 */
package com.dorvano.client.dependencies.webrtc.util;

import com.dorvano.client.dependencies.webrtc.AssistanceProtocolHandler.BandwidthState;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;

import org.webrtc.StatsReport;

/**
 * Turns the bandwidth estimates of the legacy WebRTC stats into a quality value from 0 to 100.
 * The estimate ("googAvailableSendBandwidth" of the "VideoBwe" report, in bit/s) is averaged over
 * the last SAMPLES_COUNT reports; FULL_QUALITY_BITRATE_KBPS and above count as 100.
 */
public class BandwidthIndicator {

    /**
     * Callback raised for every stats update; shouldSendValue is true when the bandwidth state
     * derived from the value differs from lastSent, which is then updated.
     */
    public interface Delegate {
        void onBandwidthUpdateValue(BandwidthIndicator indicator, int value, boolean shouldSendValue);
    }

    public static final int SAMPLES_COUNT = 5;
    /**
     * Example: an average of 300 kbit/s gives 300 * 100 / 600 = 50; 900 kbit/s is capped at 100.
     */
    public static final double FULL_QUALITY_BITRATE_KBPS = 600;

    private static final String REPORT_TYPE_BWE = "VideoBwe";
    private static final String VALUE_AVAILABLE_SEND_BANDWIDTH = "googAvailableSendBandwidth";

    /**
     * The last bandwidth state reported as changed, so the one the peer was told about.
     */
    public volatile BandwidthState lastSent = BandwidthState.BANDWIDTH_GOOD;

    /**
     * Samples in kbit/s, oldest first, never more than SAMPLES_COUNT entries after an update.
     */
    private final ArrayDeque<Double> _samples = new ArrayDeque<>();
    private double _statsAvg;
    /**
     * Weak, so the indicator does not keep its delegate alive; a collected delegate just stops
     * receiving updates.
     */
    private WeakReference<Delegate> _delegate;

    public Delegate getDelegate() {
        return (_delegate == null) ? null : _delegate.get();
    }

    /**
     * The delegate is held weakly.
     */
    public void setDelegate(final Delegate value) {
        _delegate = (value == null) ? null : new WeakReference<>(value);
    }

    /**
     * The average available bitrate, in kbit/s, of the last samples; 0 before any sample.
     */
    public synchronized double getStatsAvg() {
        return _statsAvg;
    }

    /**
     * Reports without a bandwidth estimate are ignored.
     */
    public void updateBandWidthIndicator(final StatsReport[] reports) {
        final Double bitrate = findAvailableSendBitrate(reports);
        if (bitrate == null) return;

        final int value;
        final boolean shouldSend;
        synchronized (this) {
            // Stats give bit/s; dividing by 1000 stores kbit/s so FULL_QUALITY_BITRATE_KBPS
            // applies directly.
            _samples.addLast(bitrate / 1000.0);
            // Example: with samples 100, 200, 300, 400 and 500, a new 600 drops the 100. The
            // average becomes 400 kbit/s, giving a value of 67.
            while (_samples.size() > SAMPLES_COUNT) {
                _samples.removeFirst();
            }

            double sum = 0;
            for (final Double sample : _samples) {
                sum += sample;
            }
            // Never divides by zero, since a sample was just added and the size is at least 1.
            _statsAvg = sum / _samples.size();

            value = (int) Math.round(Math.min(100.0, _statsAvg * 100.0 / FULL_QUALITY_BITRATE_KBPS));
            final BandwidthState state = BandwidthState.getState(value);
            // Only the first report after a state change sets shouldSend. lastSent changes in the
            // same locked step, so two threads cannot both report one change.
            shouldSend = (state != lastSent);
            if (shouldSend) {
                lastSent = state;
            }
        }

        final Delegate delegate = getDelegate();
        if (delegate != null) {
            // Called after the lock is released, so the delegate never runs while holding it.
            delegate.onBandwidthUpdateValue(this, value, shouldSend);
        }
    }

    private static Double findAvailableSendBitrate(final StatsReport[] reports) {
        if (reports == null) return null;

        for (final StatsReport report : reports) {
            // Only the first VideoBwe report carrying the named value is used; later reports in
            // the same array are ignored.
            if ((report == null) || !REPORT_TYPE_BWE.equals(report.type) || (report.values == null)) continue;

            for (final StatsReport.Value value : report.values) {
                if (VALUE_AVAILABLE_SEND_BANDWIDTH.equals(value.name)) {
                    try {
                        return Double.parseDouble(value.value);
                    } catch (final NumberFormatException ignored) {
                        // A value that does not parse ends the search, so no later report is tried
                        // and the whole update is skipped.
                        return null;
                    }
                }
            }
        }
        return null;
    }
}
