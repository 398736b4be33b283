/*
 * Parse error for an option that takes an argument but was bundled with other options inside a
 * single input token.
 */
package uk.co.braleria.yago;

import java.util.logging.Logger;

public class CollapsedOptionsWithArgumentException extends ParseException {

    public static final Logger log = Logger.getLogger(CollapsedOptionsWithArgumentException.class.getName());

    private Option o;

    private final String inputValue;

    public CollapsedOptionsWithArgumentException(Option option, String inputValue) {
        o = option;
        this.inputValue = inputValue;
    }

    public Option getOption() {
        return o;
    }

    public String getInputValue() {
        return inputValue;
    }

    @Override
    public String getFriendlyMessage() {
        // Shows the whole input token, so the user can see which bundle caused the error.
        return "Option " + o.getName() + " takes an argument, so cannot be combined with other options like this: " + inputValue;
    }
}
