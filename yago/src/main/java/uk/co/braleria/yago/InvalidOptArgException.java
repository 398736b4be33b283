/*
 * Wraps an InvalidArgException so the message can name the option whose argument failed.
 */
package uk.co.braleria.yago;

public class InvalidOptArgException extends ParseException {

    private final Option option;
    private InvalidArgException e;

    public InvalidOptArgException(Option o, InvalidArgException e) {
        // Takes the message and cause of the wrapped exception.
        super(e.getMessage(), e.getCause());
        this.option = o;
        this.e = e;
    }

    @Override
    public String getFriendlyMessage() {
        return "Option " + option.getName() + " had an invalid argument: " + e.getMessage();
    }

}
