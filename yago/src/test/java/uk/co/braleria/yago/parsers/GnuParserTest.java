/*
 * Unit tests for GnuParser, run in process. Each test builds Option and Argument objects, parses a
 * string array, and then reads the results back from the options themselves (getArgValue, isSet)
 * and from the parser's lists of positional arguments. They cover short, long, grouped,
 * abbreviated, = and -W forms, POSIX ordering, friendly error messages, option groups, id clashes
 * caught at construction, and the layout of the usage text. The helpers use one name as both the
 * option's name and its description; a one-letter name is typed as -x and a longer one as --name.
 */
package uk.co.braleria.yago.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import uk.co.braleria.yago.Argument;
import uk.co.braleria.yago.ConfigException;
import uk.co.braleria.yago.Option;
import uk.co.braleria.yago.ParseException;
import uk.co.braleria.yago.Parser;
import uk.co.braleria.yago.util.DefaultArgReaders;

public class GnuParserTest {

    /**
     * An optional option that takes a string argument.
     */
    private static Option<String> text(String name) {
        return new Option<String>(name, false, DefaultArgReaders.createStringReader(), name);
    }

    private static Option<Integer> number(String name) {
        return new Option<Integer>(name, false, DefaultArgReaders.createIntReader(), name);
    }

    /**
     * This constructor takes no reader, so the option takes no argument and only isSet reports
     * whether it appeared.
     */
    private static Option flag(String name) {
        return new Option(name, false, name);
    }

    /**
     * A required positional argument; parsing fails with "Argument 0 is required" when it is
     * absent.
     */
    private static Argument<String> file() {
        return new Argument<String>(true, DefaultArgReaders.createStringReader(), "file", null);
    }

    @Test
    public void parsesShortLongGroupedAndPosixForms() throws Exception {
        Option<String> m = text("m");
        // This form gives the name, the short id and the long id separately; for almostall the
        // name differs from the long id almost-all, and error messages quote the name.
        Option all = new Option("all", false, 'a', "all", null, "all");
        Option almostAll = new Option("almostall", false, 'A', "almost-all", null, "almost all");
        Option b = flag("b");
        Option unused = flag("u");
        Option<Integer> blockSize = number("block-size");
        Option<Integer> count = number("count");
        Option countMax = flag("count-max");
        Option<String> name = text("name");
        Argument<String> file = file();
        GnuParser gp = new GnuParser(new Option[] { m, all, almostAll, b, unused, blockSize, count, countMax, name },
                new Argument[] { file });

        // Trace: -m hi sets m; in.txt fills the one declared Argument; -aAb sets three flags;
        // --blo is a unique prefix of block-size; --count=5 matches count exactly, so count-max
        // stays unset; -W name=x=y splits at the first =; extra and a lone - become extras; --
        // ends option parsing, so -u is an extra.
        gp.parse(new String[] { "-m", "hi", "in.txt", "-aAb", "--blo", "512", "--count=5", "-W", "name=x=y",
                "extra", "-", "--", "-u" });

        assertEquals("hi", m.getArgValue());
        assertTrue(all.isSet() && almostAll.isSet() && b.isSet());
        assertFalse(unused.isSet());
        assertEquals(Integer.valueOf(512), blockSize.getArgValue());
        assertEquals(Integer.valueOf(5), count.getArgValue());
        assertFalse(countMax.isSet());
        assertEquals("x=y", name.getArgValue());
        assertEquals("in.txt", file.getArgValue());
        // getExtraArgs holds the positionals beyond the declared Arguments, while getAllArguments
        // keeps every positional in order, including the one that file consumed.
        assertEquals(Arrays.asList("extra", "-", "-u"), gp.getExtraArgs());
        assertEquals(Arrays.asList("in.txt", "extra", "-", "-u"), gp.getAllArguments());

        Option q = flag("q");
        GnuParser posix = new GnuParser(q);
        // In POSIX mode the first non-option ends option parsing, so -q after x is kept as text
        // and not read as a flag.
        posix.setPosixlyCorrect(true);
        posix.parse(new String[] { "x", "-q" });
        assertFalse(q.isSet());
        assertEquals(Arrays.asList("x", "-q"), posix.getExtraArgs());
    }

    /** Parses args with fresh options -m, --count, -a/--all and -A/--almost-all. */
    private static String error(String... args) {
        // A new parser and new options on every call, because options keep their values after a
        // parse.
        return error(new GnuParser(text("m"), number("count"), new Option("all", false, 'a', "all", null, "all"),
                new Option("almostall", false, 'A', "almost-all", null, "almost all")), args);
    }

