/*
 * Reads command-line options through GnuParser and then runs an XSLT transform with the JAXP
 * transformer, driven by the static Option fields the parser marks during parseOrDie. Without
 * --overwrite, one document is read from -i or stdin and written to -o or stdout. With
 * --overwrite, each extra argument names a file that is read into memory, transformed and written
 * back. doTransform compiles the stylesheet named by -x on each call, and every document it parses
 * goes through an XMLReader built by getXmlReader from the parser flags.
 */
package uk.co.braleria.xmogrify;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import uk.co.braleria.yago.Argument;
import uk.co.braleria.yago.Option;
import uk.co.braleria.yago.parsers.GnuParser;
import uk.co.braleria.yago.util.DefaultArgReaders;

public class Main {

    public static final Logger log = Logger.getLogger(Main.class.getName());

    public static final Option help = new Option("help", false, "print this usage");
    public static final Option<File> inputFile = new Option<File>("input", false, 'i',
                                                            "inputfile", DefaultArgReaders.createFileReader(true),
                                                            "file containing input XML (if omitted use std.in)");
    public static final Option<File> outputFile = new Option<File>("output", false, 'o',
                                                            "outputfile", DefaultArgReaders.createFileReader(false),
                                                            "file to which to save output XML (if omitted use std.out)");
    /**
     * The only required option here, so a run without -x fails in parse with a
     * MissingOptException; this is why doTransform can use its value without a check.
     */
    public static final Option<File> stylesheet = new Option<File>("xsl", true, 'x', "xsl",
                                                            DefaultArgReaders.createFileReader(true),
                                                            "Stylesheet" );
    /**
     * With no explicit ids, the three-argument constructor makes any name longer than one char the
     * long id, so this is typed as --overwrite and has no short form.
     */
    public static final Option overwrite = new Option("overwrite", false, "Overwrite mode: " +
            "read args (each is an inputfile). Buffer file in memory, apply transform, overwrite same file [false]");

    public static final Option validate = new Option("validate", false, "Validate XML [false]");
    public static final Option notNamespaceAware = new Option("not_namespace_aware", false, "Make parser be not namespace-aware [false]");
    public static final Option loadExternalDtd = new Option("load_external_DTD", false, "Load external DTD [false]");
    public static final Option loadExternalGenEnt = new Option("load_external_ge", false, "Load external general entities [false]");

    private static Option[]     opts        = { help, stylesheet, inputFile, outputFile, overwrite, validate, loadExternalDtd, notNamespaceAware, loadExternalGenEnt };

    /**
     * With zero Arguments, Parser.readArg finds no Argument at any index, so each free-standing
     * string is stored as an extra arg; overwrite mode reads its file list from these.
     */
    private static Argument[]   arguments   = new Argument[0];

    /**
     * Built when Main is constructed; the parse results end up in the static Option fields, which
     * run reads after parseOrDie returns.
     */
    GnuParser gp = new GnuParser(opts, arguments);


    public static void main(String[] args) {
        new Main().run(args);
    }

    private static final String LONG_DESCRIPTION = "Commandline wrapper for java's built-in XSL transform capabilities";
    private static final String INVOCATION = "xmogrify options [xml input]";

