/*
 * Builds ArgReader objects that turn a raw string argument into a typed value: the string
 * unchanged, an Integer, a File that may be required to exist, or a Date parsed by trying several
 * patterns in order. Each reader reports bad input as InvalidArgException carrying the original
 * string, while the date factory rejects an empty pattern list at creation time with
 * ConfigException.
 */
package uk.co.braleria.yago.util;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import uk.co.braleria.yago.ArgReader;
import uk.co.braleria.yago.ConfigException;
import uk.co.braleria.yago.InvalidArgException;

public class DefaultArgReaders {

  public static final Logger log = Logger.getLogger( DefaultArgReaders.class.getName() );

  public static ArgReader< String > createStringReader() {
    return new ArgReader< String >() {
      @Override
      public String readArg( String argValue ) {
        return argValue;
      }
    };
  }

  public static ArgReader< Integer > createIntReader() {
    return new ArgReader< Integer >() {
      @Override
      public Integer readArg( String argValue ) throws InvalidArgException {
        try {
          // Values outside the int range fail here too; for example, "2147483648" becomes
          // InvalidArgException.
          int i = Integer.parseInt( argValue );
          return new Integer( i );
        }
        catch ( NumberFormatException e ) {
          throw new InvalidArgException( "cannot convert to integer", e, argValue );
        }
      }
    };
  }

  public static ArgReader< File > createFileReader( final boolean checkExists ) {
    return new ArgReader< File >() {
      @Override
      public File readArg( String argValue ) throws InvalidArgException {
        File f = new File( argValue );
        // Existence is checked only when checkExists is set; otherwise any path is returned, even
        // one that does not exist.
        if ( checkExists && !f.exists() )
          throw new InvalidArgException( "f=" + f + " doesn't exist", argValue );
        return f;
      }
    };
  }

  public static ArgReader< Date > createDateReader( final List< String > simpleDateFormats ) {
    if ( simpleDateFormats.size() < 1 )
      throw new ConfigException( "must be >1 dateformats" );

    // Patterns are compiled once, and the same DateFormat objects are shared by every readArg call
    // on the returned reader.
    final List< DateFormat > dfs = new ArrayList< DateFormat >( simpleDateFormats.size() );
    for ( String s : simpleDateFormats )
      dfs.add( new SimpleDateFormat( s ) );

    return new ArgReader< Date >() {
      @Override
      public Date readArg( final String argValue ) throws InvalidArgException {
        // The first pattern that parses wins. With "yyyy-MM-dd" then "dd/MM/yyyy", "03/04/2020"
        // fails at the "/" in the first and parses with the second. Only the last pattern's
        // ParseException becomes the cause.
        for ( final Iterator< DateFormat > it = dfs.iterator(); it.hasNext(); ) {
          DateFormat df = it.next();
          try {
            return df.parse( argValue );
          }
          catch ( ParseException e ) {
            // if we're done, throw exception, otherwise we'll try the next one
            if ( !it.hasNext() )
              throw new InvalidArgException( "cannot parse date", e, argValue );
          }
        }
        // can't get here
        log.severe( "shouldn't get here!" );
        throw new RuntimeException( "internal error!" );
      }
    };
  }

  public static ArgReader< Date > createDateReader( String... simpleDateFormats ) {
    // Passing no patterns reaches the same ConfigException.
    return createDateReader( Arrays.asList( simpleDateFormats ) );
  }
}
