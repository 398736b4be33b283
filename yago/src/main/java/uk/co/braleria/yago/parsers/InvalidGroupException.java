package uk.co.braleria.yago.parsers;

import java.util.List;
import java.util.logging.Logger;

import uk.co.braleria.yago.Option;
import uk.co.braleria.yago.ParseException;

/**
 * Indicates that the group has been supplied incorrectly.
 */
public class InvalidGroupException extends ParseException {
	public final static Logger log = Logger.getLogger(InvalidGroupException.class.getName());
	
	private final String reason;
	private List<Option> expected;
	
	/**
	 * @param reason the problem.
	 * @param expected the options expected.
	 */
	public InvalidGroupException(String reason, List<Option> expected) {
		this.reason = reason;
		this.expected = expected;
	}
	
	@Override
	public String getFriendlyMessage() {
		StringBuilder sb = new StringBuilder();
		
		for (Option o : expected) {
			if (sb.length() > 0) sb.append(",");
			sb.append(o.getName());
		}
		
		// The reason comes first, then the comma-joined names; for example, reason "too many" with
		// a and b gives "too many: a,b".
		return reason + ": " + sb;
	}
}
