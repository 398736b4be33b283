/*
 * Reports an option group that failed its rule, listing the names of the group's options together
 * with the reason the parser supplied.
 */
package uk.co.braleria.yago.parsers;

import java.util.List;
import java.util.logging.Logger;

import uk.co.braleria.yago.Option;
import uk.co.braleria.yago.ParseException;

public class InvalidGroupException extends ParseException {
	public static final Logger log = Logger.getLogger(InvalidGroupException.class
			.getName());

	private final String reason;
	private List<Option> expected;
	
	public InvalidGroupException(String reason, List<Option> expected){
		this.reason = reason;
		this.expected = expected;
	}
	
	public String getFriendlyMessage() {
		StringBuilder sb= new StringBuilder();
		for(Option o : expected){
			if(sb.length() > 0)
				sb.append(",");
			sb.append(o.getName());
		}
		// Example: reason "only one of these allowed" with options named a and b gives "invalid
		// combination of options: a,b: only one of these allowed".
		return "invalid combination of options: " + sb + ": " + reason;
	}
}
