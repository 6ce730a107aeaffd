package com.dorbefen.locationmanager.location.filter;

import android.location.Location;

import com.dorbefen.locationmanager.config.state.LocationFilterState;

import java.util.ArrayDeque;

/**
 * Computes the {@link LocationMetrics} of each fix against the previous one, keeping the implied
 * speeds of the last {@code rollingWindow} pairs for fixes that carry no speed.
 */
public class LocationMetricsEngine {
    private double maxImpliedSpeed;
    private int rollingWindow;
    private final ArrayDeque<Double> speeds = new ArrayDeque<>();

    public LocationMetricsEngine(LocationFilterState state) {
        configure(state);
    }

    /** Takes maxImpliedSpeed and rollingWindow from the state, keeping the rolling speeds. */
    public synchronized void configure(LocationFilterState state) {
        // The rolling speeds are kept; a smaller window trims them only at the next sample.
        this.maxImpliedSpeed = state.maxImpliedSpeed;
        // At least 1, so a window is never trimmed to empty right after adding.
        this.rollingWindow = Math.max(1, state.rollingWindow);
    }

    public synchronized LocationMetrics computeFor(Location current, Location previous, double distanceFilter) {
        LocationMetrics m = new LocationMetrics();
        m.current = current;
        m.previous = previous;
        m.distanceFilter = distanceFilter;
        m.accuracyCurrent = current.hasAccuracy() ? current.getAccuracy() : 0f;
        // Without a previous fix, raw, dt and accuracyPrev stay 0: not stationary, no implied
        // speed, kinCap 0.
        if (previous != null) {
            m.accuracyPrev = previous.hasAccuracy() ? previous.getAccuracy() : 0f;
            m.raw = current.distanceTo(previous);
            // The monotonic clock when both fixes carry it, else their wall-clock times.
            m.dt = (current.getElapsedRealtimeNanos() > 0 && previous.getElapsedRealtimeNanos() > 0)
                    ? Math.max(0.0, (current.getElapsedRealtimeNanos() - previous.getElapsedRealtimeNanos()) / 1e9)
                    : Math.max(0.0, (current.getTime() - previous.getTime()) / 1000.0);
        }
        // E.g. raw 30 m, accuracies 10 and 20 m → effective 20 m.
        m.effective = Math.max(0.0, m.raw - Math.min(m.accuracyCurrent, m.accuracyPrev));
        m.accCap = m.accuracyCurrent + m.accuracyPrev;
        // Within the larger accuracy radius counts as no move.
        m.isStationary = previous != null && m.raw <= Math.max(m.accuracyCurrent, m.accuracyPrev);

        // dt 0 (equal times or a clock going back, clamped) skips the division and leaves the
        // window unchanged.
        if (m.dt > 0.0) {
            m.impliedSpeed = m.raw / m.dt;
            speeds.addLast(m.impliedSpeed);
            while (speeds.size() > rollingWindow) speeds.removeFirst();
        }
        if (current.hasSpeed()) {
            m.speed = current.getSpeed();
        } else if (!speeds.isEmpty()) {
            double sum = 0.0;
            for (double s : speeds) sum += s;
            m.speed = sum / speeds.size();
        }

        // maxImpliedSpeed ≤ 0 turns the anomaly check off and sets kinCap to raw, so the cap never
        // falls below the move. E.g. limit 50 m/s, dt 2 s, raw 150 m, accCap 20 m: 65 m/s > 50 is
        // an anomaly, and kinCap is 100 m.
        if (maxImpliedSpeed > 0.0 && m.dt > 0.0) {
            m.kinCap = maxImpliedSpeed * m.dt;
            m.impliedAnomaly = (m.raw - m.accCap) / m.dt > maxImpliedSpeed;
        } else {
            m.kinCap = m.raw;
        }
        // With those numbers and a 10 m filter the cap is 100 m.
        m.capCandidate = Math.max(Math.max(distanceFilter, 0.0), Math.max(m.accCap, m.kinCap));
        return m;
    }

    /** Forgets the rolling speeds. */
    public synchronized void reset() {
        speeds.clear();
    }

    /** A stop ends the run whose speeds the window averages. */
    public void onMotionChange(boolean isMoving) {
        // Not synchronized itself; reset() is.
        if (!isMoving) reset();
    }
}
