/*
 * Checks NumberHelper.getIndexFromText with the app's resources: zero-based, "light 3" gives 2 and
 * "light 0" stays at 0; a number word wins over a digit, and no number gives -1.
 */
package com.belvelor.control.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberHelperTest {

	@Test
	public void numberWordsFromResourcesOverrideDigitsAndZeroBasedClampsAtZero() {
		NumberHelper helper = new NumberHelper(RuntimeEnvironment.getApplication());
		assertEquals(2, helper.getIndexFromText("light 3", true));
		assertEquals(0, helper.getIndexFromText("light 0", true));
		assertEquals(3, helper.getIndexFromText("entry 7 three", false));
		assertEquals(-1, helper.getIndexFromText("no number here", true));
	}
}
