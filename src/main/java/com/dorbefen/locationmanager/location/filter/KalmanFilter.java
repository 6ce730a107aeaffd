package com.dorbefen.locationmanager.location.filter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Scalar Kalman filter applied to per-sample distances.
 * Optionally records diagnostics of key numeric data.
 */
@SuppressWarnings({"Convert2Diamond"})
public final class KalmanFilter {

    /**
     * A snapshot of key numeric values from a single {@code process()} call
     */
    public static final class DiagnosticsEntry {
        public final long timestamp;
        public final double measurement;                 // m
        public final double accuracy;                    // σ_z in meters
        public final double gain;                        // K
        public final double estimateBefore;              // m
        public final double estimateAfter;               // m
        public final double processNoiseSnapshot;        // Q at time of call (meters^2)
        public final double measurementNoiseSnapshot;    // R at time of call (meters^2)
        public final double residual;                    // y = z - x_prior
        public final double innovationCovariance;        // S = P + R
        public final double normalizedInnovationSquared; // NIS = y^2 / S (unitless vs R)

        public DiagnosticsEntry(long timestamp,
                          double measurement,
                          double accuracy,
                          double gain,
                          double estimateBefore,
                          double estimateAfter,
                          double processNoiseSnapshot,
                          double measurementNoiseSnapshot,
                          double residual,
                          double innovationCovariance,
                          double normalizedInnovationSquared) {
            this.timestamp = timestamp;
            this.measurement = measurement;
            this.accuracy = accuracy;
            this.gain = gain;
            this.estimateBefore = estimateBefore;
            this.estimateAfter = estimateAfter;
            this.processNoiseSnapshot = processNoiseSnapshot;
            this.measurementNoiseSnapshot = measurementNoiseSnapshot;
            this.residual = residual;
            this.innovationCovariance = innovationCovariance;
            this.normalizedInnovationSquared = normalizedInnovationSquared;
        }
    }

    // Once the list passes this size the oldest entry is dropped, so memory stays bounded at this
    // many snapshots.
    public static final int MAX_DIAGNOSTICS = 1000;

    public double estimate;                     // state x (meters)
    public double covariance;                   // P (meters^2)
    public double processNoise;                 // Q (meters^2) per step
    public double measurementNoise;             // R (meters^2) per step
    public double initialMeasurementNoise;
    public boolean needsSeed = true;
    public boolean debug = false;
    // Entries are appended only while debug is true; the initial capacity avoids early regrowth.
    public final ArrayList<DiagnosticsEntry> diagnostics = new ArrayList<DiagnosticsEntry>(256);

    // The starting measurement noise is kept in initialMeasurementNoise, because process() later
    // drifts measurementNoise up or down.
    public KalmanFilter(KalmanTuning tuning) {
        estimate = tuning.x0;
        covariance = tuning.p0;
        processNoise = tuning.q; // meters^2 per step
        measurementNoise = tuning.r; // meters^2
        initialMeasurementNoise = measurementNoise;
    }

