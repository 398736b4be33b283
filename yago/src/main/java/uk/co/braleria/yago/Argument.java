package uk.co.braleria.yago;

import java.util.logging.Logger;

/**
 * A positional argument, filled by Parser.readArg according to its zero-based index.
 */
public class Argument<V> {

    public static final Logger log = Logger.getLogger(Argument.class.getName());

    private boolean required;
    private boolean readCalled;
    private ArgReader<V> argReader;
    private final String name;
    private final String description;

    private V argValue;

    /**
     * Create a new Argument
     * 
     * @param required  is this argument required for the app to work. If set and
     * not present at parse time, a MissingArgException will
     * be thrown.
     * @param vReader   A class that can parse a String into an instance
     * @param name
     */
    public Argument(boolean required, ArgReader<V> vReader, String name, String description) {
        this.required = required;
        this.argReader = vReader;
        this.name = name;
        this.description = description;
    }
    
    public String getName() {
        return name;
    }

	public String getDescription() {
		return description;
	}


	public boolean hasArgument() {
		return argReader != null;
	}

	/**
	 * readCalled is set before the reader runs, so wasFound() is true even when readArg throws
	 * InvalidArgException.
	 */
	public void read(String argValue, int argIndex) throws InvalidArgException {
		readCalled = true;
		this.argValue = this.argReader.readArg(argValue);
	}

	/**
	 * This only says read was called; the value can still be whatever the reader returned,
	 * including null.
	 */
	public boolean wasFound() {
		return readCalled;
	}

	public boolean isRequired() {
		return required;
	}

	public V getArgValue() {
		return argValue;
	}
}
