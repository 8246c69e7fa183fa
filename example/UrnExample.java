import java.util.Arrays;

import org.miriRel.common.DnbUrnValidator;
import org.miriRel.common.URNUtils;
import org.miriRel.common.UrlComparator;

/**
 * Mints a URN for an id in a namespace, validates it and prints the given URLs corrected and
 * sorted. Arguments: namespace id [url ...]
 */
public class UrnExample {
	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println("Usage: UrnExample namespace id [url ...]");
			return;
		}

		String urn = URNUtils.getURNforId(args[0], args[1]);
		System.out.println("URN: " + urn);
		System.out.println("Code: " + DnbUrnValidator.validateUrn(urn));

		String[] urls = Arrays.copyOfRange(args, 2, args.length);
		Arrays.sort(urls, new UrlComparator());
		for (String url : urls) {
			System.out.println(URNUtils.correctUrlString(url, true, true));
		}
	}
}
