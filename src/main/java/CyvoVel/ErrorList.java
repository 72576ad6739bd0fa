package CyvoVel;

import java.util.Vector;

/**
 * Collects the errors met during a task, each as a ComponentException with its code, in the order met.
 */
public class ErrorList extends Vector<ComponentException> {

	/**
	 * Errors are only collected here, never thrown.
	 */
	public void addError(int code, String message) {
		add(new ComponentException(code, message));
	}
}
