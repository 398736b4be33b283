/*
 * Defines the shared machinery for command-line parsers: a subclass supplies parseArgs and
 * getUsage, while this class checks required elements, enforces option groups and formats help
 * text. parse runs three steps in order. First the subclass tokenizer marks options set and feeds
 * positional values through readArg. Then required options and arguments are checked, and finally
 * the group rules, so both checks see only what the tokenizer recorded. Positional values beyond
 * the declared arguments collect in extraArgs. The formatting helpers build usage lines from each
 * option's ids, argument name and description, wrapping descriptions between margins.
 */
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

public abstract class Parser {
    public static final Logger log = Logger.getLogger(Parser.class.getName());

    protected final List<Option> options;
    protected final List<Argument> args;
    /**
     * Receives, in input order, every positional value whose index has no declared Argument; it is
     * never cleared, so a second parse appends to the first.
     */
    protected List<String> extraArgs = new ArrayList<String>();

    /**
     * Each inner list is one group registered by a create...OptionGroup method; checkOptionGroups
     * tests every group after each parse.
     */
    private List<List<Option>> atLeastOneOptionGroups = new ArrayList<List<Option>>();
    private List<List<Option>> exclusiveOptionGroups = new ArrayList<List<Option>>();
    private List<List<Option>> bundleOptionGroups = new ArrayList<List<Option>>();

    public Parser(Option... options) {
        // Declares no positional arguments, so every positional value ends up in extraArgs.
        this(options, null);
    }

    public Parser(Option[] options, Argument[] args) {
        this(options == null ? Collections.EMPTY_LIST : Arrays.asList(options), args == null ? Collections.EMPTY_LIST : Arrays.asList(args));
    }

    public Parser( List<Option> options, List<Argument> args) {
        // Null lists become empty lists, so the loops below can iterate without null checks.
        this.options = options == null ? Collections.EMPTY_LIST : options;
        this.args = args == null ? Collections.EMPTY_LIST : args;
    }
    
    /**
     * Checks run only after parseArgs has finished, because an option's set state or an argument's
     * found state is final only once the whole argv has been read.
     */
    public void parse(String[] argv) throws ParseException{
        parseArgs(argv);
        checkRequiredElementsPresent();
        checkOptionGroups();
    }
    
    protected abstract void parseArgs(String[] argv) throws ParseException;
    

    
    /**
     * On success this returns normally. On any ParseException it prints the invocation, the
     * exception's friendly message and the usage text, logs the stack trace only at FINE level,
     * and ends the JVM with status 1.
     */
    public void parseOrDie(String programInvocation, String args[]){
        try{
            parse(args);
        }catch(ParseException e){
            System.out.println("invocation: "+argsToString(args));
            System.out.println(e.getFriendlyMessage());  
            log.log(Level.FINE, "ParseException", e );
            System.out.println(getUsage(programInvocation));
            System.exit(1);
        }
    }
    
    private String argsToString( String[] args ){
        StringBuilder sb = new StringBuilder();
        for( String f : args){
            if( sb.length() > 0)
                sb.append(' ');
            sb.append(f);
        }
        return sb.toString();
    }
    
    
    public List<String> getExtraArgs(){
        return extraArgs;
    }
    
    /**
     * An index inside the declared list hands the value and its position to that Argument; any
     * other index, whether past the end or negative, appends the value to extraArgs. For example,
     * with two declared arguments, index 2 goes to extraArgs.
     */
    protected void readArg(int argIndex, String s) throws InvalidArgException {
        if(argIndex > -1 && argIndex < args.size()){
            log.fine("read argIndex="+argIndex+" val="+s);
            this.args.get(argIndex).read(s, argIndex);
        }else{
            log.fine("extraarg argIndex="+argIndex+" val="+s);
            extraArgs.add(s);
        }
    }
    
