/*
 * Checks whether a string is a well-formed NBN URN and returns the first problem it finds as an
 * integer code. validateUrn splits the trimmed input at its first '-' into a colon-separated
 * namespace part and an identifier part. It checks the prefix, the subnamespace and then the
 * country code, and finally checks both parts against the character table through charsValid.
 */
package org.miriRel.common;

import java.util.Locale;

public class Rfc3188Validator {
	
	public static String[] iso3106Codes=Locale.getISOCountries();
	public final static char[] VALID_CHARS = {
        '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F','G',
        'H','I','J','K','L','M','N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
    	'W', 'X', 'Y', 'Z','-',':','_','.'};
	public final static int URN_IS_VALID=0,URN_EQUALS_NULL=100,URN_IS_EMPTY=101,NID_TOO_SHORT=102,
	                        PART_COUNT_TOO_LOW=103,MUST_START_WITH_URN=104,NOT_A_NBN=105,
	                        NOT_TWO_DIGIT_CODE=106,BAD_COUNTRY_CODE=107,EMPTY_SUBNAMESPACE=108,
	                        EMPTY_NBN_STRING=109,INVALID_CHAR_NID=110,INVALID_CHAR_NBN=111;

	
	public static int validateUrn(String urn) {
		if(urn==null) return URN_EQUALS_NULL;
		if(urn.isEmpty()) return URN_IS_EMPTY;
		String nbn=urn.trim();
		int seperator=nbn.indexOf("-");
		// A blank input gets here with index -1, so it is reported as too short rather than empty.
		if(seperator < 10) return NID_TOO_SHORT;
		String nid=nbn.substring(0,seperator).toUpperCase();
		// Limit -1 keeps trailing empty fields, so "URN:NBN:DE:-x" fails as an empty subnamespace.
		String[] parts=nid.split(":", -1);
		if(parts.length < 4) return PART_COUNT_TOO_LOW;
		if((parts[0]==null) || (!parts[0].equals("URN"))) return MUST_START_WITH_URN;
		if((parts[1]==null) || (!parts[1].equals("NBN"))) return NOT_A_NBN;
		if((parts[2]==null) || (parts[2].length()!=2)) return NOT_TWO_DIGIT_CODE;
		if((parts[3]==null) || (parts[3].isEmpty())) return EMPTY_SUBNAMESPACE;
		boolean valid=false;
		for(int i=0;i<iso3106Codes.length;i++) {
			if( parts[2].equals(iso3106Codes[i])) {
				valid=true;
				break;
			} 
		}
		if(!valid) return BAD_COUNTRY_CODE;
		nbn=nbn.substring(seperator+1);
		if((nbn==null) || nbn.isEmpty()) return EMPTY_NBN_STRING;
		for(int i=3;i<parts.length;i++) {
			if(!charsValid(parts[i])) return INVALID_CHAR_NID;
		}
		if(!charsValid(nbn.toUpperCase())) return INVALID_CHAR_NBN;
		
		return URN_IS_VALID;
		
	}
	
	/**
	 * Only upper-case letters match, so callers upper-case first; an empty string passes.
	 */
	public static boolean charsValid(String str) {
		for(int i=0;i<str.length();i++) {
			boolean error=true;
			char c=str.charAt(i);
			for(int j=0;j<VALID_CHARS.length;j++) {
				if(c==VALID_CHARS[j]) {
					error=false;
				}
			}
			if(error) return false;
		}
		return true;
	}

}
