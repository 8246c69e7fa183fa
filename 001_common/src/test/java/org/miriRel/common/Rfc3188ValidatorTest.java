package org.miriRel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Rfc3188ValidatorTest {

	@Test
	public void acceptsLowerCaseUrn() {
		assertEquals(Rfc3188Validator.URN_IS_VALID, Rfc3188Validator.validateUrn("urn:nbn:de:gbv:089-3321752945"));
	}

	@Test
	public void returnsCodeOfFirstBrokenRule() {
		assertEquals(Rfc3188Validator.URN_EQUALS_NULL, Rfc3188Validator.validateUrn(null));
		// XX is no ISO 3166 country code
		assertEquals(Rfc3188Validator.BAD_COUNTRY_CODE, Rfc3188Validator.validateUrn("urn:nbn:xx:gbv-1"));
		// Nothing follows the hyphen, so the NBN string is empty.
		assertEquals(Rfc3188Validator.EMPTY_NBN_STRING, Rfc3188Validator.validateUrn("urn:nbn:de:gbv-"));
		// The slash lies outside the allowed character set.
		assertEquals(Rfc3188Validator.INVALID_CHAR_NBN, Rfc3188Validator.validateUrn("urn:nbn:de:gbv-a/b"));
	}

	@Test
	public void charsValidTakesOnlyCapitalsDigitsAndMarks() {
		assertTrue(Rfc3188Validator.charsValid("A-1:_."));
		// The test is case-sensitive: "a" fails here, though validateUrn accepts a lower-case URN.
		assertFalse(Rfc3188Validator.charsValid("a"));
	}
}
