/*
 * A command-line mail sender that turns parsed options into one SMTP message and sends it. The
 * constructor calls setupOptions to build the option objects and the GnuParser, parses argv into
 * those option fields, and then calls run, which reads them. run builds a Session from the host,
 * port, login and TLS options, and createEmail builds the body from the text argument or stdin,
 * with optional html and attachments. The message then goes out once with every recipient, or
 * sendBatchedEmail sends it again and again, putting a different slice of one recipient field on
 * each send.
 */
package uk.co.braleria.spambuddy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import ns.TaskTimer;

import uk.co.braleria.yago.ArgReader;
import uk.co.braleria.yago.Argument;
import uk.co.braleria.yago.InvalidArgException;
import uk.co.braleria.yago.Option;
import uk.co.braleria.yago.parsers.GnuParser;
import uk.co.braleria.yago.util.DefaultArgReaders;

/**
 * A command line email client
 *
 */
public class Spambuddy {

    private static final String version = "1-20061224";
    public final static Logger log = Logger.getLogger(Spambuddy.class.getName());

    public static void main(String[] args) {
        // The constructor does all the work and only records failure in the failed flag, so main
        // turns any caught exception into exit status 1.
        if (new Spambuddy(args).failed) {
            System.exit(1);
        }
    }
    /**
     * Set only when the user passes the option; otherwise getMailSession leaves the port to
     * JavaMail and system properties.
     */
    private Option<Integer> port;
    private boolean failed;

    /**
     * Parsing, setup and sending all run from the constructor. Any exception is logged at WARNING
     * and not rethrown; main then exits with status 1.
     */
    public Spambuddy(String[] argv) {
        // setupOptions must run first because it creates gnuParser and every Option that
        // parseOrDie fills in and run reads afterwards.
        try {
            setupOptions();
            gnuParser.parseOrDie("spambuddy", argv);
            if (help.isSet()) {
                System.out.println(gnuParser.getUsage("spambuddy"));
                // Help exits with status 0 straight after printing, so run never starts and no
                // mail session is built.
                System.exit(0);
            } else {
                run();
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Exception", e);
            failed = true;
        }
    }

    private ArgReader<List<InternetAddress>> addressListReader = new ArgReader<List<InternetAddress>>() {
        public List<InternetAddress> readArg(String argValue) throws InvalidArgException {
            try {
                List<InternetAddress> l = new ArrayList<InternetAddress>();
                File file = new File(argValue);
                if (file.exists()) {
                    log.info("arg is a file containing addresses");
                    log.info("reading file=" + file);
                    LineNumberReader lnr = new LineNumberReader(new FileReader(file));
                    try {
                        String line;
                        while ((line = lnr.readLine()) != null) {
                            // A line is checked as it stands, with no trimming, so a line of only
                            // spaces is not skipped and goes to InternetAddress.
                            if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("//")) {
                                l.add(new InternetAddress(line));
                            }
                        }
                    } catch (IOException e) {
                        throw new InvalidArgException("error reading file", e, argValue);
                    } finally {
                        try {
                            lnr.close();
                        } catch (IOException e) {
                            log.log(Level.WARNING, "IOe", e);
                        }
                    }
                } else {
                    String[] addresses = argValue.split(",");
                    for (String a : addresses) {
                        l.add(new InternetAddress(a));
                    }
                }
                return l;
            } catch (AddressException e) {
                throw new InvalidArgException("bad inetaddress", e, argValue);
            } catch (FileNotFoundException e) {
                throw new InvalidArgException("can'to find file", e, argValue);
            }
        }
    };
    /**
     * Turns a single address argument into an InternetAddress and reports a bad address as
     * InvalidArgException, so the parser rejects it.
     */
    private ArgReader<InternetAddress> addressReader = new ArgReader<InternetAddress>() {
        public InternetAddress readArg(String argValue) throws InvalidArgException {
            try {
                return new InternetAddress(argValue);
            } catch (AddressException e) {
                throw new InvalidArgException("bad inetaddress", e, argValue);
            }
        }
    };
    /**
     * Splits on the platform path separator, ':' on Unix and ';' on Windows, so "/a.txt:/b.txt"
     * gives two files. Every path must exist when parsing, or the whole value is rejected.
     */
    private ArgReader<List<File>> fileListReader = new ArgReader<List<File>>() {
        public List<File> readArg(String argValue) throws InvalidArgException {
            String[] paths = argValue.split(File.pathSeparator);
            List<File> l = new ArrayList<File>(paths.length);
            for (String p : paths) {
                File f = new File(p);
                if (!f.exists()) {
                    throw new InvalidArgException("file doesn'to exist", argValue);
                }
                l.add(f);
            }
            return l;
        }
    };
    private ArgReader<String> stringReader;
    private ArgReader<Integer> intReader;
    private Option<Integer> batchsize;
    private Option<Integer> batchinterval;

