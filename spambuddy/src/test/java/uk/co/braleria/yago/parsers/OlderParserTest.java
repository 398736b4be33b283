/*
 * Checks GnuParser directly, and also runs the LsExample demo as a separate program to see its
 * usage text and exit status.
 */
package uk.co.braleria.yago.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import uk.co.braleria.yago.Option;
import uk.co.braleria.yago.ProgramRun;
import uk.co.braleria.yago.demo.LsExample;

/** The spambuddy module's own Parser, GnuParser, InvalidGroupException and LsExample. */
public class OlderParserTest {

    @Test
    public void lsExamplePrintsUsageOrDies() throws Exception {
        ProgramRun run = ProgramRun.run(null, LsExample.class, "--help");
        assertEquals(run.toString(), 0, run.status);
        // No LsExample option is required, so the usage shows "[options]". "C" sorts first because
        // uppercase letters come before lowercase ones.
        assertTrue(run.out, run.out.startsWith("usage: LsExample [options] \n -C  "));
        // The widest summaries, "--block-size <SIZE>" and "-B,--ignore-backups", are 19
        // characters, which gives tab 19+2+1 = 22. " -h,--help" ends at column 10, so 12 spaces
        // follow it.
        assertTrue(run.out, run.out.contains("\n -h,--help            print this message\n"));

        run = ProgramRun.run(null, LsExample.class, "-z");
        assertEquals(1, run.status);
        assertTrue(run.out, run.out.startsWith(
                "invocation: -z\nI don't recognize the option: z in -z\nusage: LsExample [options] \n"));
    }

    @Test
    public void aLongIdTypedInFullIsNotAmbiguous() throws Exception {
        Option size = new Option("size", false, "size");
        Option sizeMax = new Option("size-max", false, "size-max");
        // "size" equals the first option's long id, so it is chosen even though it is also a
        // prefix of "size-max".
        new GnuParser(size, sizeMax).parse(new String[] { "--size" });
        assertTrue(size.isSet());
        assertFalse(sizeMax.isSet());
    }

    @Test
    public void reportsAFailedExclusiveGroup() throws Exception {
        Option a = new Option("a", false, "a");
        Option b = new Option("b", false, "b");
        GnuParser gp = new GnuParser(a, b);
        gp.createExclusiveOptionGroup(a, b);
        try {
            // The bundle -ab sets both flags, and the exclusive group then fails after parsing.
            gp.parse(new String[] { "-ab" });
            fail("parsed -ab");
        } catch (InvalidGroupException e) {
            assertEquals("invalid combination of options: a,b: only one of these allowed", e.getFriendlyMessage());
        }
    }
}
