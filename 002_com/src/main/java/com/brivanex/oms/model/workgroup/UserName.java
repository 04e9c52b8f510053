package com.brivanex.oms.model.workgroup;

import java.io.Serializable;
import java.util.Locale;

import oracle.communications.ordermanagement.model.HTMLOptionValue;

/**
 * The name of a user as an option value: the name is both the value and its description in every
 * locale. Two user names are equal when their names are equal, case included, so a set holds each
 * user once.
 */
public class UserName implements HTMLOptionValue, Serializable {

	private static final long serialVersionUID = 3994562148717302458L;

	private final String name;

	public UserName(String name) {
		this.name = name;
	}

	@Override
	public String getValue() {
		return name;
	}

	@Override
	public String getDescription(Locale locale) {
		return name;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof UserName)) {
			return false;
		}
		String otherName = ((UserName) other).name;
		// Two null names are equal; the comparison is case-sensitive, so "Smith" and "smith" are
		// two users.
		return name == null ? otherName == null : name.equals(otherName);
	}

	@Override
	public int hashCode() {
		// A null name hashes to 0, in step with equals treating two null names as equal.
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		// Null when the name is null.
		return name;
	}
}
