/*
 * Demonstrates the library on a few ls-style flags: it declares boolean options plus an integer
 * block-size option, hands them to a GnuParser, parses or exits with usage, then prints usage when
 * help was requested and reads the block size when it was given.
 */
package uk.co.braleria.yago.demo;

import uk.co.braleria.yago.Option;
import uk.co.braleria.yago.parsers.GnuParser;
import uk.co.braleria.yago.util.DefaultArgReaders;

public class LsExample {

    public static void main(String[] args) {
        final Option a = new Option<Boolean>("a",false,'a',"all",null,"do not hide entries starting with .");
        final Option A = new Option<Boolean>("almostall",false,'A',"almost-all",null,"do not list implied . and ..");
        Option b = new Option<Boolean>("escape",false,'b',"escape",null,"print octal escapes for nongraphic characters");
        Option<Integer> blockSize = new Option<Integer>("block-size",false,DefaultArgReaders.createIntReader(),"use SIZE-byte blocks");
        // Makes the usage line show "<SIZE>" instead of the default "<arg>".
        blockSize.setArgName("SIZE");
        Option ignoreBackups = new Option<Boolean>("ignorebackups",false,'B',"ignore-backups",null,"do not list implied entries ending with ~");
        Option c = new Option<Boolean>("c",false,null,"with -lt: sort by, and show, ctime (time of last                           modification of file status information)                           with -l: show ctime and sort by name                           otherwise: sort by ctime");
        Option C = new Option<Boolean>("C",false,null,"list entries by columns");
        Option help = new Option<Boolean>("help", false, 'h', "help", null , "print this message");
        // The GnuParser constructor rejects duplicate short ids and the id 'W'. Here 'a', 'A',
        // 'b', 'B' and 'h' are all distinct because case counts.
        GnuParser gp= new GnuParser(a, A, b, blockSize, ignoreBackups, c, C, help);


        // Returns only when parsing succeeded, because any parse error prints usage and exits the
        // process.
        gp.parseOrDie( "LsExample", args);
        if( help.isSet() )
            System.out.println( gp.getUsage("LsExample"));
        if( blockSize.isSet() ){
            // getArgValue yields the value read by the int reader, auto-unboxed into size.
            int size= blockSize.getArgValue();
        }


    }
}
