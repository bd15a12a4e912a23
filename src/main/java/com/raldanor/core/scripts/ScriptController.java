/*
 * Runs one bot script at a time on a single daemon scheduler thread, moving it between running,
 * paused, stopped and error states and calling its lifecycle hooks. start stops any current
 * script, bumps a run counter and schedules the loop. Each loop iteration calls onLoop and
 * reschedules itself at the returned delay only while the same run is still running. Lifecycle
 * methods change shared state under the controller's lock, while state, stop reason and runtime
 * are read from volatile fields without locking. Scripts reach the server, action policy, log and
 * tracker through a context built for each hook call.
 */
package com.raldanor.core.scripts;

import com.raldanor.api.BotScript;
import com.raldanor.api.ScriptConfig;
import com.raldanor.api.ScriptContext;
import com.raldanor.api.ScriptLoopResult;
import com.raldanor.api.ScriptState;
import com.raldanor.api.RaldaNorApi;
import com.raldanor.core.ActionPolicy;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameState;
import com.raldanor.core.LogSink;
import com.raldanor.core.ServerAdapter;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.tracker.TrackerSink;
import com.raldanor.core.tracker.TrackerState;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.ui.SessionProperties;

public final class ScriptController implements AutoCloseable {
    /**
     * One thread means at most one loop iteration runs at once; as a daemon it does not keep the
     * JVM alive.
     */
    private final ScheduledExecutorService scheduler =
        Executors.newSingleThreadScheduledExecutor(runnable -> {
            var thread = new Thread(runnable, "raldanor-script-loop");
            thread.setDaemon(true);
            return thread;
        });
    final ActionPolicy policy = new ActionPolicy();
    final LogSink log;
    private final Runnable onChange;
    final TrackerSink tracker;

    private BotScript script;
    private ServerAdapter adapter;
    /**
     * Empty until the first start; stop leaves the last config in place.
     */
    private ScriptConfig config = new ScriptConfig(Map.of());
    private ScheduledFuture<?> loopTask;
    // Counts starts, so an iteration still running from an earlier start can tell it was replaced.
    private long run;
    /**
     * The volatile fields let state(), stopReason() and runtimeMillis() read without taking the
     * lock.
     */
    private volatile ScriptState scriptState = ScriptState.STOPPED;
    /**
     * Blank means no stop was requested; requestStop sets it and only start clears it.
     */
    volatile String stopMessage = "";
    /**
     * Time from earlier running stretches; startedAtMillis marks the current stretch and is 0
     * while not timing.
     */
    private volatile long accumulatedMillis;
    private volatile long startedAtMillis;

    public ScriptController(LogSink log, Runnable onChange) { this(log, onChange, state -> {}); }

    public ScriptController(LogSink log, Runnable onChange, TrackerSink tracker) {
        this.log = log;
        this.onChange = onChange;
        // A null tracker becomes a no-op so later update calls need no null check.
        this.tracker = tracker == null ? state -> {} : tracker;
    }

    public synchronized void start(BotScript selectedScript, ServerAdapter serverAdapter,
                                   java.util.Map<String, String> scriptConfig) {
        var nextScript = Objects.requireNonNull(selectedScript, "script");
        var nextAdapter = Objects.requireNonNull(serverAdapter, "adapter");
        // Checked before stop(), so a denied start leaves any running script untouched.
        if (!SessionProperties.isPermitted("script.run")) {
            log.warn(nextScript.manifest().id(), "RaldaNor auth does not allow script execution.");
            return;
        }
        stop();
        // Bumped after stop() so an iteration of the old script still inside onLoop sees a
        // different run and will not reschedule.
        run++;
        script = nextScript;
        adapter = nextAdapter;
        config = new ScriptConfig(scriptConfig);
        stopMessage = "";
        accumulatedMillis = 0;
        startedAtMillis = System.currentTimeMillis();
        scriptState = ScriptState.RUNNING;
        tracker.update(TrackerState.disabled());
        notifyChanged();
        try {
            selectedScript.onStart(createContext(selectedScript, serverAdapter, config));
        } catch (Exception | LinkageError exception) {
            // onStart failure leaves state ERROR with no loop, but script and adapter stay set so
            // a later stop still calls onStop.
            handleFailure(selectedScript, exception);
            return;
        }
        log.info(selectedScript.manifest().id(), "Script started.");
        scheduleNext(0);
    }

