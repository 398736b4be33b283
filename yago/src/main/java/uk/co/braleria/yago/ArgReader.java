package uk.co.braleria.yago;

/**
 * Turns a command-line string into a typed value, and reports a bad string through
 * InvalidArgException.
 */
public interface ArgReader<V> {

    /**
     * parses the string arg and returns a value of type <code>V</code>
     *
     * @param vstring the string to parse
     * @return an instance of type V
     */
    V readArg(String vstring) throws InvalidArgException;

}
