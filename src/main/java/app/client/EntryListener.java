package app.client;

/**
 * Implemented by ApiClient, whose refresh reschedules only when the upcoming entries changed.
 */
public interface EntryListener {

	/**
	 * This marks the beginning of the offline syncronization of all listeners. They should schedules
	 * the next syncronization.
	 */
	public void refresh();

}
