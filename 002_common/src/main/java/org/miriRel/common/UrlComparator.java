/*
 * Orders URL strings by their normalized form, so URLs that differ only in scheme or host case,
 * escaping or query order compare as equal. Both arguments go through URNUtils.correctUrlString
 * with encoding repair and URI checking, and the results are compared with String.compareTo.
 */
package org.miriRel.common;

import java.util.Comparator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UrlComparator implements Comparator<String>{
    private final static Log LOGGER = LogFactory.getLog(UrlComparator.class);
	
	@Override
	public int compare(String url1, String url2) {
        if( (url1==null) || (url2==null) ) {
            if(LOGGER.isDebugEnabled()) LOGGER.debug("Can not compare NULL value!");
			throw new ClassCastException("Can not compare NULL value!");
		}
        // url1 is overwritten with its corrected form, which the debug messages then show.
        url1=URNUtils.correctUrlString(url1,true, true);
        int result=(url1.compareTo(URNUtils.correctUrlString(url2,true, true)));
        if(LOGGER.isDebugEnabled()) {
            switch(result) {
                case 0 :
                    LOGGER.debug("URLs are equal.");
                    break;
                case 1 :
                    LOGGER.debug(url1+" is greater");
                    break;
                default:
                    LOGGER.debug(url2+" is greater");
                    break;
            }
        }
        return result;
    }
}
