/*
 * Tests the xmogrify command-line program end to end by starting Main in a JVM of its own through
 * ProgramRun. Before each test a text-output stylesheet is written into a fresh temporary folder.
 * The stylesheet turns a root greeting element into "Hello, <its text>!", so each expected string
 * shows which input reached the transform. Each test writes its XML inputs beside the stylesheet,
 * runs Main with options such as -x, -i, -o, --overwrite, --help or --load_external_ge, and then
 * checks the output file, standard output or exit status.
 */
package uk.co.braleria.xmogrify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.braleria.yago.ProgramRun;

public class MainTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so tests can reuse
     * names such as a.xml without seeing each other's files.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Holds the stylesheet's path; writeStylesheet resets it before every test method.
     */
    private String style;

    private File write(String name, String content) throws Exception {
        return ProgramRun.write(dir.getRoot(), name, content);
    }

    private static String read(File f) throws Exception {
        // Decodes as UTF-8 to match the encoding ProgramRun.write uses.
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Before
    public void writeStylesheet() throws Exception {
        // The text output method writes no XML declaration, so the result is exactly the template
        // text: for example, <greeting>world</greeting> gives "Hello, world!".
        style = write("style.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output method=\"text\"/>"
                + "<xsl:template match=\"/greeting\">Hello, <xsl:value-of select=\".\"/>!</xsl:template>"
                + "</xsl:stylesheet>").getPath();
    }

    @Test
    public void transformsFileToFile() throws Exception {
        File in = write("in.xml", "<greeting>world</greeting>");
        File out = new File(dir.getRoot(), "out.xml");
        // With null input the child gets no standard input, so the result can only come from the
        // file named by -o.
        ProgramRun run = ProgramRun.run(null, Main.class, "-x", style, "-i", in.getPath(), "-o", out.getPath());
        assertEquals(run.toString(), "Hello, world!", read(out));
    }

    @Test
    public void transformsStandardInputToStandardOutput() throws Exception {
        // When neither -i nor -o is given, the program reads standard input and writes standard
        // output.
        assertEquals("Hello, stdin!", ProgramRun.run("<greeting>stdin</greeting>", Main.class, "-x", style).out);
    }

    @Test
    public void overwriteRewritesEachFileInPlace() throws Exception {
        File a = write("a.xml", "<greeting>a</greeting>");
        File b = write("b.xml", "<greeting>b</greeting>");
        // Each positional file is transformed and its result is written back to the same path.
        ProgramRun run = ProgramRun.run(null, Main.class, "--overwrite", "-x", style, a.getPath(), b.getPath());
        assertEquals(run.toString(), "Hello, a!", read(a));
        assertEquals("Hello, b!", read(b));

        // An unclosed element makes parsing fail, and the file must then keep its old bytes rather
        // than be truncated; the exit status is not checked here.
        File bad = write("bad.xml", "<greeting>unclosed");
        ProgramRun.run(null, Main.class, "--overwrite", "-x", style, bad.getPath());
        assertEquals("<greeting>unclosed", read(bad));
    }

    @Test
    public void overwriteWithInputIsRefused() throws Exception {
        File a = write("a.xml", "<greeting>a</greeting>");
        // Combining -i with --overwrite must fail with status 1 before anything is written; the
        // group error text goes to standard output.
        ProgramRun run = ProgramRun.run(null, Main.class, "--overwrite", "-x", style, "-i", a.getPath(), a.getPath());
        assertEquals(1, run.status);
        assertTrue(run.out, run.out.startsWith("only one of these allowed: input,overwrite\n"));
        assertEquals("<greeting>a</greeting>", read(a));
    }

    @Test
    public void helpPrintsTheOptionTable() throws Exception {
        // --help still exits with status 0 when other options are also given.
        ProgramRun run = ProgramRun.run(null, Main.class, "--help", "-x", style);
        assertEquals(run.toString(), 0, run.status);
        assertTrue(run.out, run.out.startsWith("xmogrify options [xml input]\n --help "));
        assertTrue(run.out, run.out.contains(" --load_external_ge "));
    }

    @Test
    public void loadsExternalGeneralEntitiesOnlyWhenAsked() throws Exception {
        // The entity file's file: URI serves as the entity's system identifier.
        String ent = write("ent.txt", "far").toURI().toString();
        String in = write("ge.xml", "<!DOCTYPE greeting [<!ENTITY e SYSTEM \"" + ent + "\">]><greeting>&e;</greeting>").getPath();
        // Without the flag the reference expands to nothing, which gives "Hello, !"; with
        // --load_external_ge the file's text "far" is inserted.
        assertEquals("Hello, !", ProgramRun.run(null, Main.class, "-x", style, "-i", in).out);
        assertEquals("Hello, far!", ProgramRun.run(null, Main.class, "-x", style, "-i", in, "--load_external_ge").out);
    }
}
