package uk.co.braleria.yago;

/**
 * Base of every problem found while parsing a command line; parseOrDie prints its friendly
 * message.
 */
public abstract class ParseException extends Exception {

    public ParseException() {
        super();
    }

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @return a message fit to show the user of the command line
     */
    public abstract String getFriendlyMessage();
}
