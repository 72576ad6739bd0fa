package CyvoVel;

/**
 * A component that can be set back to its state after construction: reset calls resetState,
 * which each subclass extends with its own fields, calling super first.
 */
public class StatefulComponent extends ComponentBase {

	public StatefulComponent(Object listener, Object context) {
		super(listener, context);
	}

	public void reset() {
		resetState();
	}

	/**
	 * This is empty at this level. An override must call super.resetState() first so that every
	 * parent's fields reset too.
	 */
	protected void resetState() {
	}
}
