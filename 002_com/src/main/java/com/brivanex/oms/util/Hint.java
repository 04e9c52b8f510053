package com.brivanex.oms.util;

/**
 * This class defines a Hint object
 */
public class Hint {


    /**
     * Both fields are set only by the constructor, and either may be null.
     */
    private String type = null;
    private String text = null;

    /**
     * Construct a Hint
     *
     * @param hintType
     * @param hintText
     */
    public Hint(String hintType, String hintText) {
        // The type is the key HintProvider stores this hint under.
        text = hintText;
        type = hintType;
    }

    /**
     * Get the hint text
     *
     * @return text String
     */
    public String getText() {
        return text;
    }

    /**
     * Get the hint type
     *
     * @return type String
     */
    public String getType() {
        return type;
    }

}
