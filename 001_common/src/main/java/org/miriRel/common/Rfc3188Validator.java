/*
 * Checks a string against NBN URN syntax and returns 0 or the code of the first rule it breaks,
 * tested in a fixed order. The trimmed input is split at its first '-'. The uppercased part before
 * it must read URN, NBN, a two-letter code listed by Locale.getISOCountries() and a non-empty
 * subnamespace, separated by colons. The part after it must be non-empty, and the subnamespace
 * parts and that part may use only VALID_CHARS.
 */
package org.miriRel.common;

import java.util.Locale;

public class Rfc3188Validator {
	public static String[] iso3106Codes = Locale.getISOCountries();
	final public static char[] VALID_CHARS = {'0','1','2','3','4','5','6','7','8','9',
		'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z',
		'-',':','_','.'};
	
	final public static int URN_IS_VALID = 0;
	final public static int URN_EQUALS_NULL = 100;
	final public static int URN_IS_EMPTY = 101;
	final public static int NID_TOO_SHORT = 102;
	final public static int PART_COUNT_TOO_LOW = 103;
	final public static int MUST_START_WITH_URN = 104;
	final public static int NOT_A_NBN = 105;
	final public static int NOT_TWO_DIGIT_CODE = 106;
	final public static int BAD_COUNTRY_CODE = 107;
	final public static int EMPTY_SUBNAMESPACE = 108;
	final public static int EMPTY_NBN_STRING = 109;
	final public static int INVALID_CHAR_NID = 110;
	final public static int INVALID_CHAR_NBN = 111;
	
	public static int validateUrn(String urn) {
		if(urn == null) {
			return URN_EQUALS_NULL;
		}
		// Emptiness is tested before trimming, so a blank string passes here and fails below as
		// NID_TOO_SHORT, since indexOf then gives -1.
		if(urn.isEmpty()) {
			return URN_IS_EMPTY;
		}
		
		String nbn = urn.trim();
		int seperator = nbn.indexOf("-");
		// A missing '-' or one before index 10 fails; the shortest prefix that passes every later
		// rule, as in "URN:NBN:DE:X", has 12 characters.
		if(seperator < 10) {return NID_TOO_SHORT;}
		String nid = nbn.substring(0, seperator).toUpperCase();
		
		// The limit -1 keeps trailing empty parts, so "URN:NBN:DE:" gives EMPTY_SUBNAMESPACE.
		String[] parts = nid.split(":", -1);
		if(parts.length < 4) {return PART_COUNT_TOO_LOW;}
		if(parts[0] == null || !parts[0].equals("URN")) {return MUST_START_WITH_URN;}
		if(parts[1] == null || !parts[1].equals("NBN")) {return NOT_A_NBN;}
		// The code list holds uppercase codes, which match because nid was uppercased, so "de" in
		// the input is accepted.
		if(parts[2] == null || parts[2].length() != 2) {return NOT_TWO_DIGIT_CODE;}
		if(parts[3] == null || parts[3].isEmpty()) {return EMPTY_SUBNAMESPACE;}
		
		boolean valid = false;
		for(int i=0; i<iso3106Codes.length; i++) {
			if(parts[2].equals(iso3106Codes[i])) {
				valid = true;
				break;
			}
				
		}
		if(!valid) {return BAD_COUNTRY_CODE;}
		
		String nss = nbn.substring(seperator+1);
		if(nss == null || nss.isEmpty()) {return EMPTY_NBN_STRING;}
		// Starting at index 3 skips URN, NBN and the country code; the colons are already gone
		// after the split.
		for(int i=3; i<parts.length; i++) {
			if(!charsValid(parts[i])) {return INVALID_CHAR_NID;}
		}
		// The NSS is uppercased first, so lowercase letters pass here even though VALID_CHARS
		// holds only uppercase ones.
		if(!charsValid(nss.toUpperCase())) {return INVALID_CHAR_NBN;}
		
		return URN_IS_VALID;
	}

	/**
	 * Case-sensitive check that each character appears in VALID_CHARS; an empty string gives true.
	 */
	public static boolean charsValid(String str) {
		for(int i=0; i<str.length(); i++) {
			boolean error = true;
			char c = str.charAt(i);
			for(int j=0; j<VALID_CHARS.length; j++) {
				if(c == VALID_CHARS[j]) {error = false;}
			}
			if(error) {return false;}
		}
		return true;
	}
}