    /**
     * Options are checked before arguments, so when both are missing the option is reported; the
     * reported argument index is its position in the declared list.
     */
    protected void checkRequiredElementsPresent() throws MissingOptException, MissingArgException{
        for(Option o : options){
            if(o.isRequired() && ! o.isSet() )
                throw new MissingOptException(o);
        }

        int argIndex=0;
        for(Argument o : args){
            if(o.isRequired() && ! o.wasFound() )
                throw new MissingArgException(argIndex, o);
            argIndex++;
        }
    }
    
    
    public abstract String getUsage(String programInvocation);

    protected void pad(StringBuilder sb,int charcount){
        char[] c = new char[charcount];
        Arrays.fill(c, ' ');
        sb.append(c);
    }
    
    /**
     * Cuts text into fixed-width chunks of (rmargin - lmargin - 1) characters, with no regard for
     * word boundaries. Example: indent 0, lmargin 5, rmargin 15 gives width 9, so "abcdefghijklm"
     * becomes "abcdefghi", a newline, five spaces, then "jklm".
     */
    public String getLeftJustifiedText(int firstLineIndent, int lmargin, int rmargin, String text){
        StringBuilder sb=new StringBuilder();
        pad( sb, firstLineIndent);
        int w= (rmargin-lmargin)-1;
        for(int i=0; i < text.length(); ){
            sb.append( text.subSequence(i, Math.min(text.length(), i+w)) );
            i+= w;
            if( i < text.length()){
                sb.append('\n');
                pad(sb,lmargin);
                // Skips whitespace at the start of each continuation line, so wrapped lines begin
                // flush at lmargin.
                while( i < text.length() && Character.isWhitespace(text.charAt(i))){
                    i++;
                }
            }
        }
        return sb.toString();
    }
    
    public List<Option> getSetOptions(){
        List<Option> opts = new ArrayList<Option>(options.size());
        for(Option o : options){
            if( o.isSet()){
                opts.add(o);
            }
        }
        return opts;
    }
    
    public List<Argument> getFoundArguments(){
        List<Argument> opts = new ArrayList<Argument>(options.size());
        for(Argument o : args){
            if( o.wasFound()){
                opts.add(o);
            }
        }
        return opts;
    }
    
    /**
     * Returns the values of found declared arguments in declared order, followed by the extra
     * positional strings; unfound optional arguments contribute nothing.
     */
    public List getAllArguments(){
        List<Argument> f = getFoundArguments();
        List l = new ArrayList(f.size() + extraArgs.size());
        for(Argument a : f){
            l.add(a.getArgValue());
        }
        l.addAll(extraArgs);
        return l;
    }
    
    public int getTotalArgCount(){
        // Counts every declared argument whether found or not, plus the extras.
        return this.args.size() + extraArgs.size();
    }

    public String getOptionsString(int lmargin, int width){

        // Sorts a copy by name, so the parser's own option order, which the tokenizers search in,
        // is left unchanged.
        List<Option> options= new ArrayList<Option>(this.options);
        Collections.sort(options, new Comparator<Option>(){
            public int compare(Option option, Option option1){
                return option.getName().compareTo(option1.getName());
            }
        });
        
        StringBuilder sb= new StringBuilder();
        
        int maxOptWidth=0;
        for(Option o : options){
            int mw = getOptSummary(o).length();
            if(mw > maxOptWidth)
                maxOptWidth = mw;
        }
        // Example with lmargin 1 and width 80: rmargin is 79, and a longest summary of 20
        // characters gives tab 23; the tab is capped at 39 so descriptions keep at least half the
        // line.
        int rmargin = width-lmargin;
        int gutter = 2;
        int tab = maxOptWidth + gutter + lmargin;
        if(tab > rmargin/2)
            tab = rmargin/2;
    
        for(Option o : options){
            int cursor=0;
            pad(sb,lmargin);
            cursor += lmargin;
            String optSummary = getOptSummary(o);
            sb.append(optSummary);  
            cursor += optSummary.length();
            if( cursor > rmargin)
                cursor = rmargin % cursor;

            int spaceToTab = tab - cursor;
            GnuParser.log.fine("spacetotab="+spaceToTab);
            // A summary that already reaches or passes the tab column pushes its description onto
            // a new line indented to the tab.
            if( spaceToTab < 1){
                sb.append('\n');
                pad(sb,tab);
            }else{
                pad(sb,spaceToTab);
            }
            
            String d = o.getDescription();
            if( d != null){
                // The first description line continues from the cursor, and later lines are
                // indented one past the tab.
                sb.append(getLeftJustifiedText(0, tab+1, rmargin, d));
            }
            sb.append('\n');
        }
    
        return sb.toString();
    }
    
