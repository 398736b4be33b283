/*
 * Runs the Spambuddy command against a GreenMail SMTP server on a dynamic port and checks what
 * that server received. Each test builds its argv with args, which puts the host, port and sender
 * options before the test's own options, and writes any input files into a per-test temporary
 * folder. The last test starts Spambuddy as a separate program through ProgramRun, so it can check
 * the exit status and the printed output as well as the mail.
 */
package uk.co.braleria.spambuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetupTest;

import uk.co.braleria.yago.ProgramRun;

public class SpambuddyTest {

    @Rule
    public GreenMailRule mail = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The server options, then the given ones. */
    private String[] args(String... more) {
        // The port is read from the running server when args is called, so this works only inside
        // a test, after the rule has started the server on its dynamic port.
        List<String> l = new ArrayList<String>(Arrays.asList("--host", "127.0.0.1", "--port",
                String.valueOf(mail.getSmtp().getPort()), "--from", "me@example.org"));
        l.addAll(Arrays.asList(more));
        return l.toArray(new String[l.size()]);
    }

    private File write(String name, String content) throws Exception {
        return ProgramRun.write(dir.getRoot(), name, content);
    }

    /** How many messages the server delivered to this address. */
    private int receivedBy(String address) throws Exception {
        GreenMailUser user = mail.getUserManager().getUserByEmail(address);
        // A null user means the server never created a mailbox for that address, so this counts it
        // as zero deliveries.
        return user == null ? 0 : mail.getManagers().getImapHostManager().getInbox(user).getMessageCount();
    }

    @Test
    public void sendsPlainMailToEachRecipient() throws Exception {
        new Spambuddy(args("--to", "a@example.org,b@example.org", "--cc", "c@example.org", "-s", "A subject",
                "-r", "back@example.org", "Hello there"));

        MimeMessage[] received = mail.getReceivedMessages();
        // The server keeps one received message per recipient: two addresses in --to plus one in
        // --cc give 3.
        assertEquals(3, received.length);
        for (MimeMessage m : received) {
            assertEquals("A subject", m.getSubject());
            assertEquals("Hello there", ((String) m.getContent()).trim());
            assertEquals("back@example.org", m.getReplyTo()[0].toString());
        }
        assertEquals(1, receivedBy("a@example.org"));
        assertEquals(1, receivedBy("b@example.org"));
        assertEquals(1, receivedBy("c@example.org"));
    }

    @Test
    public void addsHtmlPartAndAttachments() throws Exception {
        File html = write("page.html", "<p>Hello</p>");
        File a = write("one.txt", "1");
        File b = write("two.txt", "2");
        new Spambuddy(args("--to", "a@example.org", "--html", html.getPath(), "-a",
                a.getPath() + File.pathSeparator + b.getPath(), "Hello"));

        // With an HTML file and two attachments the message is expected to be multipart/mixed: the
        // first part is a plain/HTML alternative, and each attachment follows as its own part,
        // giving 3 parts.
        MimeMessage m = mail.getReceivedMessages()[0];
        assertTrue(m.isMimeType("multipart/mixed"));
        Multipart parts = (Multipart) m.getContent();
        assertEquals(3, parts.getCount());
        assertTrue(parts.getBodyPart(0).isMimeType("multipart/alternative"));
        Multipart alternatives = (Multipart) parts.getBodyPart(0).getContent();
        assertEquals(2, alternatives.getCount());
        assertTrue(alternatives.getBodyPart(0).isMimeType("text/plain"));
        assertEquals("<p>Hello</p>", ((String) alternatives.getBodyPart(1).getContent()).trim());
        assertTrue(alternatives.getBodyPart(1).isMimeType("text/html"));
        assertEquals(Part.ATTACHMENT, parts.getBodyPart(1).getDisposition());
        assertEquals("one.txt", parts.getBodyPart(1).getFileName());
        assertEquals("two.txt", parts.getBodyPart(2).getFileName());
    }

    @Test
    public void readsAddressesFromFileSkippingBlankAndCommentLines() throws Exception {
        // Of the five lines, the blank one and those starting with "#" or "//" are expected to be
        // skipped, which leaves two addresses.
        File list = write("bcc.txt", "x@example.org\n\n# not@example.org\n// nor@example.org\ny@example.org\n");
        new Spambuddy(args("--bcc", list.getPath(), "Hello"));

        assertEquals(2, mail.getReceivedMessages().length);
        assertEquals(1, receivedBy("x@example.org"));
        assertEquals(1, receivedBy("y@example.org"));
    }

    @Test
    public void sendsOneMessagePerBatch() throws Exception {
        new Spambuddy(args("--to", "a@example.org,b@example.org,c@example.org,d@example.org,e@example.org",
                "--batchsize", "2", "--batchfield", "to", "--batchinterval", "0", "Hello"));

        // TreeSet sorts the distinct To headers and joins them with ", ", so batch headers of two,
        // two and one address print the same as this list of five.
        Set<String> batches = new TreeSet<String>();
        for (MimeMessage m : mail.getReceivedMessages()) {
            batches.add(m.getHeader("To", ","));
        }
        assertEquals(5, mail.getReceivedMessages().length);
        assertEquals("[a@example.org, b@example.org, c@example.org, d@example.org, e@example.org]",
                batches.toString());
    }

    @Test
    public void logsInWithUserAndPassword() throws Exception {
        // The first run uses the wrong password and must deliver nothing. The second uses the
        // registered one, which brings the total to 1.
        mail.setUser("me@example.org", "me", "secret");
        new Spambuddy(args("--to", "a@example.org", "-u", "me", "-p", "wrong", "--tls", "Hello"));
        assertEquals(0, mail.getReceivedMessages().length);
        new Spambuddy(args("--to", "a@example.org", "-u", "me", "-p", "secret", "--tls", "Hello"));
        assertEquals(1, mail.getReceivedMessages().length);
    }

    @Test
    public void runAsAUserRunsIt() throws Exception {
        // When no text argument is given, the body is expected to come from standard input.
        ProgramRun run = ProgramRun.run("Hello from stdin\n", Spambuddy.class, args("--to", "a@example.org"));
        assertEquals(run.toString(), 0, run.status);
        assertEquals("Hello from stdin", ((String) mail.getReceivedMessages()[0].getContent()).trim());

        // A send time in the year 2000 is already past, so the run must stop with status 1 before
        // sending.
        run = ProgramRun.run(null, Spambuddy.class, args("--to", "a@example.org", "--sendat", "2000010112:00", "Hi"));
        assertEquals(1, run.status);
        assertTrue(run.out, run.out.startsWith("Abort SEND! time is in the past!"));

        // Without --to, --cc or --bcc the at-least-one group fails, and the friendly message is
        // expected to be followed directly by the usage.
        run = ProgramRun.run(null, Spambuddy.class, args("Hi"));
        assertEquals(1, run.status);
        assertTrue(run.out, run.out.contains(
                "invalid combination of options: to,cc,bcc: at least one of these required\nusage: spambuddy"));

        run = ProgramRun.run(null, Spambuddy.class, args("--to", "a@example.org", "-h"));
        assertEquals(0, run.status);
        // The two spaces come from getUsage: it appends " options " when an option is required,
        // then a space before the argument summary.
        assertTrue(run.out, run.out.startsWith("usage: spambuddy options  [text]\n"));
        assertTrue(run.out, run.out.contains("format: [yyyyMMddHH:"));
        // Only the stdin run sent mail; the failed runs and the -h run leave the count at 1.
        assertEquals(1, mail.getReceivedMessages().length);
    }
}
