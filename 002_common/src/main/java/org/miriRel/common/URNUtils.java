/*
 * Builds NBN URNs with a check digit and rewrites URLs into one normalized string form.
 * getChecksum maps each character to digits and derives one check digit, which getURN appends;
 * getURNforId, getRandomURN and getDateURN supply the identifiers. The URL methods parse a URL,
 * turn its query into a sorted map and reassemble the parts in buildUrl. normalize decodes and
 * then re-encodes each key, value, path segment and anchor, so inputs escaped in different ways
 * come out alike.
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
    private final static Log LOGGER = LogFactory.getLog(URNUtils.class);
	/**
	 * Lookup table for getChecksum: the character at each index of chars is replaced by the string
	 * at the same index of values, so both arrays must keep the same length and order.
	 */
	private final static char[] chars=	{'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e',
									'f','g','h','i','j','k','l','m','n','o','p','q','r','s',
									't','u','v','w','x','y','z','-',':','_','/','.','+'};
	private final static String[] values={"1","2","3","4","5","6","7","8","9","41","18","14","19","15",
											"16","21","22","23","24","25","42","26","27","13","28",
											"29","31","12","32","33","11","34","35","36","37","38",
											"39","17","43","45","47","49"};
	private final static String ENCODING="UTF-8";
	private final static SimpleDateFormat dateFormatter=new SimpleDateFormat("yyyyMMddHHmmssSSS");

	/*
	 * calculates the checksum digit of an urn-nbn
	 * if urn contains invalid characters the method returns -1
	 */
	public static int getChecksum(String tmpurn) {
		// Lower-casing lets upper-case input match the table; any other character, including inner
		// whitespace, gives -1.
		String urn=tmpurn.trim().toLowerCase();
		String cs="";
		for(int i=0;i<urn.length();i++) {
			boolean error=true;
			char c=urn.charAt(i);
			for(int j=0;j<chars.length;j++) {
				if(c==chars[j]) {
					cs+=values[j];
					error=false;
				}
			}
			if(error) {
                LOGGER.error("Invalid Character! Returning -1");
				return -1;
			}
		}
		// Each digit of the joined string is weighted by its 1-based position, so "123" sums to
		// 1*1+2*2+3*3 = 14.
		int sum=0;
		for(int i=0;i<cs.length();i++) {
			String ss=cs.substring(i,i+1);
            if(LOGGER.isDebugEnabled()) LOGGER.debug(""+i+". Substring = "+ss);
			if((ss==null)||(ss.equals(""))) {
                LOGGER.warn("getChecksum: Substring empty!");
				continue;
			}
			Integer x=new Integer(ss);
			sum += x.byteValue()*(i+1);
		} 
        if(LOGGER.isDebugEnabled()) LOGGER.debug("SUM = "+sum);
		// The sum is divided by the last digit and the quotient's last decimal digit is returned:
		// 14/3 = 4, giving 4. No entry in values ends in 0, so the divisor is at least 1.
		Integer last=new Integer(cs.substring(cs.length()-1,cs.length()));
		sum=(sum/last.byteValue())%10;
		
		return sum;
	}
	
	/*
	 * calculates the checksum of an urn-nbn and returns the urn with checksum
	 * if urn contains invalid characters the method returns null
	 */
	public static String getURN(String tmpurn) {
		int checksum=getChecksum(tmpurn);
		if(checksum<0) return null;
		return (tmpurn+checksum);
	}
	
	public static String getURNforId(String ns,String id) {
		String urn=null;
		// A null namespace, or one of 13 characters or fewer, gives null.
		if(ns!=null && ns.length()>13) {
			if(ns.endsWith("-")) urn=ns+id;
			else urn=ns+"-"+id;
			// A '-' goes before the check digit, giving namespace-id-digit, and the checksum
			// covers that '-'.
			urn=getURN(urn+"-");
		}
		return urn;
	}
	
	public static String getRandomURN(String ns) {
		// Millis modulo Integer.MAX_VALUE plus 10^9 always has ten digits, so both substrings
		// below stay in range.
		long ms=(System.currentTimeMillis()%Integer.MAX_VALUE)+1000000000;
		Random rnd=new Random();
		int rand=(int)(rnd.nextFloat()*9000)+1000;
		int tid=(int)(Thread.currentThread().getId()%90+10);
		String id=Long.toString(ms);
		// rand is 1000..9999 and tid 10..99, so ms 1234567890, rand 4321 and tid 17 give
		// "12345.67890.432117".
		id=id.substring(0,5)+"."+id.substring(5)+"."+rand+tid;
		return getURNforId(ns, id);
	}
	
	public static String getDateURN(String ns) {
		String id;
		// SimpleDateFormat is not thread-safe, so the shared formatter is used only under its
		// lock.
		synchronized(dateFormatter) { id=dateFormatter.format(new Date()); }
		Random rnd=new Random();
		int rand=(int)(rnd.nextFloat()*9000)+1000;
		// The id becomes the 17-digit timestamp, '-', a thread value in 100..999 and a random
		// value in 1000..9999.
		int tid=(int)(Thread.currentThread().getId()%900+100);
		id+="-"+tid+rand;
		return getURNforId(ns, id);
	}

    /**
     * Null or empty keys are skipped and a key with a null or empty value is written bare, so
     * {a=1, b=null} with "&" gives "a=1&b"; nothing is escaped.
     */
    public static String mapToString(AbstractMap<String, String> map, String delimiter) {
        if(map==null) return null;
        String ret="";
        for(String key:map.keySet()) {
            if( (key!=null) && (!key.isEmpty()) ) {
                if(ret.isEmpty()) {
                    ret+=key;
                } else {
                    ret+=delimiter+key;
                }
                String value=map.get(key);
                if( (value!=null) && (!value.isEmpty()) ) ret+="="+value;
            }
        }
        return ret;
    }

    public static String mapToEncodedString(AbstractMap<String, String> map, String delimiter) throws UnsupportedEncodingException {
        if(map==null) return null;
        String ret="";
        for(String key:map.keySet()) {
            if( (key!=null) && (!key.isEmpty()) ) {
                // The value is fetched before the key is normalized, because the lookup needs the
                // key as stored.
                String value=map.get(key);
                key=normalize(key, false);
                if(ret.isEmpty()) {
                    ret+=key;
                } else {
                    ret+=delimiter+key;
                }
                if( (value!=null) && (!value.isEmpty()) ) ret+="="+normalize(value, false);
            }
        }
        return ret;
    }

    /**
     * Null or empty query gives null. Only the first two '=' fields are used, so "a=b=c" maps a to
     * b; a piece without a key is skipped, one without a value maps to null, and a repeated key
     * keeps its last value.
     */
    public static TreeMap<String, String> getParameterMap(String query, String regex) throws UnsupportedEncodingException {
        TreeMap<String, String> map=null;
        if( (query==null) || (query.isEmpty()) ) return map;
        map=new TreeMap<String, String>();
        String[] qa=query.split(regex);
        for(int i=0;i<qa.length;i++) {
            if( (qa[i]==null) || (qa[i].isEmpty()) ) continue;
            String[] kva=qa[i].split("=");
            String key=null,value=null;
            if( (kva.length<=0) || (kva[0]==null) || (kva[0].isEmpty()) ) continue;
            key=normalize(kva[0], false);
            if( (kva.length>1) && (kva[1]!=null) && (!kva[1].isEmpty()) ) {
                value=normalize(kva[1], false);
            }
            map.put(key, value);
        }
        return map;
    }

    public static TreeMap<String, String> getParameterMap(URL url) throws UnsupportedEncodingException {
        // Pieces may be separated by '&' or ';'; a URL without a query yields null.
        if(url!=null) return getParameterMap(url.getQuery(), "[&;]");
        return null;
    }

    /**
     * If map2 is null or empty, map1 is returned as it is, not normalized.
     */
    public static AbstractMap<String, String> addMaps(AbstractMap<String, String> map1, AbstractMap<String, String> map2) throws UnsupportedEncodingException {
        //the value of the first map wins when a key exists in both
        if(map1==null && map2==null) return null;
        if(map1==null) map1=new TreeMap<String, String>();
        if(map2==null) return map1;
        if(map2.isEmpty()) return map1;
        // Past the early returns the result is a new TreeMap with normalized keys and values.
        TreeMap<String, String> map=new TreeMap<String, String>();
        for(String key:map1.keySet()) {
            if( (key==null) || (key.isEmpty()) ) continue;
            String value=map1.get(key);
            if( (value!=null) && (!value.isEmpty()) ) {
                value=normalize(value, false) ;
            }
            key=normalize(key, false);
            map.put(key,value);
        }
        for(String key:map2.keySet()) {
            if( (key==null) || (key.isEmpty()) ) continue;
            String nk=normalize(key, false);
            // Keys are compared after normalizing, so "a b" and "a+b" count as one key.
            if(map.containsKey(nk)) continue;
            String value=map2.get(key);
            if( (value!=null) && (!value.isEmpty()) ) {
                value=normalize(value, false) ;
            }
            map.put(nk,value);
        }
        return map;
    }

    /**
     * Empty segments are dropped, so "//a/" becomes "/a". Null, "" and "/" give "". A space is
     * written as "%20" and a '+' as "%2B".
     */
    public static String getNormalisedPath(String path) throws UnsupportedEncodingException {
        String np="";
        if( (path==null) || (path.length()<=1) ) return np;
        String[] pa=path.split("/");
        for(int i=0;i<pa.length;i++) {
            if( (pa[i]==null) || (pa[i].isEmpty()) ) continue;
            // URLDecoder turns '+' into a space, so a literal '+' is written as %2B first to
            // survive; URLEncoder writes a space as '+', which the second replace turns into %20.
            np+="/"+normalize(pa[i].replace("+", "%2B"), false).replace("+", "%20");
        }
        return np;
    }

    public static String correctUtf8error(String strToCorrect) throws UnsupportedEncodingException {
        //replaces UTF-8 byte pairs that were read as ISO-8859-1 by the intended character
        String corrected=strToCorrect;
        String enc="ISO-8859-1";
        byte[] ba={(byte)0xc2,(byte)0xa0};
        int[] cp={160};
        // The byte is incremented before use, so this loop covers second bytes 0xA1..0xBF after
        // 0xC2, mapped to code points 161..191.
        while(cp[0]<191) {
            ba[1]++;
            cp[0]++;
            String str=new String(ba,enc);
            String ucs=new String(cp,0,1);
            if(LOGGER.isDebugEnabled()) LOGGER.debug("Calculated -> "+ba[0]+" "+ba[1]+"  str: "+str+" ucs: "+ucs);
            corrected=corrected.replaceAll(str,ucs);
        }
        // This loop covers second bytes 0x80..0xBF after 0xC3, mapped to code points 192..255.
        ba[0]=(byte)0xc3;
        ba[1]=(byte)0x7f;
        cp[0]=191;
        while(cp[0]<255) {
            ba[1]++;
            cp[0]++;
            String str=new String(ba,enc);
            String ucs=new String(cp,0,1);
            if(LOGGER.isDebugEnabled()) LOGGER.debug("Calculated -> "+ba[0]+" "+ba[1]+"  str: "+str+" ucs: "+ucs);
            corrected=corrected.replaceAll(str,ucs);
        }
        if(!corrected.equals(strToCorrect))LOGGER.info("\nInput String.: "+strToCorrect+"\nOutput String: "+corrected);
        return corrected;

    }

    /**
     * Returns null for input of three characters or fewer, and for any exception while correcting
     * or rebuilding.
     */
    public static String correctUrlString(String urlStr, boolean correctEncoding, boolean checkJavaURI) {
        if( (urlStr==null) || (urlStr.length()<=3) ) {
            return null;
        }
        // Undoes double encoding of '%'. The parts are decoded one by one after parsing.
        String ret=urlStr.trim().replaceAll("%25", "%");
        try {
            if(correctEncoding) ret=correctUtf8error(ret);
            URL url=new URL(ret);
            String host=url.getHost(), path=url.getPath(), protocol=url.getProtocol(), anchor=url.getRef(), userInfo=url.getUserInfo();
            int port=url.getPort();
            TreeMap<String, String> params=getParameterMap(url);
            // The path goes in raw and buildUrl normalizes it; the query map is already
            // normalized, so it is written without further encoding.
            ret=buildUrl(protocol, userInfo, host, port, path, params, false, anchor, checkJavaURI);
        } catch (Exception e) {
            LOGGER.error("ERROR! Exception. Original URL: "+urlStr+"\ncorrected URL: "+ret);
            e.printStackTrace();
            return null;
        }
        return ret;
    }

    /**
     * aq is one "key=value" pair; if its normalized key is already in the query, nothing changes,
     * otherwise the pair is merged and the rebuilt URL is checked as a URI.
     */
    public static String addQueryToUrl(String urlStr, String aq) throws MalformedURLException, UnsupportedEncodingException, URISyntaxException  {
        if(urlStr==null) return null;
        if(urlStr.length()<4) return null;
        if(aq==null) return urlStr;
        if(aq.length()<1) return urlStr;
        String ret=urlStr.trim().replaceAll("%25", "%");
        String[] kva=aq.split("=");
        if( (kva.length<=0) || (kva[0]==null) || (kva[0].isEmpty()) ) return ret;
        String key=normalize(kva[0], false);
        URL url=new URL(ret);
        TreeMap<String, String> map=getParameterMap(url);
        if(map!=null) {
            if(map.containsKey(key)) {
                LOGGER.debug("addQueryToUrl(): key already exists --> returning the original URL");
                // The URL passed in is returned unchanged, not the trimmed form.
                return urlStr;
            }
        } else map=new TreeMap<String, String>();
        String value=null;
        if( (kva.length>1) && (kva[1]!=null) && (!kva[1].isEmpty()) ) {
            value=normalize(kva[1], false);
        }
        map.put(key, value);
        ret=buildUrl(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), getNormalisedPath(url.getPath()), map, false, url.getRef(), true);
        return ret;
    }

    /**
     * Keys already in the URL's query keep their values because addMaps lets its first map win, so
     * ?a=1 plus {a=2, b=3} becomes ?&a=1&b=3.
     */
    public static String addParamsToUrl(String urlStr, AbstractMap<String, String> params) throws UnsupportedEncodingException, MalformedURLException, URISyntaxException {
        if(urlStr==null) return null;
        if(urlStr.length()<4) return null;
        if(params==null) return urlStr;
        if(params.isEmpty()) return urlStr;
        String ret=urlStr.trim().replaceAll("%25", "%");
        URL url=new URL(ret);
        ret=buildUrl(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), getNormalisedPath(url.getPath()), addMaps(getParameterMap(url), params), false, url.getRef(), false);
        return ret;
    }

    public static String buildUrl(String protocol, String userInfo, String host, int port, String path, AbstractMap<String, String> params, boolean encodeParams, String anchor, boolean checkJavaURI) throws UnsupportedEncodingException, URISyntaxException, MalformedURLException  {
        String norm="";
        if( (protocol!=null) && (protocol.length()>1) ) norm+=(protocol.trim().toLowerCase()+"://");
        else norm+="http://";
        if( (userInfo!=null) && (userInfo.length()>2) ) norm+=userInfo.trim()+"@";
        if( (host==null) || (host.length()<=3) ) throw new MalformedURLException("No host Name!");
        norm+=host.trim().toLowerCase();
        if(port>0) norm+=":"+port;
        norm+=getNormalisedPath(path);
        if( (params!=null) && (!params.isEmpty()) ) {
            if(encodeParams) norm+="?&"+mapToEncodedString(params, "&");
            else norm+="?&"+mapToString(params, "&");
        }
        if( (anchor!=null) && (!anchor.isEmpty()) ) norm+="#"+normalize(anchor, false);

        if(LOGGER.isDebugEnabled()) LOGGER.debug("Corrected URL:\n"+norm);
        // Converting to URI throws URISyntaxException on a string Java rejects; otherwise the
        // URL's external form is returned.
        if(checkJavaURI) {
            URL url=new URL(norm);
            url.toURI();
            norm=url.toExternalForm();
        }
        return norm;
    }

    /**
     * Decoding then re-encoding as UTF-8 gives raw and escaped input one form: "a%2Cb c" decodes
     * to "a,b c", encodes to "a%2Cb+c" and returns "a,b+c". URLDecoder throws
     * IllegalArgumentException on a malformed % sequence.
     */
    public static String normalize(String str, boolean lowerCase) throws UnsupportedEncodingException {
        if(str==null) return null;
        String ret=str.trim();
        if(lowerCase) ret=ret.toLowerCase();
        ret=ret.replaceAll("%25", "%");
        ret=URLDecoder.decode(ret,ENCODING);
        ret=URLEncoder.encode(ret,ENCODING);
        ret=ret.replaceAll("%7E", "~");
        ret=ret.replaceAll("%2C", ",");
        return ret;

    }

}
