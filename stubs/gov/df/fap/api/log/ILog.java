package gov.df.fap.api.log;

/**
 * Stand-in for the platform's log service: only the member the e-bank beans call.
 */
public interface ILog {
	void error(String source, String message);
}