    /**
     * Batches can only be split on ONE field: wither to, cc of bcc
     */
    private enum Field {

        TO("to"), CC("cc"), BCC("bcc");

        /**
         * The match ignores case, so "BCC" gives BCC. Unknown text returns null, which the
         * batchfield reader turns into an InvalidArgException.
         */
        public static Field get(String s) {
            s = s.toLowerCase();
            if ("to".equals(s)) {
                return Field.TO;
            } else if ("cc".equals(s)) {
                return Field.CC;
            } else if ("bcc".equals(s)) {
                return Field.BCC;
            }
            return null;
        }
        private final String label;

        Field(String label) {
            this.label = label;
        }

        public static String valuesPrint(String delim) {
            StringBuilder sb = new StringBuilder();
            for (Field f : Field.values()) {
                if (sb.length() > 0) {
                    sb.append(delim);
                }
                sb.append(f);
            }
            return sb.toString();
        }

        public String toString() {
            return label;
        }
    }
    private Option<Field> batchfield;
    private Option<List<InternetAddress>> to;
    private Option<List<InternetAddress>> cc;
    private Option<List<InternetAddress>> bcc;
    private Option<String> subject;
    private Option<String> username;
    private Option<String> password;
    private Option<String> host;
    private Option<String> replyTo;
    private Argument<String> text;
    private Option<File> html;
    private Option<List<File>> attachments;
    private Option<InternetAddress> from;
    private Option<Date> sendAt;
    private Option tls;

    /**
     * A flag with no value reader; the constructor checks it after parsing, before run.
     */
    private Option help = new Option<Object>("help", false, 'h', "help", null, "prints out this usage message");

    /**
     * Creates every Option and the parser that owns them, and has to run before parseOrDie. The
     * two groups tie batchsize, batchfield and batchinterval together and require at least one of
     * to, cc or bcc.
     */
    private void setupOptions() {
        stringReader = DefaultArgReaders.createStringReader();
        intReader = DefaultArgReaders.createIntReader();


        batchsize = new Option<Integer>("batchsize", false, intReader, "send in batches of n");
        batchsize.setArgName("n");

        batchinterval = new Option<Integer>("batchinterval", false, intReader, "wait n seconds between each send");
        batchinterval.setArgName("n");

        batchfield = new Option<Field>("batchfield", false, new ArgReader<Field>() {
            public Field readArg(String s) throws InvalidArgException {
                // An empty value gets its own message so the user sees that no field was given
                // rather than an unknown one.
                if (s.length() < 1) {
                    throw new InvalidArgException("must be one of: " + Field.valuesPrint("|") + " (no arg supplied)", s);
                }
                Field field = Field.get(s);
                if (field == null) {
                    throw new InvalidArgException("must be one of: " + Field.valuesPrint("|") + "(was " + s + ")", s);
                }
                return field;
            }
        }, "field which is split into batches");
        batchfield.setArgName(Field.valuesPrint("|"));
        // The single accepted pattern is a four-digit year, month, day and hour, then a colon and
        // minutes; it is also put into the help text.
        List<String> dateFormats = Arrays.asList(new String[]{"yyyyMMddHH:mm"});
        sendAt = new Option<Date>("sendat", false,
                DefaultArgReaders.createDateReader(dateFormats),
                "send email at specified time, format: " + dateFormats);
        sendAt.setArgName("time");

        to = new Option<List<InternetAddress>>("to", false, addressListReader, "to address(es)");
        String addressListReaderDesc = "addresses | file";
        to.setArgName(addressListReaderDesc);


        cc = new Option<List<InternetAddress>>("cc", false, addressListReader, "cc address(es) abc@efg,gef@efg");
        cc.setArgName(addressListReaderDesc);
        bcc = new Option<List<InternetAddress>>("bcc", false, addressListReader, "bcc address(es) abc@efg,gef@efg");
        bcc.setArgName(addressListReaderDesc);


        host = new Option<String>("host", true, stringReader, "SMTP host");
        port = new Option<Integer>("port", false, intReader, "SMTP port");
        host.setArgName("hostname");

        password = new Option<String>("p", false, stringReader, "password");
        password.setArgName("pass");

        username = new Option<String>("u", false, stringReader, "username");
        username.setArgName("userid");

        replyTo = new Option<String>("r", false, stringReader, "replyto");
        replyTo.setArgName("replyto");

        from = new Option<InternetAddress>("from", true, addressReader, "from address e.g. abc@def.org");
        from.setArgName("address");

        subject = new Option<String>("s", false, stringReader, "subject");
        subject.setArgName("subject");

        html = new Option<File>("html", false, DefaultArgReaders.createFileReader(true), "html content for email (in addition to text content from std.in)");
        html.setArgName("file");

        // The body text is an optional positional argument; getEmailText falls back to stdin when
        // it is absent.
        text = new Argument<String>(false, stringReader, "text", "email text (if not present reads from std.in)");

        attachments = new Option<List<File>>("a", false, fileListReader, "attachments e.g. /var/logs/log.txt" + File.pathSeparator + "/var/logs/logs2.txt");
        attachments.setArgName("filename(s)");

        tls = new Option<Object>("tls", false, "Use TLS (encrypt communication with server) default=false");

        // Only the options listed here are known to the parser; a new Option field has to be added
        // here as well, or it is never filled in.
        Option[] options = new Option[]{
            cc, bcc, subject, username, password, host, replyTo, attachments, from, batchsize,
            batchinterval, batchfield, to, html, sendAt, tls, help, port
        };

        Argument[] args = new Argument[]{text};


        gnuParser = new GnuParser(options, args);

        gnuParser.createBundleOptionGroup(batchsize, batchfield, batchinterval);
        gnuParser.createAtLeastOneOptionGroup(to, cc, bcc);
    }
    GnuParser gnuParser;

