package gov.df.fap.service.util;

import java.util.UUID;

/**
 * Stand-in for the platform's id generator: a new random 32-character id each call.
 */
public class UUIDRandom {
	public static String generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