    /**
     * Example: short id 'b', long id "block-size", an argument named SIZE and a required option
     * give "-b,--block-size <SIZE> *"; an argument without a name shows as "<arg>".
     */
    public String getOptSummary( Option o){
        StringBuilder sb=new StringBuilder();
        if( o.hasShortId() ){
            sb.append('-');
            sb.append(o.getShortId());
        }
        if(o.hasLongId() ){
            if(sb.length() > 0)
                sb.append(',');
            sb.append("--");
            sb.append(o.getLongId());
        }
        if( o.takesArgument() ){
            if(o.getArgName() != null){
                sb.append(" <"+o.getArgName()+">");
            }else{
                sb.append(" <arg>");
            }
        }
        if(o.isRequired()){
            sb.append(" *");
        }
        return sb.toString();
    }
    
    /**
     * Unnamed arguments are labelled by position, so an optional unnamed first argument followed
     * by a required one named file gives "[arg0] file".
     */
    public String getArgsSummaryString(){
        StringBuilder sb= new StringBuilder();
        int i =0;
        for(Argument a : this.args){
            if(i > 0)
                sb.append(' ');
            sb.append(getArgString(a,"arg"+i));
            i++;
        }
        return sb.toString();        
    }
    
    private String getArgString(Argument a, String defaultName){
        StringBuilder sb= new StringBuilder();
        if(! a.isRequired())
            sb.append('[');
        if( a.getName() == null)
            sb.append(defaultName);
        else
            sb.append( a.getName());
        if(! a.isRequired())
            sb.append(']'); 
        
        return sb.toString();
    }
    
    /**
     * Registering the same option in several groups is allowed, because each group is checked
     * independently.
     */
    public void createAtLeastOneOptionGroup( Option... opts){
        atLeastOneOptionGroups.add( Arrays.asList(opts) );
    }
    
    public void createExclusiveOptionGroup( Option... opts){
        exclusiveOptionGroups.add( Arrays.asList(opts) );
    }
    
    public void createBundleOptionGroup( Option... opts){
        bundleOptionGroups.add( Arrays.asList(opts) );
    }    
    
    /**
     * Bundle groups are checked first, then exclusive groups, then at-least-one groups, and the
     * first failing group is thrown. A bundle fails when some but not all of its members are set;
     * having none set is allowed.
     */
    private void checkOptionGroups() throws IncompleteGroupException, InvalidGroupException{
        Set<Option> opts = new HashSet<Option>(getSetOptions());
        for(List<Option> bundle : bundleOptionGroups){
            if( containsAny(opts, bundle)){
                if( !opts.containsAll( bundle)){
                    throw new IncompleteGroupException(bundle);
                }
            }
        }
        
        for(List<Option> bundle : exclusiveOptionGroups){
            if( containsMoreThanOne(opts, bundle)){
                throw new InvalidGroupException("only one of these allowed",  bundle);
            }
        }
        
        for(List<Option> bundle : atLeastOneOptionGroups){
            if( !containsAny(opts, bundle)){
                throw new InvalidGroupException("at least one of these required", bundle);
            }
        }
    }
    
    /**
     * Returns as soon as a second member is found in the set, without scanning the rest of the
     * subset.
     */
    private boolean containsMoreThanOne( Set s, Collection subset ){
        int count=0;
        for( Object o : subset){
            if(s.contains(o))
                count++;
            if(count > 1)
                return true;
        }
        return false;
    }
    
    private boolean containsAny( Set s, Collection subset ){
        for( Object o : subset){
            if(s.contains(o)){
                return true;
            }
        }
        return false;
    }
    
    
}
