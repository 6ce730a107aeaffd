/*
 * Turns a batch of platform geofence transitions into persisted geofence locations and posted
 * GeofenceEvents, but only after each trigger passes a GeofenceTriggerGate check.
 * handleGeofencingEvent sorts each triggering geofence by the gate's verdict: it is ignored,
 * synthesized as an ENTER-then-EXIT pair, deferred for a fresh fix, handled as a polygon
 * container, or dispatched directly. Deferred geofences are re-checked by
 * processDeferredTransitions once getCurrentPosition reports a confirm location, using the same
 * gate and the event-time last good location. dispatchGeofenceTransition is the shared sink that
 * writes entry state, persists a TSLocation and posts to the EventBus, while two helpers log
 * distance diagnostics. The caller's onComplete runs either on a synchronous exit or from the
 * confirm callback.
 */
package com.dorbefen.locationmanager.geofence;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.data.GeofenceStore;
import com.dorbefen.locationmanager.data.LocationStore;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.event.LocationUpdate;
import com.dorbefen.locationmanager.location.TSGeofenceTriggerRequest;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.util.TSEventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

/**
 * Geofence transition processor.
 *
 * <p>Applies the full trust gate ({@link GeofenceTriggerGate}) before dispatching
 * {@code GeofenceEvent}s, with async confirm-location resolution when the gate
 * does not trust the trigger location.</p>
 */
public final class GeofencingProcessor {
    /**
     * Holds only static methods, so no instance is ever created.
     */
    private GeofencingProcessor() {}

    /**
     * Delegates to {@link #processDeferredTransitions}.
     */
    public static void processDeferredConfirm(Context context,
                                              GeofenceTriggerGate gate,
                                              List<TSGeofence> deferredTriggered,
                                              int geofenceTransition,
                                              Location confirmLocation,
                                              Location lastGoodLocation) {
        // Passes every argument straight through in the same order, so both entry points behave
        // identically.
        processDeferredTransitions(
                context,
                gate,
                deferredTriggered,
                geofenceTransition,
                confirmLocation,
                lastGoodLocation
        );
    }

    /**
     * Process ENTER/EXIT/DWELL transitions after an async confirm location has been obtained.
     */
    public static void processDeferredTransitions(Context context,
                                                  GeofenceTriggerGate gate,
                                                  List<TSGeofence> deferredTriggered,
                                                  int geofenceTransition,
                                                  Location confirmLocation,
                                                  Location lastGoodLocation) {
        // A null confirm fix drops the whole deferred batch at once; no geofence in it is
        // re-checked or dispatched.
        if (confirmLocation == null) {
            TSLog.logger.warn(TSLog.warn("Deferred geofence confirm-location returned null; ignoring deferred transitions"));
            return;
        }

        // Prefers the last good location captured when the event arrived; only when that is null
        // does it ask the location manager for one now.
        Location refLocation = lastGoodLocation != null
                ? lastGoodLocation
                : TSLocationManager.getInstance(context).getLastGoodLocationNow();
        // Read once before the loop, so every deferred geofence in this batch is judged with the
        // same moving flag.
        boolean isMoving = TSConfig.getInstance(context).getIsMoving();

        for (TSGeofence tsGeofence : deferredTriggered) {
            // Re-interrogate with the confirming location.
            GeofenceTriggerGate.Result confirmResult = gate.interrogate(
                    geofenceTransition,
                    confirmLocation,
                    refLocation,
                    tsGeofence,
                    isMoving
            );

            // Only TRUST_TRIGGER leads to a dispatch; any other verdict, including another
            // deferral or a synthesize verdict, is logged and skipped, because this method
            // schedules no further confirm.
            if (confirmResult.verdict != GeofenceTriggerGate.Verdict.TRUST_TRIGGER) {
                StringBuilder sb = new StringBuilder();
                sb.append(TSLog.header("Ignoring deferred geofence transition after confirm"));
                sb.append(TSLog.boxRow("id=" + tsGeofence.getIdentifier()));
                sb.append(TSLog.boxRow("transition=" + geofenceTransition));
                sb.append(TSLog.boxRow("verdict=" + confirmResult.verdict));
                sb.append(TSLog.boxRow("reason=" + confirmResult.reason));
                sb.append(TSLog.boxRow("📍 Confirm=" + confirmLocation));
                if (refLocation != null) {
                    sb.append(TSLog.boxRow("📍 LastGood=" + refLocation));
                }
                sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                TSLog.logger.warn(sb.toString());
                continue;
            }

            // Dispatches with the confirm fix as the trigger location, so the persisted TSLocation
            // and the posted event carry the confirm coordinates rather than the platform's
            // original trigger location.
            dispatchGeofenceTransition(context, tsGeofence, geofenceTransition, confirmLocation, refLocation);
        }
    }

