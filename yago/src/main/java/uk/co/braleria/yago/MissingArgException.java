/*
 * Raised by checkRequiredElementsPresent when a required positional Argument was never read.
 */
package uk.co.braleria.yago;

import java.util.logging.Logger;

public class MissingArgException extends ParseException {

    public static final Logger log = Logger.getLogger(MissingArgException.class.getName());

    /** index of the missing argument */
    private final int index;

    private Argument argument;

    /**
     * index is the Argument's position in the parser's list, counted from zero in the order the
     * Arguments were given.
     */
    public MissingArgException(int index, Argument a) {
        super();
        this.index = index;
        this.argument = a;
    }

    public Argument getArgument() {
        return argument;
    }

    @Override
    public String getFriendlyMessage() {
        return "Argument " + index + " is required but was not found";
    }
}
