package gov.df.f_ebank.util.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the e-bank's server.properties from the class path once and hands out its values.
 */
public class PropertiesServerUtil {

	private static final Properties properties = load();

	private static Properties load() {
		Properties props = new Properties();
		try (InputStream in = PropertiesServerUtil.class.getResourceAsStream("/server.properties")) {
			props.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("server.properties can not be read", e);
		}
		return props;
	}

	/**
	 * @return the value, or null when the key is not in the file
	 */
	public static String getProperty(String key) {
		return properties.getProperty(key);
	}
}
