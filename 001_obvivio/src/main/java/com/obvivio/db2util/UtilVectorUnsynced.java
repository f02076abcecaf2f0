package com.obvivio.db2util;

import java.util.ArrayList;

/** A growable list without the locking of java.util.Vector, with Vector's method names. */
public class UtilVectorUnsynced extends ArrayList {

	private static String footprint = "$Revision:   1.0  $";

	public UtilVectorUnsynced() {
		super();
	}

	public UtilVectorUnsynced(int initialSize) {
		super(initialSize);
	}

	public void addElement(Object o) {
		add(o);
	}

	public Object elementAt(int i) {
		return get(i);
	}
}
