package org.miriRel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.TreeMap;

import org.junit.Test;

public class URNUtilsTest {
	private static final String NS = "urn:nbn:de:gbv:089";

	@Test
	public void computesCheckDigit() {
		// The input is the URN without its digit, and it yields 5. The lower-case form below must
		// give the same digit.
		assertEquals(5, URNUtils.getChecksum("URN:NBN:DE:GBV:089-332175294"));
		assertEquals("urn:nbn:de:gbv:089-3321752945", URNUtils.getURN("urn:nbn:de:gbv:089-332175294"));
	}

	@Test
	public void characterOutsideTableHasNoCheckDigit() {
		// A character outside the digit table gives -1, and getURN then returns null.
		assertEquals(-1, URNUtils.getChecksum("urn:nbn:de:gbv:089-33217529\u00e4"));
		assertNull(URNUtils.getURN("urn:nbn:de:gbv:089-33217529\u00e4"));
	}

	@Test
	public void mintsUrnsInNamespace() {
		// The trailing "1" is the check digit, and a namespace already ending in a hyphen gets no
		// second hyphen.
		assertEquals("urn:nbn:de:gbv:089-332175294-1", URNUtils.getURNforId(NS, "332175294"));
		assertEquals("urn:nbn:de:gbv:089-332175294-1", URNUtils.getURNforId(NS + "-", "332175294"));

		String random = URNUtils.getRandomURN(NS);
		assertTrue(random, random.matches("urn:nbn:de:gbv:089-\\d{5}\\.\\d{5}\\.\\d{6}-\\d"));
		// Recomputing the digit from the URN without its last character must reproduce the URN.
		assertEquals(random, URNUtils.getURN(random.substring(0, random.length() - 1)));

		String date = URNUtils.getDateURN(NS);
		assertTrue(date, date.matches("urn:nbn:de:gbv:089-\\d{17}-\\d{7}-\\d"));
		assertEquals(Rfc3188Validator.URN_IS_VALID, Rfc3188Validator.validateUrn(date));
	}

	@Test
	public void namespaceTooShortMintsNothing() {
		// A namespace this short mints nothing and returns null.
		assertNull(URNUtils.getURNforId("urn:nbn:de:xy", "1"));
	}

	@Test
	public void parsesAndWritesParameters() throws Exception {
		// Both "&" and ";" split pairs. For the repeated key "a" the later value wins, decoded
		// from "%7E" to "~". A key without "=" is kept without a value.
		TreeMap<String, String> map = URNUtils.getParameterMap("b=x y&a=1;c&a=%7E", "[&;]");
		// Keys come out sorted, and the space is written as "+".
		assertEquals("a=~&b=x+y&c", URNUtils.mapToString(map, "&"));
		assertEquals("{a=1}", URNUtils.getParameterMap(new URL("http://www.example.org/?a=1")).toString());
		// An empty query gives null, not an empty map.
		assertNull(URNUtils.getParameterMap("", "&"));

		TreeMap<String, String> raw = new TreeMap<String, String>();
		raw.put("k k", "\u00e4");
		raw.put("a", "");
		// An empty value is written as the bare key. The character ä becomes its UTF-8 bytes,
		// percent-encoded.
		assertEquals("a;k+k=%C3%A4", URNUtils.mapToEncodedString(raw, ";"));
	}

	@Test
	public void addMapsKeepsFirstMapsValues() throws Exception {
		TreeMap<String, String> map1 = new TreeMap<String, String>();
		map1.put("a", "1");
		TreeMap<String, String> map2 = new TreeMap<String, String>();
		map2.put("a", "2");
		map2.put("b c", "d e");
		// On a shared key the value from map1 is kept, and the entries taken from map2 are encoded
		// ("b c" becomes "b+c").
		assertEquals("{a=1, b+c=d+e}", URNUtils.addMaps(map1, map2).toString());
		assertEquals("{a=2, b+c=d+e}", URNUtils.addMaps(new TreeMap<String, String>(), map2).toString());
	}

	@Test
	public void correctsUrl() throws Exception {
		// Parameters are sorted and written after "?&", the doubled and trailing slashes go, and
		// the fragment stays.
		assertEquals("http://www.example.org/docs/x?&a=1&b=2#top",
				URNUtils.correctUrlString("HTTP://WWW.Example.ORG//docs//x/?b=2&a=1#top", true, true));
		// UTF-8 of a-umlaut read as ISO-8859-1
		assertEquals("http://abc.de/%C3%A4", URNUtils.correctUrlString("http://abc.de/\u00c3\u00a4", true, true));
		// "%20" and "%26" stay encoded, while a literal "+" in the path becomes "%2B".
		assertEquals("http://abc.de/a%20b/c%2B?&q=x%26y", URNUtils.correctUrlString("http://abc.de/a%20b/c+?q=x%26y", true, true));
		// Strings that are not URLs give null.
		assertNull(URNUtils.correctUrlString("abc", true, true));
		assertNull(URNUtils.correctUrlString("no url here", true, true));
	}

	@Test
	public void correctionRules() throws Exception {
		assertEquals("M\u00fcller \u00a7", URNUtils.correctUtf8error("M\u00c3\u00bcller \u00c2\u00a7"));
		// Expected steps: trim, lower-case, decode until no escape is left ("%252C" to "%2C" to
		// ","), then encode the space as "+".
		assertEquals("a,b+c", URNUtils.normalize("  A%252Cb C ", true));
		assertEquals("/a%20b/c", URNUtils.getNormalisedPath("//a b//c/"));
		// A path of only "/" becomes empty.
		assertEquals("", URNUtils.getNormalisedPath("/"));
	}

	@Test
	public void buildsUrlFromParts() throws Exception {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("k", "v");
		// The scheme and host are lower-cased and the path space is encoded as "%20".
		assertEquals("https://user:pw@example.org:8080/a%20b?&k=v#sec",
				URNUtils.buildUrl("HTTPS", "user:pw", "Example.org", 8080, "/a b", params, false, "sec", true));
		assertThrows(MalformedURLException.class,
				() -> URNUtils.buildUrl(null, null, "abc", -1, null, null, false, null, false));
	}

	@Test
	public void addsParametersToUrl() throws Exception {
		// The merged URL is also corrected: the doubled and trailing slashes are removed.
		assertEquals("http://www.example.org/a?&x=1&y=2+3", URNUtils.addQueryToUrl("http://www.example.org//a/?x=1", "y=2 3"));
		// An already encoded "%26" is not encoded a second time.
		assertEquals("http://www.example.org/a?&x=1%262&y=3", URNUtils.addQueryToUrl("http://www.example.org/a?x=1%262", "y=3"));

		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("x", "9");
		params.put("z z", "3");
		// The existing x=1 is kept over x=9 from the map.
		assertEquals("http://www.example.org/a?&x=1&z+z=3", URNUtils.addParamsToUrl("http://www.example.org/a?x=1", params));
		params.put("x", "a&b");
		// The "&" inside a value is encoded as "%26".
		assertEquals("http://www.example.org/a?&x=a%26b&z+z=3", URNUtils.addParamsToUrl("http://www.example.org/a", params));
	}

	@Test
	public void existingKeyLeavesUrlAsGiven() throws Exception {
		// When the key already exists, the input comes back unchanged, leading space included.
		assertEquals(" http://www.example.org/a?x=1", URNUtils.addQueryToUrl(" http://www.example.org/a?x=1", "x=5"));
	}
}
