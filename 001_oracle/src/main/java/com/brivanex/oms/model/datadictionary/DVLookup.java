/*
 * Wraps a code checked against its data type's lookup set, together with the matching description.
 */
package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.ViewNode;
import com.brivanex.oms.view.rule.base.LookupResultCursor;

import java.util.Iterator;
import java.util.Set;

public class DVLookup extends DataValue {

	private String code;
	private String description;

	public DVLookup(DataType dataType, String value) {
		this(dataType, value, true);
	}

	public DVLookup(DataType dataType, String value, boolean enforceValidLookup) {
		super(dataType);
		if (value == null) {
			setNull(true);
			return;
		}

		// Codes are matched exactly and case-sensitively, and the first match wins.
		Set set = dataType.getLookups();
		Lookup lookup = null;
		Iterator iter = set.iterator();
		while (iter.hasNext()) {
			Lookup temp = (Lookup) iter.next();

			if (temp.getCode().equals(value)) {
				lookup = temp;
				break;
			}
		}

		code = value;
		if (lookup == null) {
			// With enforcement off, an unknown code is kept and also used as its own description.
			if (!enforceValidLookup) {
				code = value;
				description = value;
			}
			else{
				if (dataType instanceof DataInstance){
					DataInstance node = (DataInstance) dataType;
					LookupResultCursor cursor = node.getLookupResultCursor();
					// On a data instance, an unknown code is rejected only when the open-selection
					// severity is 1000 or more. Otherwise it is accepted with a null description.
					if (cursor.getLookupRuleDef().getOpenSelectionSeverity() >= 1000) {
						throw new InvalidDataValue(value + " is not a valid code for lookup with datadictionary name :" +
								dataType.getBusinessName());
					}
				}
				else if (dataType instanceof ViewNode){
	        ViewNode node = (ViewNode)dataType;
					// On a view node, an unknown code is always accepted, but it gets a
					// description only when lookup rules exist.
					if (!node.getLookupRules().isEmpty()) {
						// it is possible this view rule result is an open selection
						description = value;
					}
				}
				else
					throw new InvalidDataValue(value + " is not a valid code for lookup with datadictionary name :" +
							dataType.getBusinessName());
			}
		} else {
			description = lookup.description();
		}
	}

	public String getValue() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public String toString() {
		if (isNull()) {
			return "";
		}
		return code;
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DVLookup)) {
			return false;
		}
		DVLookup other = (DVLookup)o;
		// Both code and description take part, so the same code with different descriptions is not
		// equal.
		return (this.code == null ? other.code == null : this.code.equals(other.code))
				&& (this.description == null ? other.description == null : this.description.equals(other.description));
	}

	public int hashCode() {
		int result = 17;
		result = result * 37 + (code == null ? 0 : code.hashCode());
		result = result * 37 + (description == null ? 0 : description.hashCode());
		return result;
	}
}
