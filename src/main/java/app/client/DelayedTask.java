package app.client;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Holds at most one planned task; each new schedule cancels the previous one.
 */
public class DelayedTask implements PullScheduler {
    private volatile ScheduleState state = ScheduleState.NOT_SET;
    private volatile ScheduledFuture<?> future = null;
    /**
     * Plans every task of this schedule; its one thread is started with the first plan
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * If the state is set to planned, this holds the task
     */
    private volatile Runnable task = null;

    /**
     * Plans the provided task in the future at the given localtime
     */
    @Override
    public final synchronized void schedule(Runnable newTask, LocalDateTime when) {
        // A time in the past gives a negative delay, so the task runs at once.
        schedule(newTask, ChronoUnit.MILLIS.between(LocalDateTime.now(), when), false);
    }

    /**
     * Plans the provided task in delayMillis milliseconds
     */
    @Override
    public final synchronized void schedule(Runnable newTask, long delayMillis, boolean repeat) {
        // Resetting first stops the previous future without interrupting it, so only one is ever
        // planned.
        reset();

        // A delay of 100 ms or less runs the task at once without an executor.
        if (delayMillis <= 100) {
            runTask(newTask);
            return;
        }

        if (!repeat) {
            future = executor.schedule(() -> {
                runTask(newTask);
            }, delayMillis, TimeUnit.MILLISECONDS);
        } else {
            // For repeating tasks the first run and the period are both delayMillis.
            future = executor.scheduleAtFixedRate(() -> {
                runTask(newTask);
                // Periodic tasks stay planned after each run
                state = ScheduleState.PLANNED;
            }, delayMillis, delayMillis, TimeUnit.MILLISECONDS);
        }

        task = newTask;
        state = ScheduleState.PLANNED;
    }

    /**
     * Cancels the task and interrupts it if it is running
     */
    @Override
    public final synchronized void cancel() {
        if (future != null) {
            // Unlike reset, this interrupts a running task.
            future.cancel(true);
        }
        future = null;
        state = ScheduleState.CANCELED;
    }

    /**
     * Sets the state back to NOT_SET and cancels the active executor
     */
    @Override
    public final synchronized void reset() {
        if (future != null) {
            future.cancel(false);
        }
        future = null;
        state = ScheduleState.NOT_SET;
    }

    /**
     * Brings the task into a new thread to finish the excecution on its own
     */
    private synchronized void runTask(Runnable task) {
        // The state turns EXECUTED once the task is handed to its own thread, not when it
        // finishes.
        state = ScheduleState.EXECUTED;
        new Thread(task).start();
    }

    /**
     * Returns the current state of this schedule
     */
    @Override
    public final synchronized ScheduleState getState() {
        return state;
    }
}
