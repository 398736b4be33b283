package uk.co.braleria.yago;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts a program's main class in a JVM of its own, on this test's class path, the way a user
 * starts it: the programs keep their options in statics and parseOrDie calls System.exit.
 */
public class ProgramRun {

    public final int status;
    public final String out;
    public final String err;

    private ProgramRun(int status, String out, String err) {
        this.status = status;
        this.out = out;
        this.err = err;
    }

    /**
     * @param input what the program reads from standard input; null gives it none
     */
    public static ProgramRun run(String input, Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(Arrays.asList(args));
        File errFile = File.createTempFile("stderr", ".txt");
        try {
            Process p = new ProcessBuilder(cmd).redirectError(errFile).start();
            OutputStream stdin = p.getOutputStream();
            if (input != null) {
                stdin.write(input.getBytes("UTF-8"));
            }
            stdin.close();
            String out = readAll(p.getInputStream());
            int status = p.waitFor();
            return new ProgramRun(status, out, new String(Files.readAllBytes(errFile.toPath()), "UTF-8"));
        } finally {
            errFile.delete();
        }
    }

    /** Writes a file of the given content in dir, for a program to read. */
    public static File write(File dir, String name, String content) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    private static String readAll(InputStream is) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int i;
        while ((i = is.read(buf)) != -1) {
            baos.write(buf, 0, i);
        }
        return baos.toString("UTF-8");
    }

    @Override
    public String toString() {
        return "status=" + status + "\nout:\n" + out + "\nerr:\n" + err;
    }
}
