package uk.co.braleria.yago;

import java.util.logging.Logger;

/**
 * Represent an option from the commandline
 *
 */
public class Option<V> {

    public static final Logger log = Logger.getLogger(Option.class.getName());

    /**
     * this option's name. non-null. e.g. "filename". If no ids are given explicitly in the
     * constructor, a one-char name becomes the short id, otherwise the name becomes the long id.
     */
    private String name;

    private String description;

    /**
     * The optional parameter name. e.g. myfile in --filename=myfile.txt. If not provided,
     * when we print usage we will show that we have an arg but we won't name it.
     */
    private String argName;

    /**
     * if set, and false at parse time, parser will throw MissingOptException
     */
    private boolean required;

    /**
     * the short id of this option (for example -f). Should be a single char. Use '\0' to
     * mean 'not set'
     */
    private char shortId;

    /**
     * the long, friendly id of this option (for example --file). Shouldn't contain spaces.
     * null means no longid.
     */
    private String longId;

    /**
     * set by a parser when it finds this option at parse time. The user can use this var to
     * test whether this option 'was found'
     */
    private boolean found;

    /**
     * readArg will create an instance of class V from the string supplied on the
     * commandline. Exactly how to do that may depend on the app so we let the client specify
     * the solution.
     */
    private ArgReader<V> argReader;

    /**
     * The value of the argument supplied at runtime to this Option. Warning: can be null!
     * even if readArg is called. Depends on the ArgReader.
     */
    private V argValue;


    /**
     * Create a new Option
     * 
     * @param name              the option's name. A one-char name is used as the short id,
     * a longer name as the long id.
     * @param required          if true, parser will throw MissingOptException if not found.
     * @param description       the help text
     */
    public Option(String name, boolean required, String description) {
        // No ArgReader, so takesArgument() is false and readArg must not be called.
        this(name, required, null, description);
    }

    /**
     * Create a new Option
     * 
     * @param name              the option's name. A one-char name is used as the short id,
     * a longer name as the long id.
     * @param required          if true, parser will throw MissingOptException if not found.
     * @param argReader         if the option takes an argument, pass a valid ArgReader.
     * Option takes no args then pass null.
     * @param description       the help text
     */
    public Option(String name, boolean required, ArgReader<V> argReader, String description) {
        // A one-char name becomes the short id with no long id; anything else becomes the long id
        // with no short id. E.g. "v" gives -v, "help" gives --help. A null name throws
        // NullPointerException here.
        this(name, required, name.length() == 1 ? name.charAt(0) : '\0', name.length() == 1 ? null
                : name, argReader, description);
    }

    /**
     * Create a new Option with a short id and a long id
     * 
     * @param name              the option's name, which may be different to the ids
     * @param required          if true, parser will throw MissingOptException if not found.
     * @param shortId           a char which identifies this option. should be possible to
     * type on the commandline, e.g. -c.
     * @param longId            a string which identifies this option and is possible to
     * type on the commandline, e.g. --cumulative
     * @param argReader         if the option takes an argument, pass a valid ArgReader.
     * Option takes no args then pass null.
     * @param description       the help text
     */
    public Option(String name, boolean required, char shortId, String longId,
                    ArgReader<V> argReader, String description) {
        // argName is not set by any constructor; only setArgName sets it.
        this.name = name;
        this.required = required;
        this.shortId = shortId;
        this.longId = longId;
        this.argReader = argReader;
        this.description = description;
    }

    /**
     * @return the string used to document optarg, or null if none was set
     */
    public String getArgName() {
        return argName;
    }

    /**
     * @param optArg the string used to document optarg
     */
    public void setArgName(String optArg) {
        this.argName = optArg;
    }

    /**
     * @return Returns the description for this option- used to print usage.
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param desc
     */
    public void setDescription(String desc) {
        description = desc;
    }

    /**
     * custom toString method for easier printouts.
     */
    @Override
    public String toString() {
        return "name=" + name + " short=" + shortId + " long=" + longId + " required=" + required;
    }

    /**
     * Does this option have a shortId
     *
     * @return true if it does, false otherwise
     */
    public boolean hasShortId() {
        // '\0' is the "no short id" marker; every other char compares greater than it.
        return shortId > '\0';
    }

    /**
     * Does this option have a longId
     *
     * @return true if it does, false otherwise
     */
    public boolean hasLongId() {
        return longId != null;
    }

    /**
     * Get the short id for this option (like '-f'), or '\0' if it doesn't have one
     *
     * @return
     */
    public char getShortId() {
        return shortId;
    }

    /**
     * Returns the long id for this option (like '--file'), or null if it doesn't have one
     *
     * @return
     */
    public String getLongId() {
        return longId;
    }

    /**
     * Returns the name of this option
     *
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * Whether an option takes an argument depends only on whether an ArgReader was supplied.
     */
    public boolean takesArgument() {
        return argReader != null;
    }

    /**
     * Parsers call this; isSet() reports it and the group checks rely on it.
     */
    public void setFound(boolean b) {
        found = b;
    }

    /**
     * Returns true if this option has been marked as found
     *
     * @return
     */
    public boolean isSet() {
        return found;
    }

    /**
     * Did this option specify that it must be present at parse time?
     *
     * @return
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * returns the result of the parsing stage of the argument to this option
     */
    public V getArgValue() {
        return argValue;
    }

    /**
     * Called by a parser when this option is found.
     *
     * @param argValue
     */
    public void readArg(String argValue) throws InvalidArgException {
        // Call only when takesArgument() is true; with no reader this throws NullPointerException.
        // The stored value may be null, depending on the reader.
        this.argValue = argReader.readArg(argValue);
    }

    /**
     * Stores a value directly, without going through the ArgReader.
     */
    protected void setArgValue(V argValue) {
        this.argValue = argValue;
    }

}