    /**
     * @return Current diagnostics list.
     */
    public List<Map<String, Object>> getDiagnostics() {
        // Each entry becomes a fresh map keyed by the same short names as the CSV header, so the
        // two exports line up column for column.
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>(diagnostics.size());
        for (DiagnosticsEntry e : diagnostics) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("t", e.timestamp);
            map.put("measurement", e.measurement);      // m
            map.put("accuracy", e.accuracy);            // m (σ_z)
            map.put("gain", e.gain);                    // K
            map.put("estimate_before", e.estimateBefore);// x_-
            map.put("estimate_after", e.estimateAfter); // x_+
            map.put("Q", e.processNoiseSnapshot);       // m^2
            map.put("R", e.measurementNoiseSnapshot);   // m^2
            map.put("residual", e.residual);            // m
            map.put("S", e.innovationCovariance);       // m^2
            map.put("nis", e.normalizedInnovationSquared); // unitless
            list.add(map);
        }
        return list;
    }

    /**
     * Write the diagnostics list to a CSV file, creating parent directories as needed.
     *
     * @param path destination file path.
     * @return true on success, false if the file could not be written.
     */
    public boolean exportDiagnosticsToCSV(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        // A null parent means a bare file name in the working directory, so no directory is
        // created. A failed mkdirs returns false before any file is opened.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        PrintWriter writer = null;
        try {
            // Passing false truncates any existing file rather than appending to it.
            writer = new PrintWriter(new BufferedWriter(new FileWriter(file, false)));
            writer.println("t,measurement,accuracy,gain,estimate_before,estimate_after,Q,R,residual,S,nis");
            for (DiagnosticsEntry e : diagnostics) {
                // Locale.ROOT keeps '.' as the decimal separator whatever the device's locale.
                writer.printf(Locale.ROOT, "%d,%.6f,%.3f,%.5f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f%n",
                        e.timestamp,
                        e.measurement,
                        e.accuracy,
                        e.gain,
                        e.estimateBefore,
                        e.estimateAfter,
                        e.processNoiseSnapshot,
                        e.measurementNoiseSnapshot,
                        e.residual,
                        e.innovationCovariance,
                        e.normalizedInnovationSquared);
            }
            // checkError flushes and reports any write failure that PrintWriter swallowed.
            return !writer.checkError();
        } catch (Exception e) {
            // Any write or open failure is reported as false; the finally block still flushes and
            // closes whatever was opened.
            return false;
        } finally {
            if (writer != null) {
                writer.flush();
                writer.close();
            }
        }
    }

    /**
     * Clear the internal diagnostics list.
     */
    public void  clearDiagnostics()   { diagnostics.clear();    }

    /**
     * Reset the filter state to {@code seedEstimate}, and set the flag
     * {@code needsSeed} so the next sample re-seeds the filter.
     *
     * @param seedEstimate initial estimate (m).
     * @param clearDiagnostics whether to also clear the diagnostics list.
     */
    public void reset(double seedEstimate, boolean clearDiagnostics) {
        // Only the estimate is set here; the covariance keeps its old value until the next
        // process() call overwrites it from that sample's accuracy.
        estimate = seedEstimate;
        needsSeed  = true;   // will seed estimate & P on next sample
        if (clearDiagnostics) {
            diagnostics.clear();
        }
    }

    /**
     * Sets the flag which enables collection of diagnostics.
     * You can retrieve those diagnostics with {@code getDiagnostics()} or {@code exportDiagnosticsToCSV()}.
     *
     * @param debug  Enable diagnostics collection
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Measurement variance (R) as a function of horizontal accuracy (m).
     */
    public final double measurementVariance(double accuracyM) {
        // If no accuracy provided, fall back to the current measurement noise
        if (accuracyM <= 0)
            return measurementNoise;
        // Clamp σ_z to [2, 100] m
        double sigmaZ = Math.min(100.0, Math.max(2.0, accuracyM));
        // With σ_z already clamped to [2, 100], R falls in [4, 10000], so the clamp below only
        // restates those bounds. For example, accuracy 15 m gives R = 225.
        double R = sigmaZ * sigmaZ;
        // Clamp R to [4, 10^4]
        return Math.min(10_000.0, Math.max(4.0, R));
    }

    /**
     * Scale R and Q to current speed and accuracy, assigning {@code measurementNoise} (R)
     * and {@code processNoise} (Q)
     *
     * @param speedMps in meters per second.
     * @param accuracy in meters.
     * @param distanceFilter The current config.distanceFilter setting
     */
    public void configureForSpeed(double speedMps, double accuracy, double distanceFilter) {
        // A missing or non-positive accuracy is treated as the 2 m floor. This differs from
        // measurementVariance(), which falls back to the current measurementNoise instead.
        double sigmaZ = (accuracy <= 0.0) ? 2.0 : accuracy;
        sigmaZ = Math.min(100.0, Math.max(2.0, sigmaZ));
        double R = sigmaZ * sigmaZ;
        // This overwrites any drift that process() applied to measurementNoise on earlier calls.
        measurementNoise = Math.min(10_000.0, Math.max(4.0, R));

        double base;
        // Speed bands below 3 m/s, below 20 m/s and above give a base σ_a of 1.0, 2.0 or 3.5.
        if      (speedMps <  3.0) base = 1.0;
        else if (speedMps < 20.0) base = 2.0;
        else                      base = 3.5;

        // The distance filter is floored at 5 m, so dfTerm is at least 1.5. For example, a
        // distanceFilter of 50 gives dfTerm 15, Q = 225.
        double dfTerm = 0.3 * Math.max(distanceFilter, 5.0);
        double sigmaA = Math.max(base, dfTerm);   // m/s^2
        // sigmaA can never be below 1.5 here, so this floor and the Q floor of 0.1 below never
        // take effect.
        if (sigmaA < 1.0) sigmaA = 1.0;

        double Q = sigmaA * sigmaA;               // (m/s^2)^2
        if (Q < 0.1) Q = 0.1;                     // ~0.3 m/s^2
        // Q is capped at 400, which is σ_a = 20. A distanceFilter above about 66.7 m therefore
        // always yields Q = 400.
        processNoise = Math.min(400.0, Q);        // ~20 m/s^2
    }

    /// Process single observation, update the diagnostics
    public double process(double measurement, double accuracy) {
        // The first sample after construction or reset() replaces the estimate outright, with no
        // blending against the prior value.
        if (needsSeed) {
            needsSeed = false; // consume seed once
            double priorX = estimate;
            estimate = measurement; // snap once
            // After a seed, P is the measurement variance of that sample, so the next update
            // weighs the seed by its own accuracy.
            covariance = measurementVariance(accuracy);
            if (debug) {
                diagnostics.add(new DiagnosticsEntry(
                    System.currentTimeMillis(),
                    measurement,
                    accuracy,
                    1.0,               // K treated as 1 on seed
                    priorX,
                    estimate,
                    processNoise,      // Q at time of call
                    covariance,        // current R
                    measurement - priorX, // y
                    covariance,        // S for seeds
                    0.0                // NIS
                ));
                // Removing index 0 shifts the whole list, so each trim costs O(n) for up to 1000
                // entries.
                if (diagnostics.size() > MAX_DIAGNOSTICS) diagnostics.remove(0);
            }
            return estimate;
        }

        // Capture state prior to measurement update
        double priorP = covariance + processNoise;  // P_- = P_+ + Q
        double priorX = estimate;                   // x_-
        double y      = measurement - priorX;       // innovation
        // R comes from this sample's accuracy, not from the adapted measurementNoise field.
        double R      = measurementVariance(accuracy); // current R

        double S = priorP + R;                      // innovation covariance
        double gain = priorP / S;                   // K

        // Update estimate and covariance
        estimate = priorX + gain * y;               // x_+
        covariance = (1.0 - gain) * priorP;        // P_+ = (1-K)P_-

        // Adapt R slightly on large/small innovations
        double norm = (y * y) / Math.max(S, 1e-6);  // NIS
        // Between 0.8 and 1.2 measurementNoise is left unchanged. Outside that band it moves 2%
        // per call, bounded to [4, 10000].
        if (norm > 1.2) {
            measurementNoise *= 1.02;
            measurementNoise = Math.min(measurementNoise, 10_000.0);
        } else if (norm < 0.8) {
            measurementNoise = Math.max(measurementNoise * 0.98, 4.0);
        }

        if (debug) {
            diagnostics.add(new DiagnosticsEntry(
                System.currentTimeMillis(),
                measurement,
                accuracy,
                gain,               // K
                priorX,             // x_-
                estimate,           // x_+
                processNoise,       // Q at time of call
                R,                  // R used this step
                y,                  // innovation
                S,                  // S
                norm                // NIS
            ));
            if (diagnostics.size() > MAX_DIAGNOSTICS) diagnostics.remove(0);
        }

        return estimate;
    }
}
