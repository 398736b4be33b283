package uk.co.braleria.yago;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.braleria.yago.parsers.GnuParser;
import uk.co.braleria.yago.parsers.IncompleteGroupException;
import uk.co.braleria.yago.parsers.InvalidGroupException;

/**
 * Represents a parser
 *
 */
public abstract class Parser {

    public static final Logger log = Logger.getLogger(Parser.class.getName());

    /**
     * These may be fixed-size Arrays.asList views of the caller's arrays, so this class never adds
     * to or removes from them.
     */
    protected final List<Option> options;
    protected final List<Argument> args;

    /* any arg found that aren't Options or Arguments */
    protected List<String> extraArgs = new ArrayList();

    /**
     * A parser built this way has no positional Arguments.
     */
    public Parser(Option... options) {
		this(options, null);
	}

    /**
     * Create a new Parser
     *
     * @param options contains Option instances that this parser will accept. If null or
     * empty we don't accept any.
     */
    public Parser(Option[] options, Argument[] args) {
		// A null array becomes an empty immutable list.
		this(options == null ? Collections.<Option> emptyList() : Arrays.asList(options),
			 args == null ? Collections.<Argument> emptyList() : Arrays.asList(args));
	}

    public Parser(List<Option> options, List<Argument> args) {
		this.options = options == null ? Collections.<Option> emptyList() :options;
		this.args = args == null ? Collections.<Argument> emptyList() : args;
	}

    /**
     * Parses the commandline arguments. Throws a subclass of ParseException if a parsing
     * problem occurs. After this call, our Options will all be set with the relevant values.
     *
     * @param args the array containing the command line arguments
     */
    public void parse(String[] args) throws ParseException {
        // Order matters: a missing required option or argument is reported before any group rule
        // is checked.
        parseArgs(args);
        checkRequiredElementsPresent();
        checkOptionGroups();
    }

    /**
     * Called by parse()
     *
     * @param args
     */
    protected abstract void parseArgs(String[] args) throws ParseException;

    /**
     * If parsing the args goes ok, does nothing. If it doesn't, writes usage summary to stdout
     * and then exits the program.
     *
     * @param programInvocation syntax string for the invocation of this program, e.g. "java -jar mylib.jar [options] filename"
     * @param args              the commandline args array
     */
    public void parseOrDie(String programInvocation, String[] args) {
        parseOrDie(programInvocation, args, null);
    }


    /**
     * If parsing the args goes ok, does nothing. If it doesn't, writes usage summary to stdout
     * and then exits the program. Here you can provide a long description- one line will be printed
     * under the 'usage:xxx' line. And also, If you have added Arguments with a description,
     * this method will print your arguments' names. For anything more than dead simple apps, you
     * probably want to use another version of this method and provide more control.
     *
     * @param programInvocation syntax string for the invocation of this program, e.g. "java -jar mylib.jar [options] filename"
     * @param longDescription   a one-liner description of what this program does
     */
    public void parseOrDie(String programInvocation, String[] args, String longDescription) {

        // Builds the usage header: program invocation, an options marker, the argument summary,
        // the description, then the argument descriptions.
        StringBuilder sb = new StringBuilder();
        sb.append("usage: ");
        sb.append(programInvocation);

        boolean allOptionsOptional = true;
        if (!options.isEmpty()) {
            /* if no option is required, we say [options] */
            for (Option o : options) {
                if (o.isRequired()) {
                    allOptionsOptional = false;
                    break;
                }
            }
            // Any single required option switches the marker from "[options]" to "options".
            if (allOptionsOptional) {
                sb.append(" [options] ");
            } else {
                sb.append(" options ");
            }
        }

        if (!this.args.isEmpty()) {
            sb.append(" ");
            sb.append(getArgsSummaryString());
        }
        if (longDescription != null && longDescription.length() > 0) {
            sb.append('\n');
            sb.append(longDescription);
        }
        if (!this.args.isEmpty()) {
            for (Argument a : this.args) {
                String description = a.getDescription();
                // Only Arguments with a non-empty description are listed here, one a line.
                if (description != null && description.length() > 0) {
                    sb.append('\n');
                    sb.append(a.getName());
                    sb.append(" ");
                    sb.append(description);
                }
            }
        }
        // The whole generated text becomes the usage header, with an empty footer.
        parseOrDie(sb.toString(), "", args);
    }

