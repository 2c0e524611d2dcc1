/*
 * Converts between Croatian letters plus ampersand and dash-number codes; renameStr encodes,
 * renameStr_r decodes.
 */
package hr.draralia.skytrack.java.protocol;

public class Translate {
	/**
	 * Null input throws NullPointerException at the first replace.
	 */
	public static String renameStr_r(String s) {
		s = s.replace("-1-", "č");
		s = s.replace("-2-", "Č");
		s = s.replace("-3-", "ć");
		s = s.replace("-4-", "Ć");
		s = s.replace("-5-", "ž");
		s = s.replace("-6-", "Ž");
		s = s.replace("-7-", "š");
		s = s.replace("-8-", "Š");
		s = s.replace("-9-", "đ");
		s = s.replace("-10-", "Đ");
		s = s.replace("-11-", "&");
		return s;
	}
	
	public static String renameStr(String s) {
		// Each call replaces every occurrence, e.g. "čaša" becomes "-1-a-7-a".
		s = s.replace("č", "-1-");
		s = s.replace("Č", "-2-");
		s = s.replace("ć", "-3-");
		s = s.replace("Ć", "-4-");
		s = s.replace("ž", "-5-");
		s = s.replace("Ž", "-6-");
		s = s.replace("š", "-7-");
		s = s.replace("Š", "-8-");
		s = s.replace("đ", "-9-");
		s = s.replace("Đ", "-10-");
		s = s.replace("&", "-11-");
		return s;
	}
}
