package org.miriRel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlComparatorTest {

	@Test
	public void comparesCorrectedForms() {
		UrlComparator comparator = new UrlComparator();
		assertEquals(0, comparator.compare("HTTP://WWW.Example.org/a?b=2&a=1", "http://www.example.org/a/?a=1&b=2"));
		assertTrue(comparator.compare("http://www.example.org/a", "http://www.example.org/b") < 0);
	}

	@Test
	public void nullThrowsClassCastException() {
		// A null argument is expected to raise ClassCastException, not NullPointerException.
		assertThrows(ClassCastException.class, () -> new UrlComparator().compare(null, "http://www.example.org"));
	}
}
