/*
 * Reads keystrokes one at a time from the raw console on a background thread, edits one line in
 * place with cursor movement, deletion and a history, then splits each finished line into
 * shell-like arguments and hands them to the injected command parser. readLine owns the line
 * editing and the history fields, while the thread built in init loops on readLine, handles the
 * exit and clear words itself and tokenizes everything else. init only builds the thread and does
 * not start it; the loop ends when readLine returns null or the thread is interrupted.
 */
package app.client;

import de.ixvirex.rpdb.headless.console.RawConsoleInput;
import de.ixvirex.rpdb.shared.inject.Inject;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

public class ConsoleInputReader implements Initializable {

	@Inject(targets = "HeadlessAppReader")
	Logger logger;
    @Inject
    MainCommands mainArgs;
    @Inject
    AppCore app;

	public Thread thread;

	/**
	 * Entered lines are keyed 0 to historyCount-1 with no gaps, so history.size() equals
	 * historyCount; historyIndex is the entry last shown by an arrow key, historyCount when none
	 * is shown, or -1 after moving up past the oldest.
	 */
	private HashMap<Integer, String> history = new HashMap<>();
	private int historyCount = 0;
	private int historyIndex = 0;

	@Override
	public final void init() {
		thread = new Thread(() -> {
			while(!Thread.currentThread().isInterrupted()) {
				try {
					// take inputs and write it out again
					String line;
					// A null line means there is no console or input has ended, and that stops the
					// thread.
					if((line = readLine()) == null)
						break;

					// The words are compared in lower case, so EXIT or Cls match too.
					if(line.toLowerCase().equals("exit") || line.toLowerCase().equals("quiet"))
						app.shutdown(0, true);

					if(line.toLowerCase().equals("clear") || line.toLowerCase().equals("cls")) {
						System.out.println("\n-----------------------------------\n\n\n\n");
						// ANSI escape sequences that move the cursor home and then erase the
						// screen.
						System.out.print("\033[H\033[2J");
						System.out.flush();
						continue;
					}

					if(line.isBlank())
						continue;

					LinkedList<String> argsl = new LinkedList<>();
					StringBuilder b = new StringBuilder();
					boolean escape = false;
					int state = 0;
					// Shell-like tokenizer: for example, set 'x y'z yields set and x yz, because a
					// quote inside a word switches state without ending the word, and '' alone
					// yields one empty argument.
					for(int i = 0; i < line.length(); i++) {
						char c = line.charAt(i);
						if(escape) {
							escape = false;
							b.append(c);
							continue;
						}

						// int state:
						// 0 - waiting for beginning of argument
						// 1 - word - if there is a quote, state change to quote, else waiting for whitespace or quote
						// 2 - single quote - wait for another single quote and write all between to a string
						// 3 - double quote - like 2, but backslash escapes a double quote or backslash
						switch(state) {
						case 0:
						case 1:
							switch(c) {
							case '"':
								state = 3;
								continue;
							case '\'':
								state = 2;
								continue;
							// Outside quotes a backslash makes the next character literal,
							// including whitespace or a quote, and opens a word if none was open.
							case '\\':
								escape = true;
								state = 1;
								continue;
							default:
								if(!Character.isWhitespace(c)) {
									b.append(c);
									state = 1;
								} else if(state == 1) {
									argsl.add(b.toString());
									b = new StringBuilder();
									state = 0;
								}
								continue;
							}
						case 2:
							if(c == '\'')
								state = 1;
							else
								b.append(c);
							break;
						case 3:
							if(c == '"') {
								state = 1;
							} else if(c == '\\') {
								i++;
								var c2 = line.charAt(i);
								if(c2 != '"' && c2 != '\\') {
									b.append(c);
									b.append(c2);
								} else {
									b.append(c2);
								}
							} else {
								b.append(c);
							}
							break;
						}
					}
					// A lone backslash at the very end is kept literally.
					if(escape) {
						b.append('\\');
					}
					// State 0 means the last argument was already added at its closing whitespace;
					// any other state still has text, possibly empty, in b.
					if(state != 0)
						argsl.add(b.toString());

					String[] args = argsl.toArray(new String[0]);
					mainArgs.parse(args);
					System.out.println("\n");
				} catch(Exception e) {
					System.out.println(e);
					logger.log("e", e, "Failed to read the input");
				}
			}
		});
	}

