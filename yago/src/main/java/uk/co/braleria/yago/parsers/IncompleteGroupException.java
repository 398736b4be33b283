/*
 * An exception that carries the options of a group and joins their names into a comma-separated
 * message when only some of them were supplied.
 */
package uk.co.braleria.yago.parsers;

import java.util.List;
import java.util.logging.Logger;

import uk.co.braleria.yago.Option;
import uk.co.braleria.yago.ParseException;

/**
 * Indicates that not all options in a group have been supplied.
 */
public class IncompleteGroupException extends ParseException {
	public final static Logger log = Logger.getLogger(IncompleteGroupException.class.getName());
	
	private List<Option> expected;
	
	public IncompleteGroupException(List<Option> expected) {
		this.expected = expected;
	}
	
	@Override
	public String getFriendlyMessage() {
		StringBuilder sb = new StringBuilder();
		
		for (Option o : expected) {
			// The comma goes before every name except the first, so options named x, y and z give
			// "x,y,z".
			if (sb.length() > 0) sb.append(",");
			sb.append(o.getName());
		}
		
		return "if one of " + sb + " is supplied, all must be supplied";
	}	
}
