package com.brivanex.oms.util;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Locale;

/**
 * Delegates every Collator operation to the locale-specific Collator created in the constructor.
 */
public class CollatableCollator extends Collator implements Cloneable {
	private Collator adaptee = null;

	/**
	 * Creates an instance which uses the <code>Collator</code> for the specified locale.
	 *
	 * @param locale the <code>Locale</code> whose <code>Collator</code> is to be used.
	 */
	@SuppressWarnings("all")
	public CollatableCollator(Locale locale) {
		adaptee = Collator.getInstance(locale);
	}
	
	/**
	 * Compares the two strings using the base locale's collation rules
	 *
	 * @param s1 the first string to be compared
	 * @param s2 the second string to be compared
	 *
	 * @return A <code>negative</code> integer, <code>zero</code>,
	 *         or a <code>positive</code> integer as this object is less than,
	 *         equal to, or greater than the specified object.
	 */
	public int compare(String s1, String s2) {
		return adaptee.compare(s1, s2);
	}
	
	/**
	 * Compares the two <code>Collatable</code> objects using their collatable string representations
	 *
	 * @param collatable1 the first object to be compared
	 * @param collatable2 the second object to be compared
	 *
	 * @return A <code>negative</code> integer, <code>zero</code>,
	 *         or a <code>positive</code> integer as this object is less than,
	 *         equal to, or greater than the specified object.
	 */
	public int compare(Object collatable1, Object collatable2) {
		// Throws ClassCastException when either argument is not a Collatable.
		Collatable c1 = (Collatable)collatable1;
		Collatable c2 = (Collatable)collatable2;
		return adaptee.compare(c1.toCollatableString(), c2.toCollatableString());
	}
	
	/**
	 * Transforms the String into a series of bits that can be compared bitwise to other CollationKeys
	 *
	 *
	 * @param stringBase the string used for the collation
	 *
	 * @return A <code>CollationKey</code>
	 */
	public CollationKey getCollationKey(String stringBase) {
		return adaptee.getCollationKey(stringBase);
	}
	
	/**
	 * Performs a language dependent equality test
	 *
	 * @param s1 the first string to be compared
	 * @param s2 the second string to be compared
	 *
	 * @return <code>true</code> if the two strings are equivalent by their respective <code>Collator</code>;
	 * <code>false</code> otherwise.
	 */
	public boolean equals (String s1, String s2) {
		return adaptee.equals(s1, s2);
	}
	
	/**
	 * Gets the strength for the collation.  The strength determines the
	 * level of difference considered significant in comparisons.
	 * For the default locale the default value is <code>TERTIARY</code>.
	 *
	 * @return Strength, either <code>PRIMARY</code>, <code>SECONDARY</code>, <code>TERTIARY</code>, or
	 * <code>IDENTICAL</code>
	 */
	public int getStrength() {
		return adaptee.getStrength();
	}
	
	/**
	 * Sets the strength for the collation.  The strength determines the
	 * level of difference considered significant in comparisons.
	 * For the default locale the default value is <code>TERTIARY</code>.
	 *
	 * @param newStrength the new strength value.
	 */
	public void setStrength(int newStrength) {
		adaptee.setStrength(newStrength);
	}
	
	/**
	 * Gets the decomposition for the collation.  The decomposition determines
	 * if the collation should use Unicode canonical decomposition.
	 * For the default locale the default value is <code>CANONICAL_DECOMPOSITION</code>.
	 *
	 * @return Decomposition mode, either <code>NO_DECOMPOSITION</code> or <code>CANONICAL_DECOMPOSITION</code>
	 */
	public int getDecomposition() {
		return adaptee.getDecomposition();
	}
	
	/**
	 * Sets the decomposition for the collation.  The decomposition determines
	 * if the collation should use Unicode canonical decomposition.
	 * For the default locale the default value is <code>CANONICAL_DECOMPOSITION</code>.
	 *
	 * @param decompositionMode the new decomposition mode.
	 */
	public void setDecomposition(int decompositionMode) {
		adaptee.setDecomposition(decompositionMode);
	}
	
	/**
	 * Gets all locales installed on this platform.
	 *
	 * @return the list of available locales.
	 */
	public static Locale[] getAvailableLocales() {
		// Returns every platform locale, not only those that have a Collator.
		return Locale.getAvailableLocales();
	}
	
	/**
	 * Delegates to the <code>equals</code> method on the wrapped <code>Object</code>
	 *
	 * @param that the object to compare with
	 *
	 * @return <code>true</code> if the wrapped adaptee equals the given object;
	 * <code>false</code> otherwise.
	 */
	public boolean equals (Object that) {
		// Compares against the wrapped Collator, so an instance never equals another
		// CollatableCollator, only a Collator equal to its adaptee.
		return adaptee.equals(that);
	}
	
	/**
	 * Delegates to the <code>hashCode</code> method on the wrapped <code>Object</code>
	 *
	 * @return the hash code of the wrapped adaptee.
	 */
	public int hashCode () {
		return adaptee.hashCode();
	}

}
