package com.brivanex.oms.view.visitor;

import com.brivanex.oms.model.datadictionary.DVBoolean;
import com.brivanex.oms.model.datadictionary.DVCurrency;
import com.brivanex.oms.model.datadictionary.DVDate;
import com.brivanex.oms.model.datadictionary.DVDateTime;
import com.brivanex.oms.model.datadictionary.DVLookup;
import com.brivanex.oms.model.datadictionary.DVNumeric;
import com.brivanex.oms.model.datadictionary.DVPhone;
import com.brivanex.oms.model.datadictionary.DVText;
import com.brivanex.oms.model.datadictionary.DVXml;
import com.brivanex.oms.model.datadictionary.DataValue;

/**
 * <code>ValueNodeViewVisitor</code> extends a <code>ViewVisitor</code> and provides a callback for each
 * leaf node of the data instances master view, chosen by the data type of the node.
 */
public interface ValueNodeViewVisitor extends ViewVisitor
{
	/**
	 * Each callback receives the node's value cast to the type chosen by the walker; it may be
	 * null when the node has no value.
	 */
	void visitBooleanValue(DVBoolean dvBoolean);
	void visitCurrencyValue(DVCurrency dvCurrency);
	void visitDateValue(DVDate dvDate);
	void visitDateTimeValue(DVDateTime dvDateTime);
	void visitLookupValue(DVLookup dvLookup);
	void visitNumericValue(DVNumeric dvNumeric);
	void visitPhoneValue(DVPhone dvPhone);
	void visitTextValue(DVText dvText);
	void visitXmlValue(DVXml dvXml);
	void visitReferenceValue(DataValue dataValue);
}