    private void run(String[] args) {

        try {
            // Groups must be registered before parsing, because parse checks them at its end; -i
            // or -o together with --overwrite raises InvalidGroupException.
            gp.createExclusiveOptionGroup(inputFile, overwrite);
            gp.createExclusiveOptionGroup(outputFile, overwrite);
            // This resolves to the (usageHeader, usageFooter, args) overload, so on a parse error
            // the friendly message, the invocation and the usage are printed and the process exits
            // with status 1.
            gp.parseOrDie(INVOCATION, LONG_DESCRIPTION, args);
            // Only reached after a successful parse, so the required -x must also be given for
            // help to print.
            if (help.isSet()) {
                System.out.println(gp.getUsage(INVOCATION, LONG_DESCRIPTION));
                return;
            }
            log.info("xmogrify version 0.1");
            if (overwrite.isSet()) {
                // For example, "--overwrite -x s.xsl a.xml b.xml" gives [a.xml, b.xml], and the
                // files are processed in that order.
                List<String> inputFiles = gp.getExtraArgs();
                // An empty list of extra args means the loop does nothing. Each file is read fully
                // into memory and transformed there first, because opening a FileOutputStream on it
                // truncates it; a failed transform leaves the file as it was.
                for (String s : inputFiles) {
                    File f = new File(s);
                    InputStream is = new FileInputStream(f);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Copies the file in chunks of up to 1024 bytes; read returns -1 at end of
                    // file, which ends the loop.
                    byte[] buf = new byte[1024];
                    int i;
                    while ((i = is.read(buf)) != -1) {
                        baos.write(buf, 0, i);
                    }
                    is.close();
                        
                    // The output is collected here and only written once doTransform has returned
                    // without throwing.
                    ByteArrayOutputStream result = new ByteArrayOutputStream();
                    log.info("transforming file=" + f.getAbsolutePath());
                    doTransform(new ByteArrayInputStream(baos.toByteArray()), result);
                    OutputStream os = new FileOutputStream(f);
                    result.writeTo(os);
                    os.close();
                }
            } else {
                        
                InputStream is;
                if (inputFile.isSet()) {
                    is = new FileInputStream(inputFile.getArgValue());
                } else {
                    is = System.in;
                }
                        
                OutputStream os;
                if (outputFile.isSet()) {
                    os = new FileOutputStream(outputFile.getArgValue());
                } else {
                    os = System.out;
                }
                    
                doTransform(is, os);
                // Streams are closed only when this method opened them; System.in and System.out
                // stay open.
                if (inputFile.isSet()) {
                    is.close();
                }
                if (outputFile.isSet()) {
                    os.close();
                    log.info("output written to " + outputFile.getArgValue().getAbsolutePath());
                }
            }
        } catch (Exception e) {
            // Failures are logged and printed, then the program exits with status 1.
            log.log(Level.SEVERE, "fatal exception", e);
            e.printStackTrace();
            System.exit(1);
        }

    }

    /**
     * The stylesheet is reopened and compiled on every call, so in overwrite mode it is read once
     * per file. The caller owns is and os; only the stylesheet stream is closed here, in finally,
     * even when the transform fails.
     */
    private void doTransform(InputStream is, OutputStream os) throws ParserConfigurationException, SAXException, TransformerException, IOException {
        
        FileInputStream fis = new FileInputStream(stylesheet.getArgValue());
        TransformerFactory tf = TransformerFactory.newInstance();
        try {
            // Both the stylesheet and the input document are parsed by fresh readers from
            // getXmlReader, so the same parser flags apply to both.
            SAXSource xslSource = new SAXSource(getXmlReader(), new InputSource(fis));
            Transformer tn = tf.newTransformer(xslSource);
            SAXSource src = new SAXSource(getXmlReader(), new InputSource(is));
            tn.transform(src, new StreamResult(os));
        } finally {
            fis.close();
        }

    }


    /**
     * Builds a new SAX reader from the parser flags. If the platform's factory doesn't recognize a
     * feature, setFeature throws, and run turns that into exit status 1.
     */
    private XMLReader getXmlReader() throws ParserConfigurationException, SAXException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // External general entities are turned off unless --load_external_ge is given.
        if (!loadExternalGenEnt.isSet()) {
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        }
        spf.setValidating(validate.isSet());
        // Fetching an external DTD for non-validating parsing is turned off unless
        // --load_external_DTD is given.
        if (!loadExternalDtd.isSet()) {
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        // Parsing is namespace-aware by default; --not_namespace_aware turns it off.
        spf.setNamespaceAware(!notNamespaceAware.isSet());

        return spf.newSAXParser().getXMLReader();
    }
    
}
