/*
 * Parses argv in GNU getopt style: short options such as -x, bundles such as -abc, long options as
 * --name or --name=value matched by unique prefix, the -W name=value form, and -- to end option
 * processing. Constructors validate the option set once, before any parse. parseArgs walks argv
 * from left to right. Tokens that do not start with '-', and every token after --, go to readArg
 * by positional index. Option tokens go to readOptions, which returns the index of the last argv
 * element it consumed, so an option's separate value is not read again as a positional.
 */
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

public class GnuParser extends Parser {

	public static final Logger log = Logger.getLogger(GnuParser.class
			.getName());

	/**
	 * When true, the first positional token ends option processing, so later tokens starting with
	 * '-' are treated as positionals.
	 */
	private boolean posixlyCorrect;

	public GnuParser(Option... options) {
		super(options);
		checkOptions(this.options);
	}

	public GnuParser(Option[] options, Argument[] args) {
		super(options, args);
		// Validates the given array rather than this.options.
		checkOptions(Arrays.asList(options));
	}

	public GnuParser(List<Option> options, List<Argument> args) {
		super(options, args);
		checkOptions(options);
	}

	protected void checkShortOptionsUnique(List<Option> options) {
		Map<Character, Option> byShortId = new HashMap<Character, Option>(
				options.size(), 1.0f);
		for (Option o : options) {
			if (o.hasShortId()) {
				Character key = new Character(o.getShortId());
				Option old;
				// put returns the option already stored under that id, so a second option with the
				// same short id is caught and both options are named in the error.
				if ((old = byShortId.put(key, o)) != null)
					throw new ConfigException(
							"may only have one short option with any given shortId!"
									+ " option=" + old + " and option=" + o
									+ " both have a shortId of " + key);
			}
		}
	}

	protected void checkOptions(List<Option> options) {
		checkShortOptionsUnique(options);

		for (Option o : options) {
			if (o.hasShortId() && 'W' == o.getShortId()) {
				throw new ConfigException(
						"Cannot have a short option with an id of W as this id is reserved for a special POSIX long option syntax");
			}
		}
	}

	public void setPosixlyCorrect(boolean posixlyCorrect) {
		this.posixlyCorrect = posixlyCorrect;
	}

	public void parseArgs(String[] argv) throws MissingOptException,
			MissingArgException, InvalidArgException, MissingOptArgException,
			AmbiguousOptionNameException, InvalidOptArgException,
			UnrecognizedOptionException, CollapsedOptionsWithArgumentException,
			IncompleteGroupException, InvalidGroupException, 
			InvalidOptSyntaxException {

		boolean atArgs = false;
		int argIndex = 0;

		for (int i = 0; i < argv.length; i++) {
			String s = argv[i];

			// A bare "--" only switches modes and is neither stored nor counted as a positional.
			if ("--".equals(s)) {
				atArgs = true;
			} else if (atArgs || !s.startsWith("-")) {
				if (posixlyCorrect)
					atArgs = true;
				readArg(argIndex, s);
				argIndex++;
			} else {
				// Assigning i to the returned index lets the loop's i++ step past any value the
				// option consumed.
				i = readOptions(s, i, argv);
			}
		}
	}

	private int readOptions(String optionId, int argvIndex, String[] argv)
			throws AmbiguousOptionNameException, MissingOptArgException,
			InvalidOptArgException, UnrecognizedOptionException,
			CollapsedOptionsWithArgumentException,
			InvalidOptSyntaxException {
		// Any token starting with -W consumes the next argv element and parses it as a long
		// option, so "-W block-size=512" is read as "--block-size=512".
		if (optionId.startsWith("-W")) {
			argvIndex++;
			if (argvIndex >= argv.length) {
				throw new InvalidOptSyntaxException(
						"the -W POSIX option must have an argument (of the form x=y)");
			}
			return readLongOption("--" + argv[argvIndex], argvIndex, argv);
		} else if (optionId.startsWith("--")) {
			return readLongOption(optionId, argvIndex, argv);
		} else {
			return parseShortOption(optionId, argvIndex, argv);
		}
	}
    