    /**
     * Returns the friendly message of the ParseException; if parsing succeeds, fail throws, so the
     * final return null is never reached.
     */
    private static String error(Parser p, String... args) {
        try {
            p.parse(args);
        } catch (ParseException e) {
            return e.getFriendlyMessage();
        }
        fail("parsed " + Arrays.asList(args));
        return null;
    }

    @Test
    public void rejectsBadCommandLinesWithFriendlyMessages() {
        assertEquals("I don't recognize the option: z in -z", error("-z"));
        assertEquals("I don't recognize the option: z in -az", error("-az"));
        assertEquals("I don't recognize the option: zzz", error("--zzz"));
        // m needs an argument, so it cannot follow a in a group even though both ids exist.
        assertEquals("Option m takes an argument, so cannot be combined with other options like this: -am",
                error("-am"));
        // --al is a prefix of both all and almost-all, so neither is chosen.
        assertEquals("Option --al is ambiguous: could match any of all almostall", error("--al"));
        // -m is the last word, so nothing is left to serve as its value.
        assertEquals("Option m requires an argument, but it was not found", error("-a", "-m"));
        assertEquals("Option count had an invalid argument: cannot convert to integer", error("--count", "x"));
        assertEquals("invalid syntax: the -W POSIX option must have an argument (of the form x=y)", error("-W"));

        Option<String> m = new Option<String>("m", true, DefaultArgReaders.createStringReader(), "m");
        // The required option is reported missing even though the positional argument is present;
        // positionals are numbered from 0 in messages.
        assertEquals("Option m is required but was not found",
                error(new GnuParser(new Option[] { m }, new Argument[] { file() }), "in.txt"));
        assertEquals("Argument 0 is required but was not found",
                error(new GnuParser(new Option[] { m }, new Argument[] { file() }), "-m", "hi"));
    }

    @Test
    public void enforcesOptionGroups() throws Exception {
        Option x = flag("x"), y = flag("y");
        GnuParser gp = new GnuParser(x, y);
        // In a bundle group, either all of the options are given or none; -xy satisfies it.
        gp.createBundleOptionGroup(x, y);
        assertEquals("if one of x,y is supplied, all must be supplied", error(gp, "-x"));
        gp.parse(new String[] { "-xy" });

        // New options for each group, because x and y are still set from the previous parse.
        x = flag("x");
        y = flag("y");
        gp = new GnuParser(x, y);
        gp.createExclusiveOptionGroup(x, y);
        assertEquals("only one of these allowed: x,y", error(gp, "-x", "-y"));

        x = flag("x");
        y = flag("y");
        gp = new GnuParser(x, y);
        gp.createAtLeastOneOptionGroup(x, y);
        // Parsing no words at all breaks an at-least-one group.
        assertEquals("at least one of these required: x,y", error(gp));
        gp.parse(new String[] { "-y" });
    }

    @Test
    public void refusesSharedOrReservedShortIds() {
        // Two options sharing the short id x, and an option using W, which the parser keeps for
        // -W, must each make the constructor throw ConfigException.
        for (Option[] opts : new Option[][] { { flag("x"), new Option("ex", false, 'x', "ex", null, "ex") },
                { flag("W") } }) {
            try {
                new GnuParser(opts, null);
                fail("accepted " + Arrays.asList(opts));
            } catch (ConfigException expected) {
            }
        }
    }

    @Test
    public void usageListsSortedWrappedOptionsAndMarksRequired() {
        Option<Integer> size = number("size");
        size.setArgName("SIZE");
        Option<String> out = new Option<String>("out", true, 'o', "output", DefaultArgReaders.createStringReader(),
                "where to write the result; this description is long enough to be wrapped onto a second line");
        GnuParser gp = new GnuParser(size, out, flag("v"));

        // Descriptions start in one column placed after the widest option text plus the " *"
        // marker, and <SIZE> replaces <arg>. Long descriptions are cut at a fixed width, even in
        // the middle of a word, and the rest is indented to that column. The legend line follows
        // because out is required; the footer comes after a blank line.
        assertEquals("usage: prog\n"
                + " -o,--output <arg> *  where to write the result; this description is long eno\n"
                + "                       ugh to be wrapped onto a second line\n"
                + " --size <SIZE>        size\n"
                + " -v                   v\n"
                + "* required options\n"
                + "\nthe end", gp.getUsage("usage: prog", "the end"));
        // With no required option there is neither a * nor a legend, and the empty footer leaves
        // two bare newlines.
        assertEquals("usage: prog\n -v  v\n\n", new GnuParser(flag("v")).getUsage("usage: prog", ""));
    }
}
