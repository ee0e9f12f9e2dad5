package app.client;

import java.time.LocalDateTime;

public interface PullScheduler {
	
	public void scheduleAt(Runnable task, LocalDateTime time);
	
	public void scheduleAfter(Runnable task, long delay, boolean asMillis);
	
	public void cancel();
	
	public void clear();
	
	/**
	 * ApiClient relies on PLANNED here while a task still waits.
	 */
	public ScheduleState getState();
	
}
