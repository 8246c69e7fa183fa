/*
 * Static helpers that build NBN URNs with a trailing check digit and rewrite URLs into one
 * normalized form. URNs come from a namespace plus an id, either given or made from the clock, a
 * random number and the thread id, and pass through getURNforId and getURN, which appends the
 * digit from getChecksum. URL methods parse with java.net.URL, turn the query into a key-sorted
 * TreeMap via getParameterMap, merging with addMaps where needed, and reassemble everything in
 * buildUrl. Path segments, parameters and the anchor go through normalize's decode-then-encode on
 * the way. The shared date formatter is used only under a lock on itself.
 */
package org.miriRel.common;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Random;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class URNUtils {
	private static final Log LOGGER = LogFactory.getLog(URNUtils.class);
	/**
	 * Parallel to values: the character at index j adds the digit string values[j] to the checksum
	 * string, so 'a' adds "18" and 'b' adds "14"; both arrays hold 42 entries, and no entry of
	 * values contains a zero.
	 */
	private final static char[] chars = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
			'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w',
			'x', 'y', 'z', '-', ':', '_', '/', '.', '+' };
	private final static String[] values = { "1", "2", "3", "4", "5", "6",
			"7", "8", "9", "41", "18", "14", "19", "15", "16", "21", "22",
			"23", "24", "25", "42", "26", "27", "13", "28", "29", "31", "12",
			"32", "33", "11", "34", "35", "36", "37", "38", "39", "17", "43",
			"45", "47", "49" };
	private final static String ENCODING = "UTF-8";
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	/**
	 * Turns each character into its digit string and weights every digit by its 1-based position.
	 * It then divides the sum by the last digit and keeps the result modulo 10. For "ab" the
	 * digits are "1814", the sum is 1*1+8*2+1*3+4*4 = 36, the last digit is 4, 36/4 = 9, and the
	 * result is 9.
	 */
	public static int getChecksum(String tmpurn) {
		// GET UNHASHED CHECKSUM
		String urn = tmpurn.trim().toLowerCase();
		String cs = "";
		for (int i = 0; i < urn.length(); i++) {
			boolean error = true;
			char c = urn.charAt(i);
			for (int j = 0; j < chars.length; j++) {
				if (c == chars[j]) {
					cs = cs + values[j];
					error = false;
				}
			}

			// A character outside chars, such as an inner space, ends the method with -1, which
			// callers read as failure.
			if (error) {
				LOGGER.error("Invalid Character! Returning -1");
				return -1;
			}
		}

		// GET HASH SUM
		int sum = 0;
		for (int i = 0; i < cs.length(); i++) {
			String ss = cs.substring(i, i + 1);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(i + ". Substring = " + ss);
			}

			if (ss != null && !(ss.equals(""))) {
				Integer x = new Integer(ss);
				sum = sum + x.byteValue() * (i + 1);
			} else {
				LOGGER.warn("getChecksum: Substring empty!");
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SUM = " + sum);
		}

		// GET MODULO_10 OF (HASH SUM / LAST DIGIT)
		Integer last = new Integer(cs.substring((cs.length() - 1), cs.length()));
		// No entry of values contains a zero, so last is 1 to 9 and the divisor is never zero; the
		// division is integer, so a sum of 37 with last digit 4 gives 9.
		sum = ((sum / last.byteValue()) % 10);

		return sum;
	}

	/**
	 * Appends the check digit to the input exactly as given, untrimmed; null means getChecksum met
	 * a character outside its table.
	 */
	public static String getURN(String tmpurn) {
		int checksum = getChecksum(tmpurn);
		if (checksum < 0) {
			return null;
		}

		return tmpurn + checksum;
	}

	/**
	 * Only a namespace longer than 13 characters is used; otherwise the result is null. The id is
	 * joined with one '-', and another '-' is appended before the check digit. So "urn:nbn:de:xyz"
	 * with id "123" gives "urn:nbn:de:xyz-123-" plus the digit computed over that whole string.
	 */
	public static String getURNforId(String ns, String id) {
		String urn = null;
		if (ns != null && ns.length() > 13) {
			if (ns.endsWith("-")) {
				urn = ns + id;
			} else {
				urn = ns + "-" + id;
			}

			urn = getURN(urn + "-");
		}

		return urn;
	}

	public static String getRandomURN(String ns) {
		// The remainder is 0 to 2147483646, so ms is always 1000000000 to 3147483646, ten digits,
		// which keeps both substrings below in range.
		long ms = (System.currentTimeMillis()) % Integer.MAX_VALUE
				+ 1000000000L;

		Random rnd = new Random();
		// nextFloat is below 1, so rand is 1000 to 9999; tid is 10 to 99, since thread ids are not
		// negative.
		int rand = ((int) (rnd.nextFloat() * 9000)) + 1000;
		int tid = ((int) (Thread.currentThread().getId() % 90)) + 10;

		String id = Long.toString(ms);
		// For ms 1234567890, rand 4321 and tid 55, the id is "12345.67890.432155".
		id = id.substring(0, 5) + "." + id.substring(5) + "." + rand + tid;

		return getURNforId(ns, id);
	}

	public static String getDateURN(String ns) {
		// SIMPLEDATEFORMAT IS NOT THREAD SAVE!
		String id;
		synchronized (dateFormatter) {
			// The pattern yields 17 digits; with tid 100 to 999 and rand 1000 to 9999, the id is
			// those digits, then '-', then seven more digits.
			id = dateFormatter.format(new Date());
		}
		Random rnd = new Random();
		int rand = ((int) (rnd.nextFloat() * 9000)) + 1000;
		int tid = ((int) (Thread.currentThread().getId() % 900)) + 100;
		id = id + "-" + tid + rand;

		return getURNforId(ns, id);
	}

	/**
	 * @param map
	 *            a TreeMap containing the HTTP query parameters
	 * @param delimiter
	 * @return
	 */
	public static String mapToString(AbstractMap<String, String> map,
			String delimiter) {
		// Keys come in the map's iteration order, which is sorted for a TreeMap. Null or empty
		// keys are skipped, and a key with a null or empty value is written without '='. Nothing
		// is encoded, so {a=1, b=""} with "&" gives "a=1&b".
		if (map == null) {
			return null;
		}

		String ret = "";

		for (String key : map.keySet()) {
			if (key != null && !key.isEmpty()) {
				// add the delimiter when it's not the first parameter to return
				// the string
				if (ret.isEmpty()) {
					ret = ret + key;
				} else {
					ret = ret + delimiter + key;
				}

				String value = map.get(key);
				if (value != null && !value.isEmpty()) {
					ret = ret + "=" + value;
				}
			}
		}

		return ret;
	}

	/**
	 * @param map
	 *            The map to encode
	 * @param delimiter
	 *            The delimiter to use
	 * @return URL-encoded string
	 * @throws UnsupportedEncodingException
	 */
	public static String mapToEncodedString(AbstractMap<String, String> map,
			String delimiter) throws UnsupportedEncodingException {
		if (map == null) {
			return null;
		}

		String ret = "";

		for (String key : map.keySet()) {
			if (key != null && !key.isEmpty()) {
				// The value is read before the key is normalized, because the lookup needs the key
				// as it is stored in the map.
				String value = map.get(key);
				key = normalize(key, false);

				// add the delimiter when it's not the first parameter to return
				// the string
				if (ret.isEmpty()) {
					ret = ret + key;
				} else {
					ret = ret + delimiter + key;
				}

				if (value != null && !value.isEmpty()) {
					ret = ret + "=" + normalize(value, false);
				}
			}
		}

		return ret;
	}

	/**
	 * @param query
	 *            The String to parse
	 * @param regex
	 *            The regex for the parsing
	 * @return A URL-encoded treeMap to compare or insert into an URL
	 * @throws UnsupportedEncodingException
	 */
	public static TreeMap<String, String> getParameterMap(String query,
			String regex) throws UnsupportedEncodingException {

		// A null or empty query gives null, not an empty map. Keys and values pass through
		// normalize, a later duplicate key replaces an earlier one, and a pair without a key, such
		// as "=x", is dropped.
		TreeMap<String, String> map = null;
		if (query != null && !query.isEmpty()) {
			map = new TreeMap<String, String>();
			String[] qa = query.split(regex);
			for (int i = 0; i < qa.length; i++) {
				if (qa[i] != null && !qa[i].isEmpty()) {
					// Only the first two pieces are used, so "a=b=c" maps a to b, and "a" alone
					// maps a to null.
					String[] kva = qa[i].split("=");
					String key = null;
					String value = null;

					if (kva.length > 0 && kva[0] != null && !kva[0].isEmpty()) {
						key = normalize(kva[0], false);

						if (kva.length > 1 && kva[1] != null
								&& !kva[1].isEmpty()) {
							value = normalize(kva[1], false);
						}
						map.put(key, value);
					}
				}
			}
		}

		return map;
	}

	public static TreeMap<String, String> getParameterMap(URL url)
			throws UnsupportedEncodingException {

		if (url != null) {
			// getQuery is null for a URL without a query, so this overload also returns null then.
			return getParameterMap(url.getQuery(), "[&;]");
		}
		return null;
	}

	/**
	 * Returns map1 unchanged when map2 is null or empty. Otherwise keys of map1 win over map2
	 * after both are normalized.
	 */
	public static AbstractMap<String, String> addMaps(
			AbstractMap<String, String> map1, AbstractMap<String, String> map2)
			throws UnsupportedEncodingException {

		if (map1 == null && map2 == null) {
			return null;
		}

		if (map1 == null) {
			map1 = new TreeMap<String, String>();
		}

		// In this case map1 comes back as the same object and is not normalized; the merge below
		// instead builds a new TreeMap.
		if (map2 == null) {
			return map1;
		}
		if (map2.isEmpty()) {
			return map1;
		}

		TreeMap<String, String> map = new TreeMap<String, String>();
		for (String key : map1.keySet()) {
			if (key != null && !key.isEmpty()) {
				String value = map1.get(key);
				if (value != null && !value.isEmpty()) {
					value = normalize(value, false);
				}
				key = normalize(key, false);
				map.put(key, value);
			}
		}

		for (String key : map2.keySet()) {
			if (key != null && !key.isEmpty()) {
				String nk = normalize(key, false);
				// Keys are compared after normalize, so "a b" and "a%20b" both become "a+b" and
				// the entry from map1 is kept.
				if (!map.containsKey(nk)) {
					String value = map2.get(key);
					if (value != null && !value.isEmpty()) {
						value = normalize(value, false);
					}
					map.put(nk, value);
				}
			}
		}

		return map;
	}

	public static String getNormalisedPath(String path)
			throws UnsupportedEncodingException {

		String np = "";
		// Empty segments are dropped, so "//a/" gives "/a". A path of length 0 or 1 gives "". A space
		// is written as "%20" and a '+' as "%2B".
		if (path != null && path.length() > 1) {
			String[] pa = path.split("/");

			for (int i = 0; i < pa.length; i++) {
				if (pa[i] != null && !pa[i].isEmpty()) {
					// A literal '+' is turned into "%2B" first, so decoding keeps it as '+' and
					// encoding writes "%2B" again. The '+' that URLEncoder writes for a space is
					// then replaced by "%20". So "a+b c" ends as "a%2Bb%20c".
					np = np + "/" + normalize(pa[i].replace("+", "%2B"), false).replace("+", "%20");
				}
			}
		}

		return np;
	}

	/**
	 * Replaces each two-character ISO-8859-1 reading of a two-byte UTF-8 sequence with the single
	 * character that sequence encodes, for U+00A1 to U+00BF and U+00C0 to U+00FF. Each step raises
	 * the second byte and the code point together before the replacement.
	 */
	public static String correctUtf8error(String strToCorrect)
			throws UnsupportedEncodingException {

		String corrected = strToCorrect;
		String enc = "ISO-8859-1";

		byte[] ba = { -62, -96 };
		int[] cp = { 160 };

		// The first byte is -62 (0xC2); the second bytes run from -95 to -65 while cp runs from
		// 161 to 191.
		while (cp[0] < 191) {
			ba[1]++;
			cp[0]++;

			String str = new String(ba, enc);
			String ucs = new String(cp, 0, 1);
			// replaceAll reads str as a regex and ucs as a replacement string, but neither
			// contains ASCII, so no character in them has a special meaning.
			corrected = corrected.replaceAll(str, ucs);

		}

		ba[0] = -61;
		// 127 wraps to -128 on the first increment, so with first byte -61 (0xC3) the second bytes
		// run from -128 to -65 for code points 192 to 255.
		ba[1] = 127;

		cp[0] = 191;

		while (cp[0] < 255) {
			ba[1]++;
			cp[0]++;

			String str = new String(ba, enc);
			String ucs = new String(cp, 0, 1);
			corrected = corrected.replaceAll(str, ucs);

		}

		if (!corrected.equals(strToCorrect)) {
			LOGGER.info("\nInput String.: " + strToCorrect
					+ "\nOutput String: " + corrected);
		}

		return corrected;
	}

	public static String correctUrlString(String urlStr,
			boolean correctEncoding, boolean checkJavaURI) {
		// Null is returned for null input or input of three characters or less. It is also
		// returned for any exception: an unparsable URL, a host of three characters or less, or a
		// failed URI check.
		if (urlStr == null || urlStr.length() <= 3) {
			return null;
		}

		// Only one level of "%25" is collapsed per call, so "%2541" becomes "%41".
		String ret = urlStr.trim().replaceAll("%25", "%");

		try {
			if (correctEncoding) {
				ret = correctUtf8error(ret);
			}

			URL url = new URL(ret);

			String host = url.getHost();
			String path = url.getPath();
			int port = url.getPort();
			String protocol = url.getProtocol();
			String anchor = url.getRef();
			String userInfo = url.getUserInfo();

			TreeMap<String, String> params = getParameterMap(url);

			// encodeParams is false because getParameterMap already normalized every key and
			// value.
			ret = buildUrl(protocol, userInfo, host, port, path, params, false,
					anchor, checkJavaURI);

		} catch (Exception e) {
			LOGGER.error("ERROR! Exception. Original URL: " + urlStr
					+ "\ncorrected URL: " + ret);
			e.printStackTrace();
			ret = null;
		}

		return ret;
	}

	public static String addQueryToUrl(String urlStr, String aq)
			throws MalformedURLException, UnsupportedEncodingException,
			URISyntaxException {

		if (urlStr == null) {
			return null;
		}
		if (urlStr.length() < 4) {
			return null;
		}
		if (aq == null) {
			return urlStr;
		}
		if (aq.length() < 1) {
			return urlStr;
		}

		String ret = urlStr.trim().replaceAll("%25", "%");

		// aq is a single "key=value" pair; with no key, as in "=x", the trimmed URL comes back
		// without being parsed.
		String[] kva = aq.split("=");
		if (kva.length > 0 && kva[0] != null && !kva[0].isEmpty()) {
			String key = normalize(kva[0], false);

			URL url = new URL(ret);
			TreeMap<String, String> map = URNUtils.getParameterMap(url);

			if (map != null) {
				// An existing key leaves the URL unchanged, and the untrimmed input is returned.
				if (map.containsKey(key)) {
					LOGGER.debug("addQueryToUrl():"
							+ " key already exists --> returning the original URL");
					return urlStr;
				}
			} else {
				map = new TreeMap<String, String>();
			}

			String value = null;
			if (kva.length > 1 && kva[1] != null && !kva[1].isEmpty()) {
				value = normalize(kva[1], false);
			}
			map.put(key, value);

			// checkJavaURI is true here, so a result that URL.toURI rejects throws
			// URISyntaxException to the caller.
			ret = buildUrl(url.getProtocol(), url.getUserInfo(), url.getHost(),
					url.getPort(), URNUtils.getNormalisedPath(url.getPath()),
					map, false, url.getRef(), true);
		}
		return ret;
	}

	public static String addParamsToUrl(String urlStr,
			AbstractMap<String, String> params) throws UnsupportedEncodingException,
			MalformedURLException, URISyntaxException {

		if (urlStr == null) {
			return null;
		}
		if (urlStr.length() < 4) {
			return null;
		}
		if (params == null) {
			return urlStr;
		}
		if (params.isEmpty()) {
			return urlStr;
		}

		String ret = urlStr.trim().replaceAll("%25", "%");

		URL url = new URL(ret);

		// Through addMaps, parameters already in the URL win over entries in params with the same
		// normalized key; the URI check is off.
		ret = buildUrl(url.getProtocol(), url.getUserInfo(), url.getHost(), url
				.getPort(), getNormalisedPath(url.getPath()),
				addMaps(getParameterMap(url), params), false, url.getRef(),
				false);

		return ret;
	}

	public static String buildUrl(String protocol, String userInfo,
			String host, int port, String path,
			AbstractMap<String, String> params, boolean encodeParams,
			String anchor, boolean checkJavaURI)
			throws UnsupportedEncodingException, URISyntaxException,
			MalformedURLException {

		String norm = "";

		if (protocol != null && protocol.length() > 1) {
			norm = norm + protocol.trim().toLowerCase() + "://";
		} else {
			norm = norm + "http://";
		}

		if (userInfo != null && userInfo.length() > 2) {
			norm = norm + userInfo.trim() + "@";
		}

		// A host of three characters or less throws MalformedURLException, which correctUrlString
		// turns into null.
		if (host != null && host.length() > 3) {
			norm = norm + host.trim().toLowerCase();
		} else {
			throw new MalformedURLException("No host Name!");
		}

		if (port > 0) {
			norm = norm + ":" + port;
		}

		norm = norm + getNormalisedPath(path);

		if (params != null && !params.isEmpty()) {
			// the query string starts with an extra delimiter
			if (encodeParams) {
				norm = norm + "?&" + mapToEncodedString(params, "&");
			} else {
				norm = norm + "?&" + mapToString(params, "&");
			}
		}

		if (anchor != null && !anchor.isEmpty()) {
			norm = norm + "#" + normalize(anchor, false);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Corrected URL:\n" + norm);
		}

		// URI normalisation (throws exception and aborts on error)
		if (checkJavaURI) {
			URL url = new URL(norm);
			// The URI is discarded; the call is made only for the URISyntaxException it throws on
			// an invalid result.
			url.toURI();

			norm = url.toExternalForm();
		}

		return norm;
	}

	/**
	 * Collapses one level of "%25", decodes, then encodes again with UTF-8 form encoding, so "%41"
	 * becomes "A" and a space becomes "+". '~' and ',' are put back after encoding. URLDecoder
	 * throws IllegalArgumentException on a bad escape such as "%zz".
	 */
	public static String normalize(String str, boolean lowerCase)
			throws UnsupportedEncodingException {
		if (str == null) {
			return null;
		}

		String ret = str.trim();
		if (lowerCase) {
			ret = ret.toLowerCase();
		}

		ret = ret.replaceAll("%25", "%");
		ret = URLDecoder.decode(ret, ENCODING);
		ret = URLEncoder.encode(ret, ENCODING);

		ret = ret.replaceAll("%7E", "~"); // ~
		ret = ret.replaceAll("%2C", ","); // ,

		return ret;
	}
}
