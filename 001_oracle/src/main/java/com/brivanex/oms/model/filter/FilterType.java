package com.brivanex.oms.model.filter;

import com.brivanex.oms.model.datadictionary.Header;

import java.io.Serializable;
import java.util.Locale;

import oracle.communications.ordermanagement.model.filter.Operand;

/**
 * Implementations are serialized with filters, so their fields must be serializable or rebuilt
 * after loading.
 */
public interface FilterType extends Serializable  {
    /**
     * Returns nice user interface label name to be used to identify filter
     * type by user.
     *
     * @return label name
     */
    public abstract String getLabelName();

    /**
     * Checks whether filter expects range of values, for example >0.
     *
     * @return true if filter allows range, false otherwise.
     */
    public abstract boolean allowsRange();

    /**
     * Formats using current filter type an operand into String.
     *
     * @param locale
     *            Locale for display
     *
     * @return formatted operand
     *
     * @throws FilterCreationException
     *             format problem
     */
    public abstract String format(Operand operand, Locale locale) throws FilterCreationException;

    /**
     * Parses String into new operand using current filter type.
     *
     * @param operand
     *            to parse
     * @param locale
     *            Locale for display
     *
     * @return new operand (parsed string)
     *
     * @throws FilterCreationException
     *             parsing problem
     */
    public abstract Operand parse(String operand, Locale locale) throws FilterCreationException;

    /**
     * Returns unique identifier for this filter type.
     *
     */
    public abstract String getID();

    /**
     * Returns header which the filter type is based on.
     *
     */
    public abstract Header getHeader();
}
