package app.client;

/**
 * Target for printed messages, with a way to print the help of its commands.
 */
public interface MessageSink {
	/**
	 * Prints the help of the commands
	 */
	public void printHelp();

	/**
	 * Prints the given message to a sink like stdout
	 * 
	 * @param msg The message string
	 */
	public void print(String msg);
}
