/*
 * Runs the HelloWorld, Custom and LsExample demo programs in their own JVMs and checks their
 * standard output and exit status, covering a required option, an option read through its own
 * reader, and help output.
 */
package uk.co.braleria.yago.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import uk.co.braleria.yago.ProgramRun;

public class DemosTest {

    @Test
    public void helloWorldPrintsItsMessageOrDies() throws Exception {
        // The message is printed with a trailing newline.
        assertEquals("hi there\n", ProgramRun.run(null, HelloWorld.class, "-m", "hi there").out);

        ProgramRun run = ProgramRun.run(null, HelloWorld.class);
        assertEquals(1, run.status);
        // A missing required option gives status 1 and writes everything to standard output: the
        // friendly message, the invocation echo (empty here), and the usage table, where * marks
        // -m.
        assertEquals("Option m is required but was not found\n(invocation: )\nusage: HelloWorld options \n"
                + " -m <arg> *  print message\n* required options\n\n\n", run.out);
    }

    @Test
    public void customReadsAnswerThroughItsOwnReader() throws Exception {
        assertEquals("YES\n", ProgramRun.run(null, Custom.class, "--answer", "y").out);
        // An abbreviated long option with an inline = argument reaches the same reader.
        assertEquals("NO\n", ProgramRun.run(null, Custom.class, "--ans=n").out);

        ProgramRun run = ProgramRun.run(null, Custom.class, "--answer", "q");
        assertEquals(1, run.status);
        assertTrue(run.out, run.out.startsWith("Option answer had an invalid argument: answer must be one of y,n,m\n"));
    }

    @Test
    public void lsExampleHelpPrintsTheOptionTable() throws Exception {
        // --help after grouped flags and an argument-taking option still prints the table with
        // status 0.
        ProgramRun run = ProgramRun.run(null, LsExample.class, "-aAb", "--block-size", "512", "--help");
        assertEquals(run.toString(), 0, run.status);
        assertTrue(run.out, run.out.startsWith("LsExample\n -C "));
        assertTrue(run.out, run.out.contains("\n --block-size <SIZE>  use SIZE-byte blocks\n"));
        // Guards against options without an argument name or description being printed as "null".
        assertFalse(run.out, run.out.contains("null"));
    }
}
