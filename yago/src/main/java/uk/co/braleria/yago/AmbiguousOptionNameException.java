/*
 * Parse error raised when an option name could refer to more than one Option; its message lists
 * every candidate by name.
 */
package uk.co.braleria.yago;

import java.util.List;
import java.util.logging.Logger;

public class AmbiguousOptionNameException extends ParseException {

    public static final Logger log = Logger.getLogger(AmbiguousOptionNameException.class.getName());

    private String optionNameValue;

    private List<Option> matches;

    public AmbiguousOptionNameException(String optionName, List<Option> matches) {
        optionNameValue = optionName;
        this.matches = matches;
    }


    @Override
    public String getFriendlyMessage() {
        // Joins the names with single spaces, e.g. "in inputfile".
        StringBuilder sb = new StringBuilder();
        for (Option o : matches) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(o.getName());
        }
        
        return "Option " + optionNameValue + " is ambiguous: could match any of " + sb;
    }

}
