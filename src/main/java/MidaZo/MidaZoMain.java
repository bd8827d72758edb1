package MidaZo;

import java.io.FileInputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * main class
 */
public class MidaZoMain {
	
	private static final Logger logger = Logger.getLogger(MidaZoMain.class);
	private static ResourceBundle application_ini;
	
	/**
	 * initializes the logger and reads application.ini-file
	 * initializes the poolctrlRequest thread
	 * 
	 * If no logFile is given, the logger is initialized to use the console.
	 * If logFile is given, the application uses this file. 
	 */
	public static void main(String[] args) {
		// args[0] is the properties file and args[1] an optional log file. With fewer than two
		// arguments, logging goes to the console. If the log file cannot be opened, the stack
		// trace is printed and no appender is added.
		if ( args.length <= 1 ) {
			ConsoleAppender consoleAppender = new ConsoleAppender(new SimpleLayout());
			logger.addAppender(consoleAppender);
		} else {		
			try {
				 FileAppender fileAppender= new FileAppender(new SimpleLayout(), args[1], true);
				 logger.addAppender(fileAppender);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// A failed read of the properties file is logged, and the request thread is not started.
		if ( args.length >= 1 ) {
			try (FileInputStream iniFile = new FileInputStream(args[0])) {  
				application_ini = new PropertyResourceBundle(iniFile);	
			} catch (Exception e) { 
				logger.error(e.toString()); 
				return;
			}
			PoolctrlRequest poolctrlRequest = new PoolctrlRequest();
			poolctrlRequest.start();
		} else {
			logger.error("No parameters given!");
		}
		
	}
	
	public static ResourceBundle getApplication_ini() {
		return application_ini;
	}
	
	public static Logger getLogger() {
		return logger;
	}
	
}