	private String readLine() throws IOException {
		// escape gathers, as decimal text, code 27 and each code after it until a branch below
		// recognises the sequence; while it is non-empty, no character is inserted into the line.
		String input = "", escape = "";
		// index of the cursor on the screen
		int cursor = 0;
		// Length of the line before this key, used to blank the old text when the line shrinks.
		int clear = 0;
		int c;
		while((c = RawConsoleInput.read(true)) != RawConsoleInput.NO_CONSOLE && c != -1) {
			clear = input.length();
			if(c == 27)
				escape = "27";
			else if(!escape.equals(""))
				escape += c;

			// Unrecognised sequences are dropped once they grow past ten digits.
			if(escape.length() > 10){
				logger.log("d", "Got a unknown escape charachter: '{0}'", escape);
				escape = "";
			}

			if(c == 3) {
				logger.log("d", "Leaving program because of user pressed CTRL + c");
				System.out.println("Trying to exit....");
				System.exit(0);
			} else if(c == 127 || c == 8) {
				if(cursor > 0) {
					// Removes the character left of the cursor.
					input = input.substring(0, cursor - 1) + input.substring(cursor, input.length());
					cursor--;
				}
			} else if(escape.equals("279151126") || c == 57427) {
				escape = "";
				// Removes the character under the cursor, if there is one.
				if(input.length() > 0 && cursor <= input.length() - 1) {
					input = input.substring(0, cursor) + input.substring(cursor + 1, input.length());
				}
			} else if(c == 10 || c == 13) {
				System.out.println("");
				if(!input.isBlank()) {
					history.put(historyCount, input);
					historyCount++;
					historyIndex = historyCount;
				}
				return input;
			} else if(escape.equals("279165") || c == 57416) { // arrow up
				escape = "";
				// Example with two entries and historyIndex 2: up shows entry 1, then entry 0; a
				// third up clears the line and sets -1, and down from -1 shows entry 0 again.
				if(historyIndex > 0) {
					historyIndex--;
					input = history.get(historyIndex);
					cursor = input.length();
				} else {
					input = "";
					historyIndex = -1;
					cursor = 0;
				}
			} else if(escape.equals("279166") || c == 57424) { // arrow down
				escape = "";
				if(historyIndex < history.size() - 1) {
					historyIndex++;
					input = history.get(historyIndex);
					cursor = input.length();
				} else {
					input = "";
					historyIndex = historyCount;
					cursor = 0;
				}
			} else if(escape.equals("279167") || c == 57421) {
				// arrow right
				escape = "";
				if(cursor < input.length())
					cursor++;
			} else if(escape.equals("279168") || c == 57419) {
				// arrow left
				escape = "";
				if(cursor > 0)
					cursor--;
			} else if(escape.equals("")) {
				// Ordinary keys are inserted at the cursor position, not appended.
				input = input.substring(0, cursor) + Character.toString(c) + input.substring(cursor, input.length());
				cursor++;
			}

			// redraw the line: blank out the old input, print the new one and move the cursor back
			System.out.print("\r" + " ".repeat(clear));
			System.out.print("\r" + input);
			// Reprinting only the text left of the cursor leaves the terminal cursor at the edit
			// position.
			System.out.print("\r" + input.substring(0, cursor));
		}

		// Reached when no console exists or input ends; it sleeps 100 seconds, then returns null,
		// which ends the reading thread.
		logger.log("i", "No console is available");
		logger.log("d", "Blocking input because no console is available...");
		try {
			Thread.sleep(100000);
		} catch(Exception ss) { }

		return null;
	}
}