    public synchronized void pause() {
        if (scriptState != ScriptState.RUNNING || script == null) return;
        // Must run while the state is still RUNNING, since it only adds time then; started at 1000
        // and paused at 4000 adds 3000.
        accumulateRuntime();
        scriptState = ScriptState.PAUSED;
        // cancel(false) does not interrupt an iteration already inside onLoop; that iteration's
        // recheck sees PAUSED and does not reschedule.
        cancelLoop();
        var activeScript = script;
        try {
            activeScript.onPause(createContext(activeScript, adapter, config));
        } catch (Exception | LinkageError exception) {
            // The state becomes ERROR, yet the paused log and change notice below still follow.
            handleFailure(activeScript, exception);
        }
        log.info(activeScript.manifest().id(), "Script paused.");
        notifyChanged();
    }

    public synchronized void resume() {
        if (scriptState != ScriptState.PAUSED || script == null) return;
        // Opens a new timing stretch; accumulatedMillis keeps the time from before the pause.
        startedAtMillis = System.currentTimeMillis();
        scriptState = ScriptState.RUNNING;
        var activeScript = script;
        try {
            activeScript.onResume(createContext(activeScript, adapter, config));
        } catch (Exception | LinkageError exception) {
            handleFailure(activeScript, exception);
            return;
        }
        log.info(activeScript.manifest().id(), "Script resumed.");
        notifyChanged();
        scheduleNext(0);
    }

    /**
     * Safe to call in any state, including with no script loaded, in which case only the tracker
     * and fields are reset.
     */
    public synchronized void stop() {
        cancelLoop();
        var activeScript = script;
        var activeAdapter = adapter;
        var activeConfig = config;
        if (activeScript != null) {
            try {
                activeScript.onStop(createContext(activeScript, activeAdapter, activeConfig));
            } catch (Exception | LinkageError exception) {
                // A failing onStop is only logged; the stop still completes.
                log.error(activeScript.manifest().id(), "Script stop failed", exception);
            }
            log.info(activeScript.manifest().id(), "Script stopped.");
        }
        tracker.update(TrackerState.disabled());
        script = null;
        adapter = null;
        scriptState = ScriptState.STOPPED;
        accumulatedMillis = 0;
        startedAtMillis = 0;
        notifyChanged();
    }

    public ScriptState state() { return scriptState; }

    public String stopReason() { return stopMessage; }

    public long runtimeMillis() {
        var runtime = accumulatedMillis;
        var started = startedAtMillis;
        if (scriptState == ScriptState.RUNNING && started > 0) {
            // With 3000 accumulated and a stretch started at 10000, a read at 12500 gives 5500;
            // max guards against the clock stepping back.
            runtime += Math.max(0, System.currentTimeMillis() - started);
        }
        return runtime;
    }

    @Override
    public void close() {
        stop();
        // shutdownNow interrupts an iteration in progress, and after it the scheduler rejects new
        // tasks, so the controller cannot start again.
        scheduler.shutdownNow();
    }

    /**
     * Called only with the lock held; cancelling first keeps at most one task queued.
     */
    private void scheduleNext(long delayMillis) {
        cancelLoop();
        loopTask = scheduler.schedule(this::runLoop, delayMillis, TimeUnit.MILLISECONDS);
    }

    private void runLoop() {
        BotScript activeScript;
        ServerAdapter activeAdapter;
        ScriptConfig activeConfig;
        long activeRun;
        // Snapshot under the lock, then onLoop runs outside it so pause, stop or requestStop are
        // not blocked by a long iteration.
        synchronized (this) {
            activeScript = script;
            activeAdapter = adapter;
            activeConfig = config;
            activeRun = run;
        }
        if (activeScript == null || activeAdapter == null || scriptState != ScriptState.RUNNING)
            return;
        try {
            var result = activeScript.onLoop(
                createContext(activeScript, activeAdapter, activeConfig));
            // Rechecked because the script may have paused or stopped, for example via
            // requestStop, during onLoop, or another script may have started. Rescheduling then
            // would restart it or run the new script at this one's delay.
            synchronized (this) {
                if (run == activeRun && scriptState == ScriptState.RUNNING) scheduleNext(result.delayMillis());
            }
        } catch (Exception | LinkageError exception) {
            synchronized (this) {
                // A failure of a replaced script is logged but leaves the script now running alone.
                if (run == activeRun) handleFailure(activeScript, exception);
                else log.error(activeScript.manifest().id(), "Script failed", exception);
            }
        }
    }

