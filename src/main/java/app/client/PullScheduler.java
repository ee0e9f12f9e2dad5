/*
 * Plans a task at a clock time or after an optionally repeating delay, and reports its state.
 */
package app.client;

import java.time.LocalDateTime;

public interface PullScheduler {
	
	public void schedule(Runnable task, LocalDateTime time);
	
	public void schedule(Runnable task, long delayMillis, boolean repeat);
	
	public void cancel();
	
	public void reset();
	
	public ScheduleState getState();
	
}
