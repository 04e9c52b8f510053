/*
 * Describes one bind parameter of a SQL statement: its value type, its direction, and where its
 * value comes from, which is a compiled XPath, a BindPath, or both. The constructor fixes the type
 * first and then applies different source rules to it, because a CURSOR parameter takes no source
 * while every other type needs at least one. The mode is assigned afterwards through setMode,
 * which checks it against the fixed type, so the mode is null until that call.
 */
package com.brivanex.oms.automation.plugin.database.config;

import com.brivanex.oms.automation.plugin.database.XPathUtil;

import java.sql.Types;

import oracle.communications.ordermanagement.util.Validate;

import org.jaxen.JaxenException;
import org.jaxen.XPath;

/**
 * ParameterDefinition encapsulates the information necessary for DatabasePlugin to configure parameters in a
 * SQL statement and bind values to them.
 */
public class ParameterDefinition {
    
    private final Type type;
    private final String pathAsString;
    private final XPath path;
    private final BindPath bindPath;
    private Mode mode;
 
    public enum Mode { IN, OUT, INOUT;
        public static Mode getMode(String mode) throws IllegalArgumentException
        {
            // Case and surrounding blanks are ignored, so " inout" yields INOUT; any other word
            // makes valueOf throw IllegalArgumentException, and a null argument fails on
            // toUpperCase.
            return Mode.valueOf(mode.toUpperCase().trim());
        }
    }

    public static enum Type {
        BOOLEAN {
            @Override
            public int sqlType( ) { return Types.BOOLEAN; }
        },
        CURRENCY {
            @Override
            public int sqlType( ) { return Types.DOUBLE; }
        },
        DATE {
            @Override
            public int sqlType( ) { return Types.DATE; }
        },
        DATE_TIME {
            @Override
            public int sqlType( ) { return Types.TIMESTAMP; }
        },
        NUMERIC {
            @Override
            public int sqlType( ) { return Types.DOUBLE; }
        },
        PHONE {
            @Override
            public int sqlType( ) { return Types.VARCHAR; }
        },
        TEXT {
            @Override
            public int sqlType( ) { return Types.VARCHAR; }
        },
        /**
         * Unlike the other constants, its code is a literal rather than a java.sql.Types constant.
         */
        CURSOR {
            @Override
            public int sqlType() { return -10; }
        };

        public abstract int sqlType( );
        
        public static Type getType(String type) throws IllegalArgumentException
        {
            // Checked before valueOf because upper-casing "dateTime" gives "DATETIME", which
            // matches no constant; only this exact spelling, after trimming, maps to DATE_TIME,
            // while "date_time" in any case still resolves through valueOf.
            if( "dateTime".equals(type.trim()) ) return DATE_TIME;
            return Type.valueOf(type.toUpperCase().trim());
        }
    }
    
    ParameterDefinition(Type type, String path) { this(type, null, path); }
    ParameterDefinition(final Type type, final BindPath bindPath, final String path) {
        Validate.notNull(type, "Parameter definition type is null");
        this.type = type;
        // A CURSOR parameter carries neither source, so both arguments must be null and all three
        // source fields are stored as null.
        if( Type.CURSOR.equals(this.type) ) {
        	if (path != null)
        		throw new IllegalArgumentException("Parameter definition Path must be null when type is RESULTSET");
        	if (bindPath != null)				
            	throw new IllegalArgumentException("Parameter definition BindPath must be null when type is RESULTSET");
            this.bindPath = null;
            pathAsString = null;
            this.path = null;
        }
        else {
            if (bindPath == null && path == null) {
                throw new IllegalArgumentException("Parameter Definition BindPath and Path cannot both be null.");
            }
            this.bindPath = bindPath;
            if (path != null) {
                // The XPath is compiled from the trimmed text, while pathAsString keeps the text
                // exactly as the caller gave it.
                final String trimmedPath = XPathUtil.trimLeadingSlash(path);
                Validate.notEmpty(trimmedPath, "Empty/null Parameter Definition XPath [{0}] is illegal.", path);
                this.pathAsString = path;
                try {
                    this.path = XPathUtil.createXPath(trimmedPath);
                }
                catch (JaxenException e) {
                    // Compile errors are rethrown unchecked with the Jaxen exception kept as the
                    // cause, so an invalid expression stops construction.
                    throw new IllegalArgumentException("Path expression [" + path + "] is not valid XPath.", e);
                }
            }
            else {
                this.pathAsString = null;
                this.path = null;
            }
        }
    }
    
    public String getPathAsString() { return pathAsString; }
    public XPath getPath() { return path; }
    public Type getType() { return type; }
    public BindPath getBindPath() { return bindPath; }
    
    void setMode(Mode mode) { 
        // For CURSOR only OUT is accepted, so a null mode is rejected as well; other types accept
        // any mode, including null.
        if (Type.CURSOR.equals(type) && !Mode.OUT.equals(mode))
        	throw new IllegalArgumentException("Parameter definition Mode must be OUT for Type RESULTSET");
        this.mode = mode;
    }
    
    public Mode getMode() { return mode; }
}
