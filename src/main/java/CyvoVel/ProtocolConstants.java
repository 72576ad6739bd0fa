package CyvoVel;

/**
 * The component base of the protocol components, which also holds their shared byte constants
 * (line and header delimiters); those come in with the components that use them.
 */
public class ProtocolConstants extends ComponentBase {

	public ProtocolConstants(Object context) {
		super(context);
	}
}
