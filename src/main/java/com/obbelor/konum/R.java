package com.obbelor.konum;

/**
 * Automatic generated R.java file
 * DO NOT MODIFY
 */
public final class R {

	private R() {}

	public static final class xml {

		private xml() {}

		public static int ks3konum_dosya_yollari = 2131820545;
	}
}
