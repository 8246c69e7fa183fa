/*
 * Checks a URN against fixed length limits and a trailing check digit on top of the general NBN
 * rules, returning 0 or an error code. The overall length and the position of the first '-' are
 * tested first. Rfc3188Validator.validateUrn runs next. Only when it passes is the last character
 * compared with URNUtils.getChecksum over every character before it.
 */
package org.miriRel.common;

public class DnbUrnValidator extends Rfc3188Validator {
	final public static int MIN_URN_LENGTH = 16;
	final public static int MAX_URN_LENGTH = 254;
	final public static int MAX_NAMESPACE_LENGTH = 52;
	final public static int MAX_UNIQUE_PART_LENGTH = 201;
	
	final public static int URN_TOO_SHORT = 201;
	final public static int URN_TOO_LONG = 202;
	final public static int NO_SEPERATOR = 203;
	final public static int NAMESPACE_TOO_LONG = 204;
	final public static int UNIQUE_PART_TOO_LONG = 205;
	
	final public static int CHECKSUM_NOT_A_NUMBER = 210;
	final public static int INVALID_CHECKSUM = 211;
	final public static int UNKNOWN_NAMESPACE = 212;
	
	public static int validateUrn(String urn) {
		if(urn == null) {
			return URN_EQUALS_NULL;
		}
		int length = urn.length();
		
		if(length < MIN_URN_LENGTH) {
			return URN_TOO_SHORT;
		}
		if(length > MAX_URN_LENGTH) {
			return URN_TOO_LONG;
		}
		
		int pos = urn.indexOf('-');
		if(pos < 1) {return NO_SEPERATOR;}
		if(pos > MAX_NAMESPACE_LENGTH) {return NAMESPACE_TOO_LONG;}
		// length - pos counts the '-' and everything after it, so with pos 20 a length of 221
		// gives 201 and still passes.
		if(length-pos > MAX_UNIQUE_PART_LENGTH) {return UNIQUE_PART_TOO_LONG;}
		
		int ret = Rfc3188Validator.validateUrn(urn);
		if(ret == URN_IS_VALID) {
			String cs = urn.substring(urn.length() - 1);
			int checksumExisting = -1;
			try {
				checksumExisting = Integer.valueOf(cs);
				if(checksumExisting < 0 || checksumExisting > 9) {return CHECKSUM_NOT_A_NUMBER;}
			} catch(Exception e) {return CHECKSUM_NOT_A_NUMBER;}
			
			String nbn = urn.substring(0, urn.length() - 1);
			// getChecksum gives -1 for a character outside its table, which never matches a digit
			// from 0 to 9, so such input ends as INVALID_CHECKSUM.
			int checksumExpected = URNUtils.getChecksum(nbn);
			if(checksumExisting != checksumExpected) {return INVALID_CHECKSUM;}
			
			return ret;
		}
		return ret;
	}
}
