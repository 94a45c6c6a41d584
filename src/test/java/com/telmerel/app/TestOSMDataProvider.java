/*
 * Robolectric test class whose single test method has an empty body, so it passes without checking
 * anything.
 */
package com.telmerel.app;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

@RunWith(RobolectricTestRunner.class)
public class TestOSMDataProvider
{
	
	@Test 
	public void test() throws ParserConfigurationException, IOException, SAXException {
	}
}