    private ScriptContextImpl createContext(BotScript activeScript, ServerAdapter activeAdapter,
                                            ScriptConfig activeConfig) {
        return new ScriptContextImpl(activeScript, activeAdapter, activeConfig);
    }

    private synchronized void cancelLoop() {
        if (loopTask != null) {
            loopTask.cancel(false);
            loopTask = null;
        }
    }

    /**
     * Keeps script and adapter set, so the ERROR state can still be ended with stop, which calls
     * onStop.
     */
    private synchronized void handleFailure(BotScript failedScript, Throwable failure) {
        accumulateRuntime();
        scriptState = ScriptState.ERROR;
        cancelLoop();
        var scriptId = failedScript == null ? "script" : failedScript.manifest().id();
        log.error(scriptId, "Script failed", failure);
        notifyChanged();
    }

    private void notifyChanged() {
        if (onChange != null) onChange.run();
    }

    /**
     * Callers hold the lock; resetting startedAtMillis to 0 stops the same stretch from being
     * counted twice.
     */
    private void accumulateRuntime() {
        if (scriptState == ScriptState.RUNNING && startedAtMillis > 0) {
            accumulatedMillis += Math.max(0, System.currentTimeMillis() - startedAtMillis);
            startedAtMillis = 0;
        }
    }

    /**
     * Binds one script, adapter and config and shares the controller's policy, log and tracker; a
     * new one, with its own RaldaNorApi, is made for every hook call.
     */
    final class ScriptContextImpl implements ScriptContext {
        private final BotScript script;
        private final ServerAdapter adapter;
        private final ScriptConfig config;
        private final RaldaNorApi api;

        ScriptContextImpl(BotScript script, ServerAdapter adapter, ScriptConfig config) {
            this.script = script;
            this.adapter = adapter;
            this.config = config;
            api = new RaldaNorApi(this);
        }

        @Override public ServerProfile server() { return adapter.profile(); }
        /**
         * Asks the adapter for a fresh snapshot on each call.
         */
        @Override public GameState state() { return adapter.snapshot(); }
        @Override public RaldaNorApi api() { return api; }
        @Override public ScriptConfig config() { return config; }

        @Override
        public ActionResult submit(BotAction action) {
            // Checks run in order: permission, policy, tracker handling, then the adapter; each
            // early return skips the rest.
            if (!SessionProperties.isPermitted("script.run")) {
                requestStop("RaldaNor auth expired");
                return ActionResult.rejected("RaldaNor auth expired");
            }
            var validation = policy.validate(action);
            if (!validation.accepted()) {
                log.warn(script.manifest().id(), validation.message());
                return validation;
            }
            // Tracker actions update the tracker only and never reach the adapter.
            if (action.type() == ActionType.TRACKER) {
                var trackerState = TrackerState.fromAction(action);
                tracker.update(trackerState);
                return ActionResult.accepted(
                    trackerState.enabled() ? "tracker updated" : "tracker cleared");
            }
            var result = adapter.execute(action);
            // Results of paint actions are returned but not logged.
            if (action.type() != ActionType.SCRIPT_PAINT)
                log.info(script.manifest().id(), result.message());
            return result;
        }

        @Override public void log(String message) { log.info(script.manifest().id(), message); }
        /**
         * Sets the message before stop(), which does not clear it, so stopReason() still reports
         * it afterwards; called from onLoop, the recheck then sees STOPPED.
         */
        @Override public void requestStop(String reason) {
            stopMessage = reason;
            log.warn(script.manifest().id(), "Stop requested: " + reason);
            stop();
        }
        @Override
        public boolean stopRequested() { return !stopMessage.isBlank(); }
    }
}
