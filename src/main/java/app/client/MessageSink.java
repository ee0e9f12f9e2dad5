package app.client;

/**
 * Target for printed messages, with a way to stop the message loop.
 */
public interface MessageSink {
	/**
	 * Stops the current message loop
	 */
	public void stop();

	/**
	 * Prints the given message to a sink like stdout
	 * 
	 * @param msg The message string
	 */
	public void print(String msg);
}
