/*
 * Orders URL strings by comparing the forms URNUtils.correctUrlString produces with encoding fixes
 * and URI checking on, so URLs that normalize alike compare as equal; null arguments throw
 * ClassCastException.
 */
package org.miriRel.common;

import java.util.Comparator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UrlComparator implements Comparator<String> {
	private static final Log LOGGER = LogFactory.getLog(UrlComparator.class);

	@Override
	public int compare(String url1, String url2) {
		if (url1 == null || url2 == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Can not compare NULL value!");

			}
			throw new ClassCastException("Can not compare NULL value!");
		}

		// correctUrlString gives null for a URL it cannot correct, which makes the comparison
		// below throw NullPointerException.
		String correctedUrl = URNUtils.correctUrlString(url1, true, true);
		int result = correctedUrl
				.compareTo(URNUtils.correctUrlString(url2, true, true));

		if (LOGGER.isDebugEnabled()) {
			switch (result) {
			case 0:
				LOGGER.debug("URLs are equal.");
				break;

			case 1:
				LOGGER.debug(correctedUrl + " is greater");
				break;

			default:
				LOGGER.debug(url2 + " is greater");
				break;
			}
		}

		return result;
	}
}
