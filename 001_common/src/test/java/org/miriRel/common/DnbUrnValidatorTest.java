/*
 * Tests a validator that checks a URN against length limits, RFC 3188 rules and a trailing check
 * digit, in that order, and returns a named result code. URNs minted by URNUtils are expected to
 * pass.
 */
package org.miriRel.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DnbUrnValidatorTest {

	@Test
	public void acceptsMintedUrn() {
		assertEquals(DnbUrnValidator.URN_IS_VALID,
				DnbUrnValidator.validateUrn(URNUtils.getURNforId("urn:nbn:de:gbv:089", "332175294")));
		assertEquals(DnbUrnValidator.URN_IS_VALID, DnbUrnValidator.validateUrn("urn:nbn:de:gbv:089-3321752945"));
	}

	@Test
	public void checksLimitsThenRfcThenCheckDigit() {
		// This URN is expected to fail on length before any other rule is checked.
		assertEquals(DnbUrnValidator.URN_TOO_SHORT, DnbUrnValidator.validateUrn("urn:nbn:de:1-2"));
		assertEquals(DnbUrnValidator.BAD_COUNTRY_CODE, DnbUrnValidator.validateUrn("urn:nbn:xx:gbv:089-3321752945"));
		// Only the last digit differs from the valid URN, so the check digit is the rule that
		// fails.
		assertEquals(DnbUrnValidator.INVALID_CHECKSUM, DnbUrnValidator.validateUrn("urn:nbn:de:gbv:089-3321752946"));
	}
}
