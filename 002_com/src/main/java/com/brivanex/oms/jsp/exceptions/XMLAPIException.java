/*
 * Checked exception for an XML API failure that keeps the command, code, description and detail in
 * public fields and joins them into its message.
 */
package com.brivanex.oms.jsp.exceptions;

public class XMLAPIException extends Exception {

    public String command;

    public String code;

    public String description;

    public String detail;

    /**
     * Leaves all four fields and the message null.
     */
    public XMLAPIException() {
    }

    public XMLAPIException(String command, String code, String description,
            String detail) {
        // The message is the four parts joined by colons, with null parts written as empty; for
        // example command "get", code null, description "bad", detail null gives "get::bad:".
        super(((command == null) ? "" : command) + ":"
                + ((code == null) ? "" : code) + ":"
                + ((description == null) ? "" : description) + ":"
                + ((detail == null) ? "" : detail));
        this.command = command;
        this.code = code;
        this.description = description;
        this.detail = detail;
    }

    public XMLAPIException(String command, String code, String description,
            String detail, Throwable t) {
        // Builds the same colon-joined message as the four-argument constructor and also keeps t
        // as the cause.
        super(((command == null) ? "" : command) + ":"
                + ((code == null) ? "" : code) + ":"
                + ((description == null) ? "" : description) + ":"
                + ((detail == null) ? "" : detail), t);
        this.command = command;
        this.code = code;
        this.description = description;
        this.detail = detail;

    }

}
