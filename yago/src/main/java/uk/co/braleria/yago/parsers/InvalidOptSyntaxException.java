package uk.co.braleria.yago.parsers;

import java.util.logging.Logger;

import uk.co.braleria.yago.ParseException;

/**
 * Indicates that there is something wrong with the syntax of an option, eg for
 * POSIX parsing uses '-W longopt=arg' syntax, but arg is missing.
 */
public class InvalidOptSyntaxException extends ParseException {
	public final static Logger log = Logger.getLogger(InvalidOptSyntaxException.class.getName());
	
	public InvalidOptSyntaxException(String message) {
		super(message);
	}

	/* (non-Javadoc)
   * @see uk.co.braleria.yago.ParseException#getFriendlyMessage()
   */
  @Override
  public String getFriendlyMessage() {
	  // The constructor's message is prefixed, so "missing arg" is shown as "invalid syntax:
	  // missing arg".
	  return "invalid syntax: " + getMessage();
  }
}
