/*
 * Lists the task kinds. Each kind pairs a one-letter database code with a word form, and two
 * static lookups map either string back to its constant. Any unmatched string, including null,
 * makes the lookups throw a RuntimeException.
 */
package com.brivanex.oms.model.datadictionary;

public enum TaskType 
{
	N_A("N","not_applicable"),
	CREATION("C","creation"),
	RULE("R","rule"),
	DELAY("D","delay"),
	MANUAL("M","manual"),
	AUTO("A","automated"),
	SUBPROCESS("S","subprocess");
	
	private final String dbValue;
	private final String mnemonicValue;
	
	private TaskType(String dbValue, String mnemonicValue)
	{
		this.dbValue = dbValue;
		this.mnemonicValue = mnemonicValue;
	}
	
	public String dbValue()
	{
		return dbValue;
	}
	
	public String mnemonicValue()
	{
		return mnemonicValue;
	}

	/**
	 * Tests each constant in turn and compares case-sensitively. For example, "A" gives AUTO,
	 * while "a" or null throws.
	 */
	public static TaskType valueOfDb(String dbValue)
	{
		if (N_A.dbValue.equals(dbValue)) {
			return N_A;
		} else if (CREATION.dbValue.equals(dbValue)) {
			return CREATION;
		} else if (RULE.dbValue.equals(dbValue)) {
			return RULE;
		} else if (DELAY.dbValue.equals(dbValue)) {
			return DELAY;
		} else if (MANUAL.dbValue.equals(dbValue)) {
			return MANUAL;
		} else if (AUTO.dbValue.equals(dbValue)) {
			return AUTO;
		} else if (SUBPROCESS.dbValue.equals(dbValue)) {
			return SUBPROCESS;
		} else {
			throw new RuntimeException("Invalid value:"
				+ dbValue + " for enum " +  TaskType.class);
		}
	}
	
	/**
	 * Works like valueOfDb but matches the word form. For example, "automated" gives AUTO and
	 * "auto" throws.
	 */
	public static TaskType valueOfMnemonic(String mnemonic)
	{
		if (N_A.mnemonicValue.equals(mnemonic)) {
			return N_A;
		} else if (CREATION.mnemonicValue.equals(mnemonic)) {
			return CREATION;
		} else if (RULE.mnemonicValue.equals(mnemonic)) {
			return RULE;
		} else if (DELAY.mnemonicValue.equals(mnemonic)) {
			return DELAY;
		} else if (MANUAL.mnemonicValue.equals(mnemonic)) {
			return MANUAL;
		} else if (AUTO.mnemonicValue.equals(mnemonic)) {
			return AUTO;
		} else if (SUBPROCESS.mnemonicValue.equals(mnemonic)) {
			return SUBPROCESS;
		} else {
			throw new RuntimeException("Invalid value:"
				+ mnemonic + " for enum " +  TaskType.class);
		}
	}
	
	/**
	 * Returns true for every constant.
	 */
	public boolean isCompensatable()
	{
		return true;
	}

	/**
	 * Only MANUAL and AUTO count as external.
	 */
	public boolean isExternal()
	{
		switch (this) {
		case MANUAL:
		case AUTO:
			return true;
		case N_A:
		case CREATION:
		case RULE:
		case DELAY:
		case SUBPROCESS:
			return false;
		// Unreachable while every constant has a case above. A new constant added without a case
		// here lands in this branch.
		default:
			throw new RuntimeException("Invalid value:"
				+ dbValue + " for enum " + TaskType.class);
		}
	}
}
