package app.client;

import java.util.ArrayList;

/**
 * Class to make the input validation less complex. It keeps the message key of the last failed check and its arguments,
 * which are translated with {@code Translations.translate}.
 */
public final class Validator {
	/**
	 * Arguments for the message; they are translated together with it.
	 */
	public ArrayList<String> errors = new ArrayList<>();
	/**
	 * Key of the last failed check; null means all checks passed.
	 */
	public String message;

	/**
	 * This method builds the validation message.
	 * 
	 * @return The translated message or null, if no check failed
	 */
	public final String build() {
		if (this.message == null) {
			return null;
		}
		return Translations.translate(this.message, this.errors.toArray(new String[this.errors.size()]));
	}

	public final Validator requireValue(final Object obj,
			final String msg) {
		if (obj == null) {
			this.message = msg;
		}

		return this;
	}

	public final Validator requireNonBlank(final String str,
			final String msg) {
		if (str == null || str.isBlank()) {
			this.message = msg;
		}

		return this;
	}

	/**
	 * Sets the message when neither of the first two values is null
	 * 
	 * @param msg The message key
	 * @param values The values to check
	 * @return This validator
	 */
	public final Validator checkNullPair(final String msg,
			final Object[] values) {
		int fail = 0;

		for (int i = 0; i < 2; i++) {
			if (values[i] == null) {
				fail++;
			}
		}

		// The message is set only when no value is null, i.e. fail is 0.
		if (fail == 1) {
			return this;
		}
		if (fail == 2) {
			return this;
		}
		this.message = msg;
		return this;
	}
}
