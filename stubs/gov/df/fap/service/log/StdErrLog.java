package gov.df.fap.service.log;

import gov.df.fap.api.log.ILog;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's log service: writes each entry to standard error.
 */
@Component
public class StdErrLog implements ILog {
	public void error(String source, String message) {
		System.err.println("ERROR " + source + ": " + message);
	}
}
