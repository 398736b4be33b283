package uk.co.braleria.yago.parsers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import uk.co.braleria.yago.AmbiguousOptionNameException;
import uk.co.braleria.yago.Argument;
import uk.co.braleria.yago.CollapsedOptionsWithArgumentException;
import uk.co.braleria.yago.ConfigException;
import uk.co.braleria.yago.InvalidArgException;
import uk.co.braleria.yago.InvalidOptArgException;
import uk.co.braleria.yago.MissingArgException;
import uk.co.braleria.yago.MissingOptArgException;
import uk.co.braleria.yago.MissingOptException;
import uk.co.braleria.yago.Option;
import uk.co.braleria.yago.Parser;
import uk.co.braleria.yago.UnrecognizedOptionException;

/**
 * A <code>Parser</code> implementation which implements the GNU command line
 * args parser bahaviour.
 *
 * <p>GNU args parsing is more relaxed than POSIX parsing, in that it allows
 * mixing of option and non option args and works according to the following rules:</p>
 * <ul>
 * 	<li><p>Short options always have a single hyphen, eg <code>prog -s</code></p></li>
 *  <li><p>Short options may group, eg <code>prog -bg</code> is equivalent to <code>prog -b -g</code>.</p><p>An
 * 				option in a group may not take an argument.
 * 				</p>
 *  </li>
 *  <li><p>Long options have prefix double hyphen, eg <code>prog --sort</code>.</p><p>Long option names
 * 				may be abbreviated, as long as the abbreviation is not ambiguous, eg
 * 				<code>prog --zip</code> could be equivalent to <code>prog --zip-codes</code> if
 * 				no other supplied long option starts with 'zip'</p>
 *  </li>
 *  <li><p>A double hyphen without any option name signals the end of all options, and any arg
 * 			following it must be interpreted as an Argument, eg:</p>
 * 			<p><code>prog -s -v -- /etc/passwd</code></p>
 * 			<p>/etc/passwd must be interpreted as a non-option argument.</p>
 *  </li>
 *  <li>Where a long option takes an argument, the argument may be given after an '=' or
 * 			in the next word, eg <code>prog --count=5</code> or <code>prog --count 5</code>.
 *  </li>
 *  <li>Non option arguments may appear at any point in the command line, eg
 *  		<code>prog -p gnu -e</code></li>
 * </ul>
 *
 */
public class GnuParser extends Parser {
	public final static Logger log = Logger.getLogger(GnuParser.class.getName());
	
	/**
	 * False by default, so options may follow non-option words; when true, the first non-option
	 * word ends option parsing.
	 */
	private boolean posixlyCorrect;
	
	
	public GnuParser(Option... options) {
		super(options);
		checkOptions(this.options);
	}

	public GnuParser(Option[] options, Argument[] args) {
		super(options, args);
		checkOptions(Arrays.asList(options));
	}
	
	public GnuParser(List<Option> options, List<Argument> args) {
		super(options, args);
		checkOptions(options);
	}
	
	/**
	 * Helper method. Enforces that there may be at most once short option with
	 * any given shortId.
	 */
	protected void checkShortOptionsUnique(List<Option> options) {
		// Sized for one entry per option with load factor 1, so the map never rehashes.
		Map<Character, Option> s = new HashMap<Character, Option>(options.size(), 1);
		for (Option o : options) {
			if (o.hasShortId()) {
				Character key = new Character(o.getShortId());
				Option old;
				// put returns the previous mapping, so a second option with the same shortId is
				// reported together with the first.
				if ((old = s.put(key, o)) != null)
					throw new ConfigException("may only have one short option with any given shortId!"
						+ " option=" + old + " and option=" + o + " both have a shortId of " + key);
			}				
		}
	}
	
	/**
	 * Helper method. Enforces invariants on options. Some conditions are GNU specific, some
	 * are Yago specific.
	 * 
	 * If an application wishes to relax any conditions, then they can subclass and override this mehod
	 * @param options the options to check
	 */
	protected void checkOptions(List<Option> options) {
		checkShortOptionsUnique(options);
		for (Option o : options) {
			// W is reserved because readOptions sends every word starting with -W down the POSIX
			// long option path.
			if (o.hasShortId() && 'W' == o.getShortId())
				throw new ConfigException("Cannot have a short option with an id of W as this id is " +
						"reserved for a special POSIX long option syntax");
		}
	}

