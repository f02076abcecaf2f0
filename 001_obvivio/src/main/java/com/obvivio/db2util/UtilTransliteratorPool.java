/*
 * Keeps one transliterator per code page, created on first request and reused afterwards; reset
 * returns every cached one to its default cache size.
 */
package com.obvivio.db2util;

import java.util.Vector;

public class UtilTransliteratorPool {

	private static String footprint = "$Revision:   3.1.6.0  $";

	Vector transliterators;

	public UtilTransliteratorPool(int initialSize) {
		transliterators = new Vector(initialSize);
	}

	public UtilTransliterator getTransliteratorForCodePage(String codePage) throws UtilException {

		// Linear scan with an exact, case-sensitive match, so "UTF8" and "utf8" would become
		// separate entries.
		for (int i = 0; i < transliterators.size(); i++) {
			TransliteratorForLCID transliterator = (TransliteratorForLCID) transliterators.elementAt(i);
			if (codePage.compareTo(transliterator.codePage) == 0) {
				return transliterator.transliterator;
			}
		}

		UtilTransliterator transliterator = UtilTransliterator.GetNewTransliterator(codePage);

		// A null result is not cached, so a later request for the same code page tries to create
		// it again.
		if (transliterator != null) {
			TransliteratorForLCID newTransliterator = new TransliteratorForLCID();

			newTransliterator.codePage = codePage;
			newTransliterator.transliterator = transliterator;

			transliterators.addElement(newTransliterator);
		}

		return transliterator;
	}

	public void reset() {
		for (int i = 0; i < transliterators.size(); i++) {
			TransliteratorForLCID transliterator = (TransliteratorForLCID) transliterators.elementAt(i);
			transliterator.transliterator.setDefaultCacheSize();
		}

	}

	/**
	 * One pool entry, pairing a code page name with its transliterator.
	 */
	private class TransliteratorForLCID 
	{
		String codePage;
		UtilTransliterator transliterator;

		public TransliteratorForLCID() {
			super();
		}
	}
}
