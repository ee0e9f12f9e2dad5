/*
 * The channel services use to report errors and successes and to clear output.
 */
package app.client;

public interface ResponseHandler {
	void showError(String msg);

	void showSuccess(String msg);

	void showInfo(String msg);

	String readInput();

	void clearOutput();

}