    /**
     * Example usage: parseOrDie("usage: java mainclassname [options] [filename]" , "[options] are lazy
     * boolean values"
     *
     * @param usageHeader - appears above options
     * @param usageFooter - appears below options
     * @param args        - the command-line args from main(String[])
     */
    public void parseOrDie(String usageHeader, String usageFooter, String[] args) {
        try {
            parse(args);
        } catch (ParseException e) {
            log.log(Level.FINE, "ParseException", e);
            // The friendly message, the invocation as typed, and the usage all go to stdout before
            // exiting with status 1.
            System.out.println(e.getFriendlyMessage());
            System.out.println("(invocation: " + argsToString(args) + ")");
            System.out.println(getUsage(usageHeader, usageFooter));
            System.exit(1);
        }
    }

    private String argsToString(String[] args) {
        StringBuilder sb = new StringBuilder();
        for (String f : args) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(f);
        }
        return sb.toString();
    }

    /**
     * After parseArgs is done this method returns the extra 'freefloating' args that
     * weren't options or arguments.
     *
     * @return
     */
    public List<String> getExtraArgs() {
        return extraArgs;
    }

    /**
     * Reads s into the Argument at argIndex, or stores it as an extra arg if there is no
     * Argument at that index.
     *
     * @param argIndex        the index of the argument to read (starting at zero)
     * @param s             a string to parse into a V
     * @throws InvalidArgException if the arg can't be parsed
     */
    protected void readArg(int argIndex, String s) throws InvalidArgException {
        // Any index outside the declared Arguments, negative included, is kept as an extra arg
        // instead of being rejected.
        if (argIndex > -1 && argIndex < args.size()) {
            log.fine("read argIndex=" + argIndex + " val=" + s);
            args.get(argIndex).read(s, argIndex);
        } else {
            log.fine("extraarg argIndex=" + argIndex + " val=" + s);
            extraArgs.add(s);
        }
    }

    /**
     * Checks that mandatory elements are present. Throws a MissingOptException for a missing
     * option, or a MissingArgException for a missing argument.
     */
    protected void checkRequiredElementsPresent() throws MissingOptException,
            MissingArgException {
        // Options are checked before arguments. Only the first missing element is reported.
        for (Option o : options) {
            if (o.isRequired() && !o.isSet()) {
                throw new MissingOptException(o);
            }
        }
        // This is a zero-based index, and MissingArgException reports it as is.
        int argIndex = 0;
        for (Argument o : args) {
            if (o.isRequired() && !o.wasFound()) {
                throw new MissingArgException(argIndex, o);
            }
            argIndex++;
        }
    }

    /**
     * Returns a string which documents our options and args. Includes descriptions. This may
     * be implementation-specific, e.g. how are longoptions and shortoptions summarized?
     *
     * @param usageHeader the syntax line, e.g. usage: java blah.jar [options] -x someval <atag>+
     * @param usageFooter
     * @return a summary of this parser's Options and Args and descriptions for them
     */
    public abstract String getUsage(String usageHeader, String usageFooter);

    /**
     * Appends charcount spaces; a negative count throws NegativeArraySizeException.
     */
    protected void pad(StringBuilder sb, int charcount) {
        char[] c = new char[charcount];
        Arrays.fill(c, ' ');
        sb.append(c);
    }

    /**
     * Returns a string which represents the String 'text', having begun the string with
     * <code>firstLineindent</code> number of leading whitespace chars, and wrapped lines
     * at column 'rmargin'. Whitespace at the start of a wrapped line is skipped.
     * Wrapping is by char.
     *
     * @param firstLineIndent padding at beginning of 1st row
     * @param lmargin column for other rows
     * @param rmargin column after which we wrap
     * @param text the text to wrap
     * @return
     */
    public String getLeftJustifiedText(int firstLineIndent, int lmargin, int rmargin, String text) {

        StringBuilder sb = new StringBuilder();
        pad(sb, firstLineIndent);

        // Chars per line; e.g. lmargin 10, rmargin 40 gives 29. w must be positive for i to
        // advance.
        int w = rmargin - lmargin - 1;
        int i = 0;

        while (i < text.length()) {

            // Text is cut by char count, so a word may be split across lines.
            sb.append(text.subSequence(i, Math.min(text.length(), i + w)));
            i += w;

            if (i < text.length()) {

                sb.append('\n');
                pad(sb, lmargin);

                // Continuation lines drop leading whitespace, so they start flush at lmargin.
                while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                    i++;
                }
            }

        }

        return sb.toString();
    }

    public List<Option> getSetOptions() {
        List<Option> opts = new ArrayList<Option>(options.size());
        for (Option o : options) {
            if (o.isSet()) {
                opts.add(o);
            }
        }

        return opts;
    }

    public List<Argument> getFoundArguments() {
        List<Argument> opts = new ArrayList<Argument>(options.size());
        for (Argument o : args) {
            if (o.wasFound()) {
                opts.add(o);
            }
        }

        return opts;
    }

    /**
     * Returns the values of found Arguments in declaration order, then the extra arg strings, in
     * one untyped list.
     */
    public List getAllArguments() {
        List<Argument> f = getFoundArguments();
        List l = new ArrayList<Object>(f.size() + extraArgs.size());
        for (Argument a : f) {
            l.add(a.getArgValue());
        }
        l.addAll(extraArgs);

        return l;
    }

    /**
     * Counts every declared Argument, whether found or not, plus the extra args.
     */
    public int getTotalArgCount() {
        return args.size() + extraArgs.size();
    }

    public String getOptionsString(int lmargin, int width) {

        // Sorting a copy leaves this.options in caller order; sorting it directly would also
        // reorder a caller's array behind an Arrays.asList view.
        List<Option> options = new ArrayList<Option>(this.options);
        Collections.sort(options, new Comparator<Option>() {
            public int compare(Option option, Option option1) {
                return option.getName().compareTo(option1.getName());
            }
        });

        StringBuilder sb = new StringBuilder();

        int maxOptWidth = 0;
        for (Option o : options) {
            int mw = getOptSummary(o).length();
            if (mw > maxOptWidth) {
                maxOptWidth = mw;
            }
        }
        
        // E.g. width 80 and lmargin 2 give rmargin 78.
        int rmargin = (width - lmargin);

        int gutter = 2;
        /* location on the line where the descriptions begin */
        int tab = maxOptWidth + gutter + lmargin;
        if (tab > rmargin / 2) {
            tab = rmargin / 2;
        }
        
        for (Option o : options) {
            int cursor = 0;
            /* indent by fixed amount each line */
            pad(sb, lmargin);
            cursor += lmargin;
            String optSummary = getOptSummary(o);
            sb.append(optSummary);
            cursor += optSummary.length();
            // Here cursor exceeds rmargin, so for a non-negative rmargin, rmargin % cursor equals
            // rmargin. E.g. rmargin 78, cursor 90 gives 78, so the cursor is clamped.
            if (cursor > rmargin) {
                cursor = rmargin % cursor;
            }

            int spaceToTab = tab - cursor;

            GnuParser.log.fine("spacetotab=" + spaceToTab);

            // When the summary reaches or passes tab, the description starts on a new line
            // indented to tab.
            if (spaceToTab < 1) {
                sb.append('\n');
                pad(sb, tab);
            } else {
                pad(sb, spaceToTab);
            }

            /* we can now write the description, left-justified from tab to rmargin */
            String d = o.getDescription();
            if (d != null) {
                // The first line continues at the cursor; wrapped lines are indented to tab + 1.
                sb.append(getLeftJustifiedText(0, tab + 1, rmargin, d));
            }
            sb.append('\n');
        }

        return sb.toString();
    }

    /**
     * Returns a string which summarizes this option, like "-y,--yet-another-option".
     *
     * @param o
     * @return
     */
    public String getOptSummary(Option o) {
        // E.g. short id 'x', long id "xsl", an ArgReader, no argName and required gives "-x,--xsl
        // <arg> *".
        StringBuilder sb = new StringBuilder();
        if (o.hasShortId()) {
            sb.append('-');
            sb.append(o.getShortId());
        }
        if (o.hasLongId()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append("--");
            sb.append(o.getLongId());
        }
        if (o.takesArgument()) {
            if (o.getArgName() != null) {
                sb.append(" <" + o.getArgName() + ">");
            } else {
                sb.append(" <arg>");
            }
        }
        if (o.isRequired()) {
            sb.append(" *");
        }
        return sb.toString();
    }

    public String getArgsSummaryString() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Argument a : args) {
            // Entries are joined by single spaces. An unnamed Argument is called "arg" plus its
            // index, and an optional one is bracketed, e.g. "[arg1]".
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(getArgString(a, "arg" + i));
            i++;
        }
        return sb.toString();
    }

    private String getArgString(Argument a, String defaultName) {
        StringBuilder sb = new StringBuilder();
        if (!a.isRequired()) {
            sb.append('[');
        }
        if (a.getName() == null) {
            sb.append(defaultName);
        } else {
            sb.append(a.getName());
        }
        if (!a.isRequired()) {
            sb.append(']');
        }
        return sb.toString();
    }

    /**
     * Groups must be registered before parse, which checks them after the required-element check.
     */
    private List<List<Option>> atLeastOneOptionGroups = new ArrayList<List<Option>>();
    private List<List<Option>> exclusiveOptionGroups = new ArrayList<List<Option>>();
    private List<List<Option>> bundleOptionGroups = new ArrayList<List<Option>>();

    /**
     * Create a bundle of options of which 'at least one' must be present. If zero are present,
     * {@link #parse(String[])} will throw a {@link InvalidGroupException}.
     *
     * @param opts
     */
    public void createAtLeastOneOptionGroup(Option... opts) {
        // An empty group can never be satisfied, so parse always throws for it.
        atLeastOneOptionGroups.add(Arrays.asList(opts));
    }

    /**
     * Create a bundle of options of which zero or one must be present. If more than one are present,
     * {@link #parse(String[])} will throw an {@link InvalidGroupException}.
     *
     * @param opts
     */
    public void createExclusiveOptionGroup(Option... opts) {
        exclusiveOptionGroups.add(Arrays.asList(opts));
    }

    /** Create a bundle of options which are related, so either all of them should appear, or none of them should. If not,
     * an {@link IncompleteGroupException} is thrown by {@link #parse(String[])}.
     *
     * @param opts
     */
    public void createBundleOptionGroup(Option... opts) {
        bundleOptionGroups.add(Arrays.asList(opts));
    }

    /**
     * Called by {@link #parse(String[])} after the args have been parsed.
     *
     * @throws IncompleteGroupException
     * @throws InvalidGroupException
     */
    private void checkOptionGroups() throws IncompleteGroupException, InvalidGroupException {
        /* create a set containing all 'set' options */
        Set opts = new HashSet<Option>(getSetOptions());
        // Bundles are checked first, then exclusive groups, then at-least-one groups; the first
        // violation throws.
        for (List<Option> bundle : bundleOptionGroups) {
            /* for all bundles, if any option in a bundle appears, all of them should */
            if (containsAny(opts, bundle) && !opts.containsAll(bundle)) {
                throw new IncompleteGroupException(bundle);
            }
        }

        for (List<Option> bundle : exclusiveOptionGroups) {
            if (containsMoreThanOne(opts, bundle)) {
                throw new InvalidGroupException("only one of these allowed", bundle);
            }
        }

        for (List<Option> bundle : atLeastOneOptionGroups) {
            if (!containsAny(opts, bundle)) {
                throw new InvalidGroupException("at least one of these required", bundle);
            }
        }

    }

    /** Returns true iff s contains more than one element of subset
     * @param s
     * @param subset
     * @return
     */
    private boolean containsMoreThanOne(Set s, Collection subset) {
        int count = 0;
        for (Object o : subset) {
            if (s.contains(o)) {
                count++;
            }
            // Stops at the second match; there is no need to count the rest.
            if (count > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true iff s contains any element of subset
     * @param subset
     * @param s
     * @return
     */
    private boolean containsAny(Set s, Collection subset) {
        // An empty subset gives false.
        for (Object o : subset) {
            if (s.contains(o)) {
                return true;
            }
        }
        return false;
    }
}
