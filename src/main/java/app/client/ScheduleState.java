/*
 * States a PullScheduler reports; ApiClient plans a push only when not PLANNED.
 */
package app.client;

public enum ScheduleState {
    PLANNED, EXECUTED,
    CANCELED, NOT_SET
}
