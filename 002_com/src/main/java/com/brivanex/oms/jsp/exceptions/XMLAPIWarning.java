package com.brivanex.oms.jsp.exceptions;

/**
 * A warning raised while processing an XML API request. Unlike XMLAPIException it does not stop
 * the request; processors collect warnings and report them with the response.
 */
public class XMLAPIWarning {

    public int code;

    public String description;

    public String detail;

    /**
     * No value is checked, and the fields are public, so they may change after construction.
     */
    public XMLAPIWarning(int code, String description, String detail) {
        this.code = code;
        this.description = description;
        this.detail = detail;
    }
}