	/**
	 * @param posixlyCorrect the posixlyCorrect to set
	 */
	public void setPosixlyCorrect(boolean posixlyCorrect) {
		this.posixlyCorrect = posixlyCorrect;
	}
	
	/* (non-Javadoc)
	 * @see Parser#parseArgs(java.lang.String[])
	 */
	@Override
	public void parseArgs(String[] argv) throws MissingOptException,
		MissingArgException, InvalidArgException, MissingOptArgException,
		AmbiguousOptionNameException, InvalidOptArgException,
		UnrecognizedOptionException, CollapsedOptionsWithArgumentException,
		IncompleteGroupException, InvalidGroupException, InvalidOptSyntaxException {
		
		boolean atArgs = false;
		int argIndex = 0;
		
		// readOptions returns the index of the last word it used, so words taken as option
		// arguments are skipped here.
		for (int i = 0; i < argv.length; i++) {
			String s = argv[i];
			
			// The "--" itself is not passed on as an argument; every later word, even one starting
			// with '-', is treated as an argument. A lone "-" is an argument too.
			if ("--".equals(s)) atArgs = true;
			else if (!atArgs && s.startsWith("-") && s.length() > 1)
				i = readOptions(s, i, argv);
			else {
				//according to POSIX, this must be the end of the options
				if (posixlyCorrect) atArgs = true;
				
				readArg(argIndex, s);
				// Only non-option words are counted, so in "prog -s x y" x is argument 0 and y is
				// argument 1.
				argIndex++;
			}
		}
	}
	
	private int readOptions(String optionId, int argvIndex, String[] argv) throws
		AmbiguousOptionNameException, MissingOptArgException,
		InvalidOptArgException, UnrecognizedOptionException, CollapsedOptionsWithArgumentException, InvalidOptSyntaxException {	
		
		if (optionId.startsWith("-W")) {
			//POSIX syntax: -W is followed by a separate word of the form longopt=arg
			argvIndex++;
			if (argvIndex >= argv.length)
				throw new InvalidOptSyntaxException("the -W POSIX option must have an " +
						"argument (of the form x=y)");
			//process the long option as if it had a -- prefix
			return readLongOption("--" + argv[argvIndex], argvIndex, argv);
		} else if (optionId.startsWith("--")) { //maybe a long option
			// The exact word "--" never gets here because parseArgs handles it first.
			return readLongOption(optionId, argvIndex, argv);
		} else //we've got some short ids
			return parseShortOption(optionId, argvIndex, argv);
	}
	
	private int parseShortOption(String optionId, int argvIndex, String[] argv)
		throws MissingOptArgException, InvalidOptArgException,
		CollapsedOptionsWithArgumentException, UnrecognizedOptionException {
		
		assert optionId.startsWith("-") : "invalid shortoption:" + optionId;
		
		String optNames = optionId.substring(1);
		if (optNames.length() == 1) {
			//special case, it is just one short option, might be expecting an argument
			char optname = optNames.charAt(0);
			boolean found = false;

			for (Option o : options) {
				char id = o.getShortId();
				// A short id of 0 never matches, so options without a short id are skipped.
				if (id > 0 && id == optname) {
					log.fine("input=" + optionId + " matches option=" + o);
					//might be an argument expected
					if (o.takesArgument()) {
						//is there an argument in the next slot?
						argvIndex++;
						if (argvIndex >= argv.length) {
							throw new MissingOptArgException(o);
						} else {
							String value = argv[argvIndex];
							/* The next word is taken as the argument even if it starts with a '-',
							 * as the parser only sees the raw strings on the command line.
							 */
							try {
								log.fine("read value=" + value);
								o.readArg(value);
							} catch (InvalidArgException e) {
								throw new InvalidOptArgException(o, e);
							}
						}
					}
					o.setFound(true);
					found = true;
					break;
				}
			}
			
			if (!found) {
				throw new UnrecognizedOptionException(optionId, String.valueOf(optname));
			}
			
			// This is the index of the consumed argument word, or the unchanged index if the
			// option takes no argument.
			return argvIndex;
		} else {
			/* If we're here, optionId is something like -optNames where the length
			 * of optNames > 1, so it must be a group of short options, none of
			 * which may take an argument.
			 */
			for (char optname : optNames.toCharArray()) {
				//locate the option
				boolean found = false;
				for (Option o : options) {
					char id = o.getShortId();
					if (id > 0 && id == optname) {
						found = true;
						log.fine("input=" + optionId + " matches option=" + o);
						//an option inside a group may not take an argument
						if (o.takesArgument())
							throw new CollapsedOptionsWithArgumentException(o, optionId);
						o.setFound(true);
						break;
					}
				}
				if (!found)
					throw new UnrecognizedOptionException(optionId, String.valueOf(optname));
			}
			
			return argvIndex;
		}
	}
	
