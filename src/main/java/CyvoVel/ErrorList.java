package CyvoVel;

import java.util.Vector;

/**
 * Collects the errors met during a task, each as a DnsException with its code, in the order met.
 */
public class ErrorList extends Vector<DnsException> {

	public void addError(int code, String message) {
		add(new DnsException(code, message));
	}
}
