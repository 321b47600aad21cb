/*
 * Static logging facade that drops messages unless logging is on and the level passes, then writes
 * to Android logcat with an optional timestamp prefix. When fileLog is set it also writes through
 * log4j, configured lazily on the first file write. The format overloads build the text with
 * String.format in US locale and delegate to the plain overloads.
 */
package com.galroro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log {
	/**
	 * Shared by every caller; getDate, its only user here, is synchronized because
	 * SimpleDateFormat is not thread-safe.
	 */
	private static final SimpleDateFormat logDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS ", Locale.US );
	private static SimpleDateFormat logDateFormatShort = new SimpleDateFormat( "HH:mm:ss.SSS ", Locale.US );
	
	public enum DateType { dtNone, dtShort, dtFull };
	
	/**
	 * Chooses the timestamp getDate prepends to logcat text; file lines get their date from the
	 * log4j pattern instead.
	 */
	public static DateType addDate = DateType.dtShort;
	
	/**
	 * Master switch: while false, checkLogLevel rejects every message, even LOCAT ones.
	 */
	private static boolean on = false;
	public static boolean fileLog = false;
	private static String prefix="MOCKUP_";
	/**
	 * Minimum level that passes; the default 5 lets only w and e through.
	 */
	private static int logLevel = 5;
	private static boolean configured = false;
	
	/**
	 * Root logger (empty name), so output goes through the appenders LogConfigurator installs.
	 */
	private final static Logger log4j = Logger.getLogger("");

	// Note that log levels are defined as:
	//			ERROR=6
	//			WARN=5;
	//			INFO=4;
	//			DEBUG=3;
	//			VERBOSE=2;
	private static boolean checkLogLevel( int level, String token )
	{
		// If the log is off then return false
		if( !on )
		{
			return false;
		}  // If the token is locat, then use as an override
		else if ("LOCAT".equals(token))
		{
			// Token "LOCAT" bypasses the level, so Log.v("LOCAT", x) is written even at logLevel
			// 6.
			return true;
		}
		// Otherwise compare to the required level
		else
		{
			// With logLevel 4, i (4), w (5) and e (6) pass while d (3) and v (2) are dropped.
			return logLevel <= level;
		}
	}
	
	public static void configure()
	{
		if( !configured )
		{
			String state = Environment.getExternalStorageState();
			final LogConfigurator logConfigurator = new LogConfigurator();
		  	logConfigurator.setUseLogCatAppender( false );
		  	// Provisional; the storage check below decides whether the file appender is really
		  	// used.
		  	logConfigurator.setUseFileAppender( true );
		  	logConfigurator.setFilePattern( "%d-[%5p] - %m%n" );
		  	// Without mounted external storage, log4j gets no file appender, so file writes
		  	// produce nothing on disk.
		  	if( state.equals( Environment.MEDIA_MOUNTED ))
		  	{
		  		logConfigurator.setUseFileAppender( true );
		  		logConfigurator.setFileName( Environment.getExternalStorageDirectory() + File.separator + "galroro/voxlemockup.log" );
		  	}
		  	else
		  	{
		  		logConfigurator.setUseFileAppender( false );
		  	}
		  	logConfigurator.setRootLevel( Level.DEBUG );
		  	// Keeps org.apache loggers at ERROR while everything else logs from DEBUG.
		  	logConfigurator.setLevel( "org.apache", Level.ERROR );
		  	try
		  	{
		  		logConfigurator.configure();
		  	}
	      	catch( Exception e )
	      	{
	      		// A failure is only printed; configured is still set below, so configuration is
	      		// never retried.
	      		e.printStackTrace();
	      	}
		  	configured = true;
		}
	}
	  
	public static void d( String token, String val )
	{
		if( checkLogLevel( 3, token ) )
		{
			if( fileLog )
			{
				configure();
			  	log4j.debug( prefix + token + ": " + val );
			}
			// The logcat tag is prefix plus token, e.g. "MOCKUP_SIP" for token "SIP".
			android.util.Log.d( getToken( token ), getDate( val ) );
		}
	}
	
	public static void d( String token, String fmt, Object... args )
	{
		// The string is formatted before the level check, so the cost is paid even when the
		// message is dropped.
		String val = String.format( Locale.US, fmt, args );
		d( token, val );
	}

	public static void e( String token, String val )
	{
		if( checkLogLevel( 6, token )  )
		{
			if( fileLog )
			{
				configure();
				log4j.error( prefix + token + ": " + val );
			}
			android.util.Log.e( getToken( token ), getDate( val ) );
		}
	}

	public static void e( String token, String val, Exception e )
	{
		if( checkLogLevel( 6, token ) )
		{
			if( fileLog )
			{
				configure();
				log4j.error( prefix + token + ": " + val );
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter( sw );
				// The stack trace goes to the file as a separate error entry after the message.
				e.printStackTrace( pw );
				log4j.error( sw.toString() );
			}
			android.util.Log.e( getToken( token ), getDate( val ), e );
		}
	}
	
	public static void e( String token, String fmt, Object... args )
	{
		String val = String.format( Locale.US, fmt, args );
		e( token, val );
	}
	
	static synchronized String getDate( String val )
	{
		switch( addDate )
		{
			case dtFull:
				val = logDateFormat.format( new Date() ) + val;
				break;
	
			case dtShort:
				val = logDateFormatShort.format( new Date() ) + val;
				break;
			  
			case dtNone:	    
				break;
			   
			default:
		    	val = "unknown logging date format";
		    	break;
		}
		return val;
	}
		
	private static String getToken( String token )
	{
		return prefix + token;		
	}

	public static void i( String token, String val )
	{
		if( checkLogLevel( 4, token ) )
		{
			if( fileLog )
			{
				configure();
				log4j.info( prefix + token + ": " + val );
			}
				android.util.Log.i( getToken( token ), getDate( val ) );
		}
	}
	
	public static void i( String token, String fmt, Object... args )
	{
		String val = String.format( Locale.US, fmt, args );
		i( token, val );
	}

	public static boolean isOn()
	{
		return on;
	}

	public static void setLogLevel( Context act ) 
	{
		String prefName = "log_level";
		// The level is stored as a string; the default "1" lets every level pass, and a
		// non-numeric value makes parseInt throw NumberFormatException.
		SharedPreferences sharedPrefs = act.getSharedPreferences( "com.galroro.holo_preferences", 0 );
		String logLevelStr = sharedPrefs.getString( prefName, "1" );
		setLogLevel( Integer.parseInt( logLevelStr ) );
	}

	public static void setLogLevel( int forceLevel ) 
	{
		logLevel = forceLevel;
	}
	
	public static void setOn( boolean on )
	{
		// The qualifier is needed because the parameter shadows the field; file logging is
		// switched along with it.
		Log.on = on;
		fileLog = on;
	}
	
	public static void v( String token, String val )
	{
		if( checkLogLevel( 2, token ) )
		{
			if( fileLog )
			{
				configure();
				// Verbose messages are written to the file at log4j debug level.
				log4j.debug( prefix + token + ": " + val );
			}
			android.util.Log.v( getToken( token ), getDate( val ) );
		}
	}

	public static void w( String token, String val )
	{
		if( checkLogLevel( 5, token ) )
		{
			if( fileLog )
			{
				configure();
				log4j.warn( prefix + token + ": " + val );
			}
			android.util.Log.w( getToken( token ), getDate( val ) );
		}
	}

	public static void w( String token, String fmt, Object... args )
	{
		String val = String.format( Locale.US, fmt, args );
		w( token, val );
	}
}