    /**
     * Process a geofencing event.
     *
     * @param context   Context.
     * @param event     The GeofencingEvent.
     * @param onComplete Called when all geofence processing (including deferred confirms) is done.
     */
    public static void handleGeofencingEvent(final Context context,
                                             GeofencingEvent event,
                                             final Runnable onComplete) {
        // Every synchronous return in this method calls onComplete before returning; only the
        // deferred path hands that duty to the location callback.
        if (event.hasError()) {
            TSLog.logger.warn(TSLog.warn("Geofencing error: " + event.getErrorCode()));
            // Reset: 1000 = GEOFENCE_NOT_AVAILABLE
            if (event.getErrorCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                // Only this one error code resets the geofence manager; other errors are logged
                // and processing ends.
                TSGeofenceManager.getInstance(context).reset();
            }
            onComplete.run();
            return;
        }
        if (event.getTriggeringGeofences() == null) {
            TSLog.logger.warn(TSLog.warn("GeofencingEvent.getTriggeringGeofences() returned null <IGNORED>"));
            onComplete.run();
            return;
        }

        // Anything other than ENTER, EXIT or DWELL ends processing with no log, so the switch
        // below always matches a case and transitionName never stays UNKNOWN.
        int transition = event.getGeofenceTransition();
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER
                && transition != Geofence.GEOFENCE_TRANSITION_EXIT
                && transition != Geofence.GEOFENCE_TRANSITION_DWELL) {
            onComplete.run();
            return;
        }

