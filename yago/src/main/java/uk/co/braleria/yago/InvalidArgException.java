/*
 * Raised when an ArgReader can't convert a string; it keeps the string that failed.
 */
package uk.co.braleria.yago;

public class InvalidArgException extends ParseException {

    private String argValue;

    public InvalidArgException(String message, String argValue) {
        super(message);
        this.argValue = argValue;
    }

    public InvalidArgException(String message, Throwable cause, String argValue) {
        super(message, cause);
        this.argValue = argValue;
    }

    public String getArgValue() {
        return argValue;
    }

    @Override
    public String getFriendlyMessage() {
        // Parser.parseOrDie prints this text to stdout before the usage.
        return "couldn't parse argument: " + getMessage();
    }

}