    /**
     * Adds a Reply-To header when -r is given and always stamps an X-Mailer header with the
     * version string.
     */
    private void setMailHeaders(MimeMessage email) throws MessagingException {
        if (replyTo.isSet()) {
            email.addHeader("Reply-To", replyTo.getArgValue());
        }

        email.addHeader("X-Mailer", "Spambuddy v" + version + " http://www.software.example/spambuddy/");
    }

    /**
     * The Properties take the JVM system properties as defaults, so mail.* values passed with -D
     * still apply unless an option below overrides them. A login is only set up when -u is given;
     * -p alone is ignored.
     */
    protected Session getMailSession() {
        final String protocol = "smtp";

        Properties properties = new Properties(System.getProperties());
        properties.setProperty("mail.transport.protocol", protocol);

        if (host.isSet()) {
            properties.setProperty("mail.host", host.getArgValue());
        }
        if (port.isSet()) {
            log.info("setting port=" + port.getArgValue());
            properties.setProperty("mail." + protocol + ".port", String.valueOf(port.getArgValue()));
        }

        if (from.isSet()) {
            properties.setProperty("mail." + protocol + ".from", from.getArgValue().toString());
        }

        PasswordAuthentication auth = null;

        if (username.isSet()) {
            properties.setProperty("mail." + protocol + ".auth", "true");
            if (password.isSet()) {
                auth = new PasswordAuthentication(username.getArgValue(), password.getArgValue());
            } else {
                // Without -p the login still goes ahead with an empty password, since SMTP auth is
                // already switched on above.
                log.warning("-u set but not -p, using empty password");
                auth = new PasswordAuthentication(username.getArgValue(), "");
            }
        }

        // STARTTLS is switched on for both smtp and imap keys; only the smtp one matters for
        // sending here.
        if (tls.isSet()) {
            properties.setProperty("mail.imap.starttls.enable", "true");
            properties.setProperty("mail." + protocol + ".starttls.enable", "true");
        }

        // The anonymous Authenticator can only capture a final local, so the possibly reassigned
        // auth is copied here.
        final PasswordAuthentication finalAuth = auth;

        // Without a username no Authenticator is given, so the session sends without logging in.
        if (auth == null) {
            return Session.getInstance(properties);
        } else {
            return Session.getInstance(properties, new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return finalAuth;
                }
            });
        }
    }

    /**
     * Steps run in a fixed order: session, body, headers, subject, optional wait, reply-to, then
     * one send or a batched send. The body is built before the wait, so stdin is read up front.
     */
    public void run() throws IOException, MessagingException {
        log.entering(Spambuddy.class.getName(), "run");


        Session session = getMailSession();

        MimeMessage email = createEmail(session);

        setMailHeaders(email);

        if (subject.isSet()) {
            email.setSubject(subject.getArgValue());
        }
        if (sendAt.isSet()) {
            Date d = sendAt.getArgValue();
            long time = d.getTime();
            // delta is the wait in milliseconds, for example a sendat ninety seconds ahead gives
            // 90000 and the thread sleeps that long. A time already passed exits with status 1 and
            // sends nothing.
            long delta = time - System.currentTimeMillis();

            if (delta < 0) {
                System.out.println("Abort SEND! " + sendAt.getArgName() + " is in the past!");
                System.exit(1);
            }
            log.info("waiting until " + d);
            try {

                Thread.sleep(delta);
            } catch (InterruptedException e) {
                log.log(Level.WARNING, "exception", e);
                System.out.println("Abort SEND! " + sendAt.getArgName() + " wait thread interrupted!");
                System.exit(1);
            }
        }

        if (replyTo.isSet()) {
            // setReplyTo sets the Reply-To header again, replacing the value setMailHeaders added,
            // so one Reply-To goes out.
            email.setReplyTo(new Address[]{new InternetAddress(replyTo.getArgValue())});
        }
        // With batchsize set, recipient fields are filled in by sendBatchedEmail instead of here.
        if (batchsize.isSet()) {


            sendBatchedEmail(email);
        } else {
            //safe to add all recipients in one shot
            if (cc.isSet()) {
                email.setRecipients(Message.RecipientType.CC, toArray(cc.getArgValue()));
            }
            if (bcc.isSet()) {
                email.setRecipients(Message.RecipientType.BCC, toArray(bcc.getArgValue()));
            }
            if (to.isSet()) {
                email.setRecipients(Message.RecipientType.TO, toArray(to.getArgValue()));
            }

            log.info("sending mail");
            email.setSentDate(new Date()); // set date to when mail was actually sent
            Transport.send(email);

        }

    }

    private InternetAddress[] toArray(List<InternetAddress> l) {
        return l.toArray(new InternetAddress[l.size()]);
    }

    /**
     * The fields that are not split are set once and stay on every send; the chosen field is
     * replaced with the next slice before each Transport.send. A missing list for the chosen field
     * throws, which the constructor logs before main exits with status 1.
     */
    private void sendBatchedEmail(MimeMessage email) throws MessagingException {
        int batchSize = batchsize.getArgValue();
        log.fine("send in batches of " + batchSize);
        // the fields not being batched are set once for every send
        Field f = batchfield.getArgValue();

        List<InternetAddress> batchList;
        if (f == Field.TO) {
            batchList = to.getArgValue();
            if (cc.isSet()) {

                email.setRecipients(Message.RecipientType.CC, toArray(cc.getArgValue()));
            }
            if (bcc.isSet()) {
                email.setRecipients(Message.RecipientType.BCC, toArray(bcc.getArgValue()));
            }

        } else if (f == Field.CC) {
            batchList = cc.getArgValue();
            if (to.isSet()) {
                email.setRecipients(Message.RecipientType.TO, toArray(to.getArgValue()));
            }
            if (bcc.isSet()) {
                email.setRecipients(Message.RecipientType.BCC, toArray(bcc.getArgValue()));
            }

        } else {
            assert f == Field.BCC;
            batchList = bcc.getArgValue();
            if (cc.isSet()) {
                email.setRecipients(Message.RecipientType.CC, toArray(cc.getArgValue()));
            }
            if (to.isSet()) {
                email.setRecipients(Message.RecipientType.TO, toArray(to.getArgValue()));
            }
        }
        if (batchList == null) {
            throw new IllegalArgumentException("no " + f + " addresses to split into batches");
        }

        // Ceiling division: 25 addresses in batches of 10 gives 25/10 = 2, remainder 5, so 3
        // batches.
        int batchcount = batchList.size() / batchSize;
        if (batchList.size() % batchSize > 0) {
            batchcount++;
        }
        // expected running time: 
        int wt = batchinterval.getArgValue();
        // assuming sendind takes no time at all
        long millis = (batchcount - 1) * wt * 1000;
        // With 3 batches and a 30 s interval the estimate is (3 - 1) * 30 * 1000 = 60000 ms, since
        // there is no wait after the last batch.
        TaskTimer tt = new TaskTimer();
        log.info("I estimate this will take " + tt.formatMillis(millis)
                + ": should be finished around " + new Date(System.currentTimeMillis() + millis));

        // Works through the list that the option returned, taking from the front, so the loop ends
        // once every address has been sent.
        while (!batchList.isEmpty()) {
            int addresscount = Math.min(batchSize, batchList.size());
            // subList is a view over batchList, so toArray copies it into the message before the
            // removals below change the list.
            List<InternetAddress> addresses = batchList.subList(0, addresscount);
            log.info("sending email to " + addresses);
            if (f == Field.TO) {
                // setRecipients replaces the field each time, so each send carries only the
                // current slice of addresses.
                email.setRecipients(Message.RecipientType.TO, toArray(addresses));
            } else if (f == Field.CC) {
                email.setRecipients(Message.RecipientType.CC, toArray(addresses));
            } else {
                email.setRecipients(Message.RecipientType.BCC, toArray(addresses));
            }
            Transport.send(email);

            // Removes exactly the addresses just sent; with 25 addresses in batches of 10 the
            // slices are 10, 10 and 5.
            for (int j = 0; j < addresscount; j++) {
                batchList.remove(0);
            }
            // No sleep follows the last batch, and no sleep happens at all when batchinterval is
            // unset.
            if (!batchList.isEmpty() && batchinterval.isSet()) {

                // wait for specified amount of seconds:
                int waitTime = batchinterval.getArgValue();

                log.info("waiting " + waitTime + "s");
                try {
                    Thread.sleep(1000 * waitTime);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the pause short; the loop goes on to the next batch.
                    log.log(Level.WARNING, "interrupted", e);
                }
            }
        }
    }

    /**
     * Without the text argument it blocks on stdin until end of input, reading 256-char chunks
     * with the platform's default charset.
     */
    private String getEmailText() throws IOException {
        if (!text.wasFound()) {
            // read text from stdin if not supplied
            InputStreamReader reader = new InputStreamReader(System.in);
            char[] buf = new char[256];
            StringBuffer sb = new StringBuffer();

            int i;
            while ((i = reader.read(buf)) != -1) {
                sb.append(buf, 0, i);
            }
            log.info("read " + sb.length() + " chars from std.in");
            return sb.toString();
        } else {
            return text.getArgValue();
        }
    }

    /**
     * Builds a plain text/plain body when neither html nor attachments are given. Otherwise the
     * text goes in a multipart/alternative with text first and html after it, and with attachments
     * that part is wrapped inside a multipart/mixed.
     */
    private MimeMessage createEmail(Session session) throws IOException, MessagingException {
        String body = getEmailText();

        // new MimeMessage with Session object
        MimeMessage email = new MimeMessage(session);

        if (!(html.isSet() || attachments.isSet())) {
            // simple text-only e-mail
            email.setContent(body, "text/plain");

        } else {
            // A MultiPart for alternative ways to view content
            Multipart multipart = new MimeMultipart("alternative");

            BodyPart textPart = new MimeBodyPart();
            textPart.setContent(body, "text/plain");
            multipart.addBodyPart(textPart);
            // set the MultiPart as mail content            
            email.setContent(multipart);

            if (html.isSet()) {
                // we have some html 
                File f = html.getArgValue();
                // The buffer is sized to the file length so the whole html file is read in one go;
                // the bytes are decoded as UTF-8.
                FileInputStream htmlStream = new FileInputStream(f);
                byte[] buf = new byte[(int) f.length()]; // dodgy cast :-)
                htmlStream.read(buf);
                htmlStream.close();

                BodyPart htmlPart = new MimeBodyPart();
                htmlPart.setContent(new String(buf, "UTF8"), "text/html");
                multipart.addBodyPart(htmlPart);


            }
            if (attachments.isSet()) {
                // Attachments go beside the alternative text and html, in a multipart/mixed
                // around them, so no client takes an attachment for another rendering.
                Multipart mixed = new MimeMultipart("mixed");
                BodyPart alternativePart = new MimeBodyPart();
                // The alternative multipart becomes the first body part of the mixed one,
                // replacing it as the message content set just above.
                alternativePart.setContent(multipart);
                mixed.addBodyPart(alternativePart);
                email.setContent(mixed);
                List<File> l = attachments.getArgValue();
                int i = 0;
                for (File f : l) {
                    MimeBodyPart mbp = new MimeBodyPart();
                    // Attachments are numbered from 1 in list order, so the second file is
                    // described as "attachment 2".
                    String desc = "attachment " + (++i);
                    mbp.setDisposition(BodyPart.ATTACHMENT);
                    mbp.setFileName(f.getName());
                    mbp.setDescription(desc);
                    // FileDataSource reads the file and picks its content type only when the
                    // message is written out during sending, not here.
                    mbp.setDataHandler(new DataHandler(new FileDataSource(f)));
                    mixed.addBodyPart(mbp);
                }
            }
        }
        return email;
    }
}
