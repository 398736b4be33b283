/*
 * Checks the readers DefaultArgReaders builds for strings, ints, files and dates; each readArg
 * either returns the converted value or throws an InvalidArgException that carries the raw text.
 */
package uk.co.braleria.yago.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.text.SimpleDateFormat;

import org.junit.Test;

import uk.co.braleria.yago.ArgReader;
import uk.co.braleria.yago.InvalidArgException;

public class DefaultArgReadersTest {

    /**
     * Also checks that the exception keeps the exact rejected text, so a message can quote it.
     */
    private static void assertRejects(ArgReader<?> reader, String value) {
        try {
            reader.readArg(value);
            fail("accepted " + value);
        } catch (InvalidArgException expected) {
            assertEquals(value, expected.getArgValue());
        }
    }

    @Test
    public void readsStringsIntsFilesAndDates() throws Exception {
        assertEquals("a b", DefaultArgReaders.createStringReader().readArg("a b"));
        assertEquals(Integer.valueOf(-42), DefaultArgReaders.createIntReader().readArg("-42"));
        assertRejects(DefaultArgReaders.createIntReader(), "x");

        File existing = File.createTempFile("reader", ".txt");
        existing.deleteOnExit();
        // With true the file must already exist, and a missing path is rejected; with false any
        // path is simply wrapped in a File.
        assertEquals(existing, DefaultArgReaders.createFileReader(true).readArg(existing.getPath()));
        assertRejects(DefaultArgReaders.createFileReader(true), existing.getPath() + ".missing");
        assertEquals(new File("missing.txt"), DefaultArgReaders.createFileReader(false).readArg("missing.txt"));

        // The reader tries each pattern in turn; text that matches either pattern parses to the
        // same Date, and text that matches neither is rejected.
        ArgReader reader = DefaultArgReaders.createDateReader("yyyy-MM-dd", "dd/MM/yyyy");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-17"), reader.readArg("17/12/2026"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-02"), reader.readArg("2026-01-02"));
        assertRejects(reader, "soon");
    }
}
