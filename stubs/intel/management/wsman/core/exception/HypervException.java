// Stand-in for the Intel WS-Management Hyper-V client library: failure of a WS-Man call.
package intel.management.wsman.core.exception;

public class HypervException extends Exception {

	private static final long serialVersionUID = 1L;

	public HypervException(String message) {
		super(message);
	}
}
