/*
 * Builds ls-style options, all but block-size without an argument reader, parses args with one
 * GnuParser and prints its usage text when help is set.
 */
package uk.co.braleria.yago.demo;

import uk.co.braleria.yago.Option;
import uk.co.braleria.yago.parsers.GnuParser;
import uk.co.braleria.yago.util.DefaultArgReaders;

public class LsExample {
	public static void main(String[] args) {
		Option a = new Option("a", false, 'a', "all", null, "do not hide entries starting with .");
		Option A = new Option("almostall", false, 'A', "almost-all", null, "do not list implied . and ..");
		Option b = new Option("escape", false, 'b', "escape", null, "print octal escapes for nongraphic characters");
		Option<Integer> blockSize = new Option("block-size", false, DefaultArgReaders.createIntReader(), "use SIZE-byte blocks");
		blockSize.setArgName("SIZE");
		Option ignoreBackups = new Option("ignorebackups", false, 'B', "ignore-backups", null, "do not list implied entries ending with ~");
		// The pieces are joined with no line breaks, so the description is one string with runs of
		// spaces between its clauses.
		Option c = new Option("c", false, null, "with -lt: sort by, and show, ctime (time of last " +
				"                          modification of file status information)" +
				"                          with -l: show ctime and sort by name" +
				"                          otherwise: sort by ctime");
		Option C = new Option("C", false, null, "list entries by columns");
		Option help = new Option("help", false, 'h', "help", null, "print this message");
		
		// The GnuParser constructor throws ConfigException if two options share a short id or if
		// any option uses W, so adding an option with an existing short id, or with W, fails here.
		GnuParser gp = new GnuParser(a, A, b, blockSize, ignoreBackups, c, C, help);
		gp.parseOrDie("LsExample", args);
		
		if (help.isSet())
			System.out.println(gp.getUsage("LsExample", ""));
		
		if (blockSize.isSet())
			blockSize.getArgValue().intValue();
	}
}
