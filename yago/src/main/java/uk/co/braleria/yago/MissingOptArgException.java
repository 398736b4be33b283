package uk.co.braleria.yago;

/**
 * An option that requires an argument was missing its argument
 *
 */
public class MissingOptArgException extends ParseException {

    private final Option option;

    public MissingOptArgException(Option option) {
        super();
        this.option = option;
    }

    public Option getOption() {
        return option;
    }

    @Override
    public String getFriendlyMessage() {
        // This reports the option's name, which can differ from the short or long id the user
        // typed.
        return "Option " + option.getName() + " requires an argument, but it was not found";
    }

}
