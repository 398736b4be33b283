/*
 * Parse error for input that matches no known option.
 */
package uk.co.braleria.yago;

import java.util.logging.Logger;

public class UnrecognizedOptionException extends ParseException {

    public static final Logger log = Logger.getLogger(UnrecognizedOptionException.class.getName());

    private String inputValue;

    private String optid;

    public UnrecognizedOptionException(String inputValue) {
        this.inputValue = inputValue;
    }

    /**
     * optid names the unknown part of inputValue, as when one id inside a bundled token isn't
     * known.
     */
    public UnrecognizedOptionException(String inputValue, String optid) {
        this.inputValue = inputValue;
        this.optid = optid;
    }

    @Override
    public String getFriendlyMessage() {
        if (optid == null) {
            return "I don't recognize the option: " + inputValue;
        } else {
            return "I don't recognize the option: " + optid + " in " + inputValue;
        }
    }
}