        String transitionName = "UNKNOWN";
        // rawSoundId is played for directly queued and synthesized geofences; polygon containers
        // play their own chime names instead.
        String rawSoundId = "";
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                transitionName = "ENTER"; rawSoundId = "tslocationmanager_beep_trip_up_dry"; break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                transitionName = "EXIT"; rawSoundId = "tslocationmanager_beep_trip_dry"; break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                transitionName = "DWELL"; rawSoundId = "tslocationmanager_beep_trip_up_echo"; break;
        }

        StringBuilder log = new StringBuilder();
        log.append(TSLog.header("Geofencing Event: " + transitionName));

        TSGeofenceManager geofenceManager = TSGeofenceManager.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        // A fresh gate is built per event with fixed option values; the confirm callback captures
        // this same instance, so deferred geofences are re-judged under identical options.
        GeofenceTriggerGate.Options options = new GeofenceTriggerGate.Options();
        options.outlierOutsideByM = 500.0F;
        options.minMarginM = 50.0F;
        options.maxAwfulAccuracyM = 200.0F;
        GeofenceTriggerGate gate = new GeofenceTriggerGate(options, config.geo());

        Location triggerLocation = event.getTriggeringLocation();
        // Captured once per event and reused for every geofence here and for the deferred
        // re-check, even if a newer location arrives meanwhile.
        Location lastGoodLocation = locationManager.getLastGoodLocationNow();

        GeofenceStore store = GeofenceStore.getInstance(context);
        // handledGeofences collects the entries removed from triggeringGeofences at the end; the
        // other three lists decide whether a geofence is dispatched now, as a synthesized pair, or
        // after the confirm fix.
        ArrayList<Geofence> handledGeofences = new ArrayList<>();
        ArrayList<TSGeofence> triggered = new ArrayList<>();
        ArrayList<TSGeofence> deferredTriggered = new ArrayList<>();
        ArrayList<TSGeofence> synthesizedTriggered = new ArrayList<>();
        List<Geofence> triggeringGeofences = event.getTriggeringGeofences();
        boolean didLogTransition = false;

        for (Geofence geofence : triggeringGeofences) {
            // An id the store doesn't know is unregistered from the platform client by its request
            // id and skipped; it is not added to handledGeofences, so it stays in the list after
            // removeAll.
            TSGeofence tsGeofence = store.find(geofence.getRequestId());
            if (tsGeofence == null) {
                GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
                ArrayList<String> ids = new ArrayList<>();
                ids.add(geofence.getRequestId());
                geofencingClient.removeGeofences(ids);
                TSLog.logger.error(TSLog.warn("Failed to find Geofence: " + geofence.getRequestId()));
                continue;
            }

            // Runs before interrogate so the gate reads the geofence's entry state after any stale
            // pending exit has been normalized.
            tsGeofence.normalizePendingExitIfStale(store, "GeofencingService");

            GeofenceTriggerGate.Result result = gate.interrogate(
                    transition, triggerLocation, lastGoodLocation,
                    tsGeofence, config.getIsMoving());

            // Duplicate ENTER while already inside.
            if (result.verdict == GeofenceTriggerGate.Verdict.IGNORE_DUPLICATE_ENTER) {
                StringBuilder sb = new StringBuilder();
                sb.append(TSLog.header("Ignoring duplicate geofence ENTER (already inside)"));
                sb.append(TSLog.boxRow("id=" + tsGeofence.getIdentifier()));
                sb.append(TSLog.boxRow("entryState=" + TSGeofence.EntryState.fromInt(tsGeofence.getEntryState())));
                if (triggerLocation != null) sb.append(TSLog.boxRow("📍 Trigger=" + triggerLocation));
                sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                TSLog.logger.warn(sb.toString());
                // Marked handled but produces no event, no sound and no state change.
                handledGeofences.add(geofence);
                continue;
            }
            if (result.verdict == GeofenceTriggerGate.Verdict.IGNORE_SPURIOUS_EXIT_NEVER_ENTERED) {
                StringBuilder sb = new StringBuilder();
                sb.append(TSLog.header("Ignoring spurious geofence EXIT (never entered)"));
                sb.append(TSLog.boxRow("id=" + tsGeofence.getIdentifier()));
                sb.append(TSLog.boxRow("entryState=" + TSGeofence.EntryState.fromInt(tsGeofence.getEntryState())));
                sb.append(TSLog.boxRow("reason=" + result.reason));
                if (result.eval != null) {
                    sb.append(TSLog.boxRow(String.format(
                            "dist=%.1fm radius=%.1fm acc=%.1fm outsideBy=%.1fm",
                            result.eval.distM, result.eval.radiusM,
                            result.eval.accM, result.eval.outsideByM)));
                }
                if (triggerLocation != null) sb.append(TSLog.boxRow("📍 Trigger=" + triggerLocation));
                if (lastGoodLocation != null) sb.append(TSLog.boxRow("📍 Current=" + lastGoodLocation));
                sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                TSLog.logger.warn(sb.toString());
                // Like the duplicate ENTER case, this ends with no event and no state change.
                handledGeofences.add(geofence);
                continue;
            }

            // Missed ENTER: synthesize the transit from an EXIT-only delivery.
            if (result.verdict == GeofenceTriggerGate.Verdict.SYNTHESIZE_MISSED_TRANSIT) {
                StringBuilder sb = new StringBuilder();
                sb.append(TSLog.header("Synthesizing missed-ENTER transit (EXIT-only delivery)"));
                sb.append(TSLog.boxRow("id=" + tsGeofence.getIdentifier()));
                sb.append(TSLog.boxRow("entryState=" + TSGeofence.EntryState.fromInt(tsGeofence.getEntryState())));
                if (result.eval != null) {
                    sb.append(TSLog.boxRow(String.format(
                            "dist=%.1fm radius=%.1fm acc=%.1fm outsideBy=%.1fm",
                            result.eval.distM, result.eval.radiusM,
                            result.eval.accM, result.eval.outsideByM)));
                }
                if (triggerLocation != null) sb.append(TSLog.boxRow("📍 Trigger=" + triggerLocation));
                sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                TSLog.logger.info(sb.toString());
                TSMediaPlayer.getInstance().debug(context, rawSoundId);
                handledGeofences.add(geofence);
                // Queued rather than dispatched now; after the loop it is dispatched as ENTER
                // followed by EXIT, both carrying the original trigger location.
                synthesizedTriggered.add(tsGeofence);
                didLogTransition = true;
                continue;
            }

            // Async confirm-location path.
            if (result.verdict == GeofenceTriggerGate.Verdict.DEFER_CONFIRM_LOCATION) {
                StringBuilder sb = new StringBuilder();
                sb.append(TSLog.header("Deferring geofence transition (untrusted trigger location)"));
                sb.append(TSLog.boxRow("id=" + tsGeofence.getIdentifier()));
                sb.append(TSLog.boxRow("transition=" + transitionName));
                if (result.eval != null) {
                    sb.append(TSLog.boxRow(String.format(
                            "dist=%.1fm radius=%.1fm acc=%.1fm outsideBy=%.1fm",
                            result.eval.distM, result.eval.radiusM,
                            result.eval.accM, result.eval.outsideByM)));
                }
                if (triggerLocation != null) sb.append(TSLog.boxRow("📍 Trigger=" + triggerLocation));
                if (lastGoodLocation != null) sb.append(TSLog.boxRow("📍 LastGood=" + lastGoodLocation));
                sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                TSLog.logger.warn(sb.toString());

                // EXIT: provisionally mark PENDING_EXIT before deferred confirm.
                if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    // Only EXIT is marked ahead of the confirm; ENTER and DWELL keep their current
                    // state until the re-check. The false second argument is the same
                    // notify-on-entry override that dispatchGeofenceTransition passes.
                    tsGeofence.setState(TSGeofence.EntryState.PENDING_EXIT, false, store);
                }

                handledGeofences.add(geofence);
                // The confirm callback later reads this same list, so what is added here is
                // exactly what gets re-checked.
                deferredTriggered.add(tsGeofence);
                continue;
            }

            // Trust the trigger as-is (TRUST_TRIGGER verdict)
            if (tsGeofence.isPolygon()) {
                // Polygon containers never reach dispatchGeofenceTransition, so this method starts
                // or stops their monitoring but does not write their entry state.
                handledGeofences.add(geofence);

                if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    TSMediaPlayer.getInstance().debug(context, "tslocationmanager_chime_short_on");
                    geofenceManager.startMonitoringPolygon(tsGeofence);
                    log.append(TSLog.boxRow("ENTER containing geofence of Polygon: " + geofence.getRequestId()));
                } else {
                    // Any non-ENTER transition takes this branch, DWELL included, so a DWELL on a
                    // polygon container also stops its monitoring.
                    TSMediaPlayer.getInstance().debug(context, "tslocationmanager_chime_short_off");

                    // If polygon was active, fire a final event before stopping
                    String polygonId = tsGeofence.getIdentifier();
                    // When the polygon is flagged active, the flag is cleared before the final
                    // event fires, and that event carries the platform's original transition code
                    // and trigger location.
                    if (geofenceManager.getPolygonState(polygonId)) {
                        geofenceManager.setPolygonState(polygonId, false);
                        PolygonGeofencingProcessor.fireGeofenceEvent(
                                context, polygonId,
                                event.getTriggeringLocation(),
                                transition
                        );
                    }

                    geofenceManager.stopMonitoringPolygon(tsGeofence.getIdentifier());
                    log.append(TSLog.boxRow("EXIT containing geofence of Polygon: " + geofence.getRequestId()));
                }
                didLogTransition = true;
            } else {
                // Each flag is true only when the transition matches and the geofence opted into
                // that notification, so at most one of the three can be true.
                boolean notifyOnEntry = transition == Geofence.GEOFENCE_TRANSITION_ENTER && tsGeofence.getNotifyOnEntry();
                boolean notifyOnExit = transition == Geofence.GEOFENCE_TRANSITION_EXIT && tsGeofence.getNotifyOnExit();
                boolean notifyOnDwell = transition == Geofence.GEOFENCE_TRANSITION_DWELL && tsGeofence.getNotifyOnDwell();

                if (!notifyOnEntry && !notifyOnExit && !notifyOnDwell) {
                    // With no notification wanted, state is still tracked: ENTER writes INSIDE,
                    // EXIT writes OUTSIDE, DWELL leaves the state alone, and nothing is
                    // dispatched.
                    TSGeofence.EntryState fallbackState = null;
                    if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                        fallbackState = TSGeofence.EntryState.INSIDE;
                    } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        fallbackState = TSGeofence.EntryState.OUTSIDE;
                    }
                    if (fallbackState != null) {
                        tsGeofence.setState(fallbackState, false, store);
                    }
                    handledGeofences.add(geofence);
                } else {
                    TSMediaPlayer.getInstance().debug(context, rawSoundId);
                    log.append(TSLog.boxRow(geofence.getRequestId()));
                    // Not marked handled, so it remains in triggeringGeofences after removeAll,
                    // alongside any unknown ids.
                    triggered.add(tsGeofence);
                    didLogTransition = true;
                }
            }
        }

        // Remove handled geofences only.
        triggeringGeofences.removeAll(handledGeofences);

        // The summary box is logged only when at least one geofence set didLogTransition; ignored
        // and deferred cases log their own boxes instead.
        if (didLogTransition) {
            log.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            TSLog.logger.info(log.toString());
        }

        // Nothing to dispatch now or later: finish without emitting a location update.
        if (triggered.isEmpty() && deferredTriggered.isEmpty() && synthesizedTriggered.isEmpty()) {
            onComplete.run();
            return;
        }

        // One location update per event, sent before any geofence dispatch and only when the
        // platform supplied a trigger location; it is sent even when every geofence was deferred.
        if (triggerLocation != null) {
            TSEventBus.get().emit("locationUpdate", new LocationUpdate(triggerLocation, config.getIsMoving()));
        }

        // Direct dispatches go first, then synthesized pairs; deferred geofences follow only after
        // the confirm fix arrives.
        for (TSGeofence tsGeofence : triggered) {
            dispatchGeofenceTransition(context, tsGeofence, transition, triggerLocation, lastGoodLocation);
        }
        for (TSGeofence tsGeofence : synthesizedTriggered) {
            // ENTER before EXIT: dispatchGeofenceTransition writes INSIDE and then OUTSIDE, so the
            // geofence ends OUTSIDE with two events posted and two locations persisted.
            dispatchGeofenceTransition(context, tsGeofence, Geofence.GEOFENCE_TRANSITION_ENTER, triggerLocation, lastGoodLocation);
            dispatchGeofenceTransition(context, tsGeofence, Geofence.GEOFENCE_TRANSITION_EXIT, triggerLocation, lastGoodLocation);
        }

        // Without deferrals all work is finished synchronously at this point.
        if (deferredTriggered.isEmpty()) {
            onComplete.run();
            return;
        }

        // Async: schedule confirm location.
        locationManager.getCurrentPosition(
                new TSGeofenceTriggerRequest.Builder(context)
                        .setSamples(3)
                        .setPersist(false)
                        .setMaximumAge(1000L)
                        .setDesiredAccuracy(10)
                        .setCallback(new TSLocationCallback() {
                            // Runs the re-check with the confirm fix and completes only
                            // afterwards, so onComplete fires after every trusted deferred
                            // geofence has been dispatched.
                            @Override
                            public void onLocation(LocationEvent locationEvent) {
                                processDeferredTransitions(
                                        context,
                                        gate,
                                        deferredTriggered,
                                        transition,
                                        locationEvent.getLocation(),
                                        lastGoodLocation
                                );
                                onComplete.run();
                            }

                            @Override
                            public void onError(Integer errorCode) {
                                // On failure the whole deferred batch is dropped; an EXIT already
                                // marked PENDING_EXIT keeps that state here.
                                TSLog.logger.warn(TSLog.warn("Geofence confirm-location failed; ignoring deferred transitions code=" + errorCode));
                                onComplete.run();
                            }
                        })
                        .build()
        );
    }

    /**
     * Dispatch a single geofence transition: log the trigger-vs-geofence and
     * trigger-vs-lastgood geometry checks, update geofence state, build the
     * TSLocation + GeofenceEvent, persist, and post to the EventBus.
     */
    public static void dispatchGeofenceTransition(Context context,
                                                  TSGeofence tsGeofence,
                                                  int geofenceTransition,
                                                  Location triggerLocation,
                                                  Location lastGoodLocation) {
        GeofenceStore store = GeofenceStore.getInstance(context);

        // Trigger-vs-geofence-center geometry.
        logTriggerVsGeofence("Trigger vs Geofence center: " + tsGeofence.getIdentifier(),
                geofenceTransition, triggerLocation, tsGeofence);
        // Trigger-vs-last-location geometry for pace/dead-reckon diagnostics.
        logTriggerVsLastLocation("Trigger vs last location: " + tsGeofence.getIdentifier(),
                triggerLocation, lastGoodLocation);

        TSGeofence.EntryState stateToPersist;
        boolean notifyOnEntryOverride = false;
        // ENTER persists INSIDE with the notify-on-entry override set; EXIT persists OUTSIDE;
        // DWELL and any other code rewrite the geofence's current state unchanged.
        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                stateToPersist = TSGeofence.EntryState.INSIDE;
                notifyOnEntryOverride = true;
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                stateToPersist = TSGeofence.EntryState.OUTSIDE;
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
            default:
                stateToPersist = TSGeofence.EntryState.fromInt(tsGeofence.getEntryState());
                break;
        }
        // State is written before the event is built, so the change stays even if building the
        // event fails below.
        tsGeofence.setState(stateToPersist, notifyOnEntryOverride, store);

        // Wraps whatever trigger location was passed in, which for a deferred geofence is the
        // confirm fix.
        TSLocation tsLocation = new TSLocation(context, TSLocation.TYPE_GEOFENCE, triggerLocation);
        tsLocation.addGeofencingEvent(geofenceTransition, tsGeofence);
        try {
            // A JSONException from building the event skips both the persist and the post; the
            // catch only prints and logs it.
            LocationEvent locationEvent = LocationEvent.buildWithTSLocation(tsLocation);
            GeofenceEvent geofenceEvent = new GeofenceEvent(geofenceTransition, tsGeofence, locationEvent);

            // Persist the location.
            LocationStore db = LocationStore.getInstance(context);
            db.persist(tsLocation, false);

            EventBus bus = EventBus.getDefault();
            // Posted to the default EventBus, which is separate from the TSEventBus that carries
            // the location update.
            bus.post(geofenceEvent);
        } catch (JSONException e) {
            e.printStackTrace();
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    /**
     * Diagnostic: trigger location vs geofence center / radius.
     *
     * @param title            Box title (which call site).
     * @param transition       Transition (ENTER/EXIT/DWELL); used to pick the outsideBy/insideBy label only.
     * @param triggerLocation  Location that fired the transition.
     * @param tsGeofence       The fired geofence.
     */
    public static void logTriggerVsGeofence(String title,
                                            int transition,
                                            Location triggerLocation,
                                            TSGeofence tsGeofence) {
        // Nothing is logged when either argument is null.
        if (triggerLocation == null || tsGeofence == null) {
            return;
        }

        Location center = new Location("geofence-center");
        center.setLatitude(tsGeofence.getLatitude());
        center.setLongitude(tsGeofence.getLongitude());

        float distance = triggerLocation.distanceTo(center);
        float radius = tsGeofence.getRadius();
        float accuracy = triggerLocation.hasAccuracy() ? triggerLocation.getAccuracy() : 0f;
        // Closest the true position could be given the fix's accuracy, floored at zero: distance
        // 180 m with accuracy 30 m gives 150 m, while distance 20 m with accuracy 50 m gives 0. A
        // fix without accuracy counts as exact.
        float minDistance = Math.max(0f, distance - accuracy);

        // Negative means the closest possible point lies inside the radius: 150 m against a 200 m
        // radius gives -50 m. The label changes with the transition, but the value is computed the
        // same way for both.
        float delta = minDistance - radius;
        long triggerAgeMs = TSLocationManager.locationAge(triggerLocation);
        String relation = transition == Geofence.GEOFENCE_TRANSITION_ENTER ? "insideBy" : "outsideBy";

        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(title));
        sb.append(TSLog.boxRow("📍 Trigger=" + triggerLocation));
        sb.append(TSLog.boxRow("dist=" + distance + "m radius=" + radius + "m"));
        sb.append(TSLog.boxRow("minPossibleDist=" + minDistance + "m (" + relation + "=" + delta + "m)"));
        sb.append(TSLog.boxRow("triggerAge=" + triggerAgeMs + "ms provider=" + triggerLocation.getProvider()));
        sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        TSLog.logger.info(sb.toString());
    }

    /**
     * Diagnostic: distance + required speed between two locations.
     * Used to detect pace asymmetry between the trigger location and the cached
     * last-good location ("dead reckoning" red flag).
     */
    public static void logTriggerVsLastLocation(String title, Location a, Location b) {
        if (a == null || b == null) {
            return;
        }
        // Pairs closer than 1 m are skipped, so identical or near-identical fixes produce no box
        // at all.
        if (a.distanceTo(b) < 1) {
            return; // avoid noisy near-identical samples (distance < 1m).
        }

        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(title));

        float distanceAB = a.distanceTo(b);

        long aAge = TSLocationManager.locationAge(a);
        sb.append(TSLog.boxRow(
                "A: " + a.getLatitude() + "," + a.getLongitude()
                        + " acc=" + (a.hasAccuracy() ? a.getAccuracy() : "n/a")
                        + " age=" + aAge + "ms provider=" + a.getProvider()
        ));

        // A timestamp of zero or below counts as missing; B's age is then printed as n/a and no
        // speed is computed.
        boolean hasBTime = b.getTime() > 0;
        String bProvider = b.getProvider() != null ? b.getProvider() : "n/a";
        String bAccuracy = b.hasAccuracy() ? String.valueOf(b.getAccuracy()) : "n/a";
        if (hasBTime) {
            long bAge = TSLocationManager.locationAge(b);
            sb.append(TSLog.boxRow(
                    "B: " + b.getLatitude() + "," + b.getLongitude()
                            + " acc=" + bAccuracy
                            + " age=" + bAge + "ms provider=" + bProvider
            ));
        } else {
            sb.append(TSLog.boxRow(
                    "B: " + b.getLatitude() + "," + b.getLongitude()
                            + " acc=" + bAccuracy
                            + " age=n/a provider=" + bProvider
            ));
        }

        // Locale.US keeps the decimal separator a dot whatever the device locale.
        sb.append(TSLog.boxRow(String.format(Locale.US, "distance=%.1fm", distanceAB)));

        if (a.getTime() > 0 && hasBTime) {
            // Positive means A is newer than B; the speed below uses the absolute gap, so the sign
            // only shows order.
            long deltaMs = a.getTime() - b.getTime();
            double dtSec = Math.abs(deltaMs) / 1000.0;
            // Gaps of half a second or less give infinity instead of dividing by a tiny number;
            // otherwise 900 m over 60 s gives 15 m/s, which is 54 km/h.
            double requiredSpeedMps = dtSec > 0.5 ? (distanceAB / dtSec) : Double.POSITIVE_INFINITY;
            double requiredSpeedKph = Double.isFinite(requiredSpeedMps)
                    ? (requiredSpeedMps * 3.6)
                    : Double.POSITIVE_INFINITY;

            sb.append(TSLog.boxRow("Δt(A-B)=" + deltaMs + "ms"));
            if (Double.isFinite(requiredSpeedMps)) {
                sb.append(TSLog.boxRow(String.format(Locale.US,
                        "requiredSpeed=%.2f m/s (%.1f km/h)",
                        requiredSpeedMps,
                        requiredSpeedKph)));
            } else {
                sb.append(TSLog.boxRow("requiredSpeed=∞ (Δt too small)"));
            }
        } else {
            // Reached when either location lacks a positive timestamp, so neither the gap nor the
            // speed is shown.
            sb.append(TSLog.boxRow("Δt(A-B)=n/a (missing timestamp)"));
            sb.append(TSLog.boxRow("requiredSpeed=n/a"));
        }

        sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        TSLog.logger.info(sb.toString());
    }
}
