/*
 * Holds two hook sets and hands out the alternate set while useAlternate is set, otherwise the
 * default set.
 */
package app.client;

public class Customizations {
	private DefaultHooks defaultHooks;
	private DefaultHooks alternateHooks;

	/**
	 * Volatile, so a change made on another thread is seen by the next getHooks call.
	 */
	protected volatile boolean useAlternate = false;

	public Customizations(final DefaultHooks defaultHooks,
			final DefaultHooks alternateHooks) {
		this.defaultHooks = defaultHooks;
		this.alternateHooks = alternateHooks;
	}

	public final DefaultHooks getHooks() {
		if (this.useAlternate) {
			return this.alternateHooks;
		}
		return this.defaultHooks;
	}

	public final void resetHooks() {
		this.useAlternate = false;
		getHooks();
	}
}
