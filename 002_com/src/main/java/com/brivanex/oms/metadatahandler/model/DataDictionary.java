package com.brivanex.oms.metadatahandler.model;

/**
 * Fixed data dictionary settings of the model, shared by every element of a given type.
 */
public final class DataDictionary {

  private DataDictionary() {
  }

  /**
   * Date elements: their values use the XML schema date form.
   */
  public static final class Date {

    /** Mask of every date element. */
    public static final String mask = "yyyy-MM-dd";

    private Date() {
    }
  }

  /**
   * Date-time elements: their values use the XML schema date-time form.
   */
  public static final class DateTime {

    /** Mask of every date-time element. */
    public static final String mask = "yyyy-MM-dd'T'HH:mm:ss";

    private DateTime() {
    }
  }
}