	private int readLongOption(String optionId, int argvIndex, String[] argv)
		throws MissingOptArgException, InvalidOptArgException, AmbiguousOptionNameException,
		UnrecognizedOptionException, InvalidOptSyntaxException {
		
		/* Find out if this option appears to have an '=' suffix
		 */
		int indexOfEquals;
		String longId;
		// For "--count=5" longId is "count" and the value is "5"; "--count=" passes an empty value
		// to readArg.
		if ((indexOfEquals = optionId.indexOf('=')) != -1)
			longId = optionId.substring("--".length(), indexOfEquals);
		else longId = optionId.substring(2); //2 is the length of '--'
		
		//populate matchesL with those which match supplied option id
		LinkedList<Option> matchesL = new LinkedList<Option>();
		for (Option o : options) {
			String _longId;
			if ((_longId = o.getLongId()) != null) {
				// Matching is by prefix: "--blo" matches block-size and is accepted only if no
				// other long id starts with "blo". A long id typed in full wins outright.
				if (_longId.equals(longId)) {
					matchesL.clear();
					matchesL.add(o);
					break;
				}
				if (_longId.startsWith(longId)) {
					matchesL.add(o);
				}
			}
		}
		
		if (matchesL.size() == 1) {
			//exactly what we want
			Option o = matchesL.getFirst();
			log.fine("input=" + optionId + ": matched option=" + o);
			//might be an argument expected
			if (o.takesArgument()) {
				String value;
				// A value after '=' takes precedence, and the next word is then not consumed.
				if (indexOfEquals != -1) {
					//string right of equals sign is the expected argument
					value = optionId.substring(indexOfEquals + 1);
				} else {
					//is there an argument in the next slot?
					argvIndex++;
					if (argvIndex >= argv.length) {
						throw new MissingOptArgException(o);
					} else {
						value = argv[argvIndex];
					}
				}
				try {
					log.fine("read value=" + value);
					o.readArg(value);
				} catch (InvalidArgException e) {
					throw new InvalidOptArgException(o, e);
				}
			} else if (indexOfEquals != -1) {
				throw new InvalidOptSyntaxException("option " + o.getName() + " takes no argument: " + optionId);
			}
			o.setFound(true);
		} else if (matchesL.size() > 1)
			throw new AmbiguousOptionNameException(optionId, matchesL);
		else
			throw new UnrecognizedOptionException(longId);
		
		return argvIndex;
	}

	/* (non-Javadoc)
   * @see uk.co.braleria.yago.Parser#getUsage(java.lang.String, java.lang.String)
   */
  @Override
  public String getUsage(String usageHeader, String usageFooter) {
  	StringBuilder sb = new StringBuilder();
  	sb.append(usageHeader);
  	if (!options.isEmpty()) { 
  		sb.append("\n");
  		sb.append(getOptionsString(1, 80));
   	
  		boolean allOptionsOptional = true;
   	if (!options.isEmpty()) {
   			for (Option o : options) {
   				// The note is added only if at least one option is required.
   				if (o.isRequired()) {
   					allOptionsOptional = false;
   					break;
    			}
    		}
    	}
    	if (!allOptionsOptional) {
    		sb.append("* required options\n");
    	}
  	}
  	sb.append("\n");
  	sb.append(usageFooter);
  	return sb.toString();
  }
}