    private int parseShortOption(String optionId, int argvIndex, String[] argv)
		throws MissingOptArgException, InvalidOptArgException,
		CollapsedOptionsWithArgumentException, UnrecognizedOptionException
       {
    	assert optionId.startsWith("-") : "invalid shortoption:" + optionId;

		String optNames = optionId.substring(1);

		if (optNames.length() == 1) {

			char optname = optNames.charAt(0);
			boolean found = false;

			for (Option o : options) {
				char id = o.getShortId();
				// The id > 0 test keeps the NUL character, used when an option has no short id,
				// from ever matching.
				if (id > 0 && id == optname) {
					log.fine("input=" + optionId + " matches option=" + o);
                    if( o.takesArgument() ){
                        // A single short option taking a value always takes the next argv element,
                        // even one that starts with '-'.
                        if( ++argvIndex >= argv.length )
                        	throw new MissingOptArgException( o );
                        String value= argv[argvIndex];
                        try {
                          log.fine("read value="+value);
                          o.readArg(value);
						} catch (InvalidArgException e) {
							throw new InvalidOptArgException(o, e);
						}  
					}
                	
					o.setFound(true);
					found = true;
					break;
				}
			}
			if (!found)
				throw new UnrecognizedOptionException(optionId, String
						.valueOf(optname));
			return argvIndex;
		} else {
			// In a bundle such as -abc every letter must be a known short option that takes no
			// value; the first failing letter throws, but letters before it have already been
			// marked found.
			for (char optname : optNames.toCharArray()) {
				boolean found = false;

				for (Option o : options) {
					char id = o.getShortId();
					if (id > 0 && id == optname) {
						log.fine("input=" + optionId + " matches option=" + o);
						if (o.takesArgument())
							throw new CollapsedOptionsWithArgumentException(o,
									optionId);
						o.setFound(true);
						found = true;
						break;
					}
				}
				if (!found)
					throw new UnrecognizedOptionException(optionId, String
							.valueOf(optname));
			}
		}
		return argvIndex;
	}
    
	private int readLongOption(String optionId, int argvIndex, String[] argv) 
		throws MissingOptArgException, InvalidOptArgException,
		AmbiguousOptionNameException, UnrecognizedOptionException,
		InvalidOptSyntaxException
	{
		String longId;
		int indexOfEquals;
		if( (indexOfEquals = optionId.indexOf('=')) != -1){
			// Example: "--block-size=512" gives longId "block-size", and the value is later taken
			// as "512" from after the '='.
			longId= optionId.substring("--".length(), indexOfEquals);
		}else
			longId = optionId.substring(2);
		
		LinkedList<Option> matchesL= new LinkedList<Option>();
		
		for( Option o : options ){
			String _longId = o.getLongId();
			// Matches by prefix: "--bl" selects "block-size" when no other long id starts with
			// "bl". A long id typed in full selects its option even when it starts another one.
			if( _longId != null && _longId.equals(longId) ){
				// An exact match discards any prefix matches collected so far and stops the
				// search.
				matchesL.clear();
				matchesL.add(o);
				break;
			}
			if( _longId != null && _longId.startsWith(longId) )
				matchesL.add(o);
		}

		Option o;
		String value;
		if(matchesL.size() == 1){
			o= matchesL.getFirst();
			log.fine("input="+optionId+": matched option="+ o);
            
        	if(  o.takesArgument() ){
        		if( indexOfEquals != -1){
        			value= optionId.substring(indexOfEquals+1);
        		}else if( ++argvIndex >= argv.length ){
            		throw new MissingOptArgException( o );
            	}else{
            		value= argv[argvIndex];
            	}
                try {
                  log.fine("read value="+value);
                  o.readArg(value);
				} catch (InvalidArgException e) {
					throw new InvalidOptArgException(o, e);
				}  
			}else if( indexOfEquals != -1 ){
				throw new InvalidOptSyntaxException("option " + o.getName() + " takes no argument: " + optionId);
			}
			o.setFound(true);
        }else if(matchesL.size() > 1){
        	// Two or more prefix matches with no exact match are reported together with all the
        	// candidates.
        	throw new AmbiguousOptionNameException( optionId, matchesL );
        } else {
            throw new UnrecognizedOptionException( longId );
		}
		return argvIndex;
    }


    /**
     * Builds "usage: <invocation>", then " [options] " when no option is required or " options "
     * otherwise, followed by the argument summary, the option table at lmargin 1 and width 80, and
     * a footnote explaining '*' when any option is required.
     */
    public String getUsage(String programInvocation){
        StringBuilder sb=new StringBuilder();
        sb.append("usage: ");
        sb.append(programInvocation);
        
        boolean allOptionsOptional=true;
        
        if(!options.isEmpty()){
            for(Option o : options){
                if( o.isRequired()){
                    allOptionsOptional=false;
                    break;
                }
            }
            
            if(allOptionsOptional)
                sb.append(" [options] ");
            else
                sb.append(" options ");
        }
        
        if( !args.isEmpty() ){
            sb.append(" ");
            sb.append(getArgsSummaryString());
        }
        
        if(!options.isEmpty()){
            sb.append("\n");
            sb.append( getOptionsString(1,80));
        }
        sb.append("\n");
        if(!allOptionsOptional)
            sb.append("* required options\n");
        return sb.toString();
            
    }
}
