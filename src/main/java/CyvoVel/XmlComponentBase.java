package CyvoVel;

/**
 * Base of the components that work on XML documents: a ComponentBase with a state, which the
 * component reports with its progress events.
 */
public class XmlComponentBase extends ComponentBase {

	/**
	 * Set by setState; the component reports it with its progress events.
	 */
	protected int state;

	public XmlComponentBase(Object context) {
		super(context);
	}

	public void setState(int state) {
		this.state = state;
	}
}
