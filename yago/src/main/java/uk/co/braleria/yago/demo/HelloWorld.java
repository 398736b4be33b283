/*
 * Parses a single option m whose argument is read as a plain string, then prints that string.
 */
package uk.co.braleria.yago.demo;

import uk.co.braleria.yago.Option;
import uk.co.braleria.yago.parsers.GnuParser;
import uk.co.braleria.yago.util.DefaultArgReaders;

public class HelloWorld {
	public static void main(String[] args) {
		Option<String> m = new Option(
				"m", true, DefaultArgReaders.createStringReader(), "print message");
		
		new GnuParser(m).parseOrDie("HelloWorld", args);
		
		System.out.println(m.getArgValue());
	}
}
