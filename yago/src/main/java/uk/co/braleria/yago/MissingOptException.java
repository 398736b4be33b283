/*
 * Raised by checkRequiredElementsPresent for the first required Option that isn't set.
 */
package uk.co.braleria.yago;

public class MissingOptException extends ParseException {

    private Option option;

    public MissingOptException(Option option) {
        this.option = option;
    }

    public Option getOption() {
        return option;
    }

    @Override
    public String getFriendlyMessage() {
        return "Option " + option.getName() + " is required but was not found";
    }
}
