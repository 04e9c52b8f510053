/*
 * Builds and logs the console banners written around application and plugin start and stop, and
 * serves values read from a classpath properties file. getProperties loads that file once and
 * caches it in a static field. The version getters derive release, build, product and build-number
 * strings from its "build.version" entry and cache each result the first time it is computed.
 * Banner methods format message lines, frame them with asterisk lines in buildMessageBuffer, and
 * pass the text to logMessage. Each stop banner is built by the matching pre-stop call and only
 * printed by the post-stop call, so pre-stop must run first.
 */
package com.brivanex.oms.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.communications.ordermanagement.util.BaseEnvironment;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility to return static environment varaibles
 */
public final class Environment extends BaseEnvironment {
    
    /**
     * Logger for diagnostic output.
     */
    private static final Log LOG = LogFactory.getLog(Environment.class);
    
    /**
     * Cache for the loaded properties; null means not yet loaded, and getProperties is the only
     * place that fills it.
     */
    private static Properties props = null;
    
    /**
     * Property key names meant to be passed to getJViewsLicense; they are not final, so any caller
     * can reassign them.
     */
    public static String JVIEWS_LICENSE_CHART = "jviews.license.chart";
    public static String JVIEWS_LICENSE_GANTTCHART = "jviews.license.gantt_chart";
   
    public static String JVIEWS_LICENSE_GRAPHLAYOUT = "jviews.license.graph_layout";

  
    public static String JVIEWS_LICENSE_GRAPHICSFRAMEWORK = "jviews.license.graphics_framework";
    
    /**
     * line separator
     */
    public final static String LINE_SEPARATOR = SystemUtils.LINE_SEPARATOR;
    
    /**
     * Delimiter used to build sequences of messages suitable for output on a
     * console
     */
    private final static String DELIM = "*";
    
    /**
     * Padded delimiter
     */
    public final static String DELIM_PADDED = DELIM + " ";
    
    /**
     * build version
     */
    private static String buildVersion = null;
    
    /**
     * build release version
     */
    private static String buildReleaseVersion = null;
    
    /**
     * build number
     */
    private static String buildNumber;
    
    /**
     * product version
     */
    private static String productVersion;
    
    /**
     * post stop message
     */
    private static String postStopMessage;
    
    /**
     * post stop plugin message
     */
    private static String postStopPluginMessage;
    
    /**
     * application scope id
     */
    private static String applicationScopeId = null;
    
    // -- Technical Cons
    private Environment() {}
    
    // -- Private
    private static void buildMessageBuffer(StringBuffer buf, String message) {
        // Every line added through this overload is followed by the platform line separator.
        buf.append(message);
        buf.append(LINE_SEPARATOR);
    }
    
    /**
     * Utility to build a message string using an array of those messages.
     * 
     * @param buf the buffer
     * @param message the message
     */
    public static void buildMessageBuffer(StringBuffer buf, String[] message) {
        // Any exception is logged and swallowed, so the buffer may be left partly filled, and
        // callers get no signal that it happened.
        try {
            // The frame is one character longer than the longest line; for lines "* " and "*
            // Hello" (7 chars) it is 8 asterisks. A null array or a null element makes
            // maxLineLength throw before anything is appended.
            String asterixLine =
                StringUtils.repeat(DELIM, maxLineLength(message) + 1);
            // Two blank separators before and after the frame set the banner apart from
            // surrounding log output.
            buf.append(LINE_SEPARATOR + LINE_SEPARATOR);
            buildMessageBuffer(buf, asterixLine);
            for (String line : message) {
                buildMessageBuffer(buf, line);
            }
            buf.append(asterixLine);
            buf.append(LINE_SEPARATOR + LINE_SEPARATOR);
        } catch (Exception x) {
            LOG.error(x.getLocalizedMessage(), x);
        }
    }
    
    /**
     * Gets string representing a build version
     * 
     * @return String
     */
    public final static String getBuildVersion() {
        // A null field means the version has not been derived yet; once set, later changes to the
        // properties are not picked up.
        if (buildVersion == null) {
            // The unescaped dot matches any character, so five digit runs with any single
            // separators match. For "Release 7.3.1.0.2.45" find() returns "7.3.1.0.2".
            String search = "\\d+.\\d+.\\d+.\\d+.\\d+";
            Pattern p = Pattern.compile(search);
            String fullVersion = getBuildReleaseVersion();
            Matcher m = p.matcher(fullVersion);
            if (m.find()) {
                int first = m.start();
                int end = m.end();
                buildVersion = fullVersion.substring(first, end);
            } else {
                // Without a match the whole release string is used, which is "" when the property
                // is absent.
                buildVersion = getBuildReleaseVersion();
            }
        }
        return buildVersion;
    }

    /**
     * Gets value form props jViews licenses.
     * 
     * @return String
     */
    public final static String getJViewsLicense(final String key) {
        // Uses getProperty with no default, so a missing key returns null.
        return getProperties().getProperty(key);
    }
    
    /**
     * Gets string representing a product version
     * 
     * @return String
     */
    public final static String getProductVersion() {
        if (productVersion == null) {
            // Matched against the build version, not the release string. For "7.3.1.0.2" the first
            // match is "7.3".
            String search = "\\d+.\\d+";
            Pattern p = Pattern.compile(search);
            String fullVersion = getBuildVersion();
            Matcher m = p.matcher(fullVersion);
            if (m.find()) {
                int end = m.end();
                // The substring starts at 0, so any text before the first digits is kept in the
                // product version.
                productVersion = fullVersion.substring(0, end);
            } else {
                productVersion = getBuildVersion();
            }
        }
        return productVersion;
    }
    
    /**
     * Gets string representing a build number
     * 
     * @return String
     */
    public final static String getBuildNumber() {
        if (buildNumber == null) {
            // The trailing dot makes the match take the separator after the fifth number, so the
            // rest is the build number: "7.3.1.0.2.45" gives "45".
            String search = "\\d+.\\d+.\\d+.\\d+.\\d+.";
            Pattern p = Pattern.compile(search);
            String fullVersion = getBuildReleaseVersion();
            Matcher m = p.matcher(fullVersion);
            if (m.find()) {
                int end = m.end();
                buildNumber = fullVersion.substring(end);
            } else {
                // Without a match this falls back to getBuildVersion, which then holds the full
                // release string, so the build number equals it.
                buildNumber = getBuildVersion();
            }
        }
        return buildNumber;
    }
    
    /**
     * Gets string representing a build version
     * 
     * @return String
     */
    public final static String getBuildReleaseVersion() {
        if (buildReleaseVersion == null) {
            // The "" default makes an absent entry give an empty, non-null string. That keeps the
            // matcher calls in the other version getters from receiving null.
            buildReleaseVersion = getProperties().getProperty("build.version","");
        }
        return buildReleaseVersion;
    }
    
    // -- Private
    private static String getLifecycleMessage(String msgName) {
        try {
            // Three lines, each with the padded delimiter prefix: the middle one is the formatted
            // message for msgName with the product name and release version in the default locale.
            // getProductName is not declared in this class.
            String[] preStartMessage = {
                DELIM_PADDED,
                DELIM_PADDED + I18NResources.formatMessage(msgName,
                                                           Environment.getProductName(),
                                                           getBuildReleaseVersion(),
                                                           Locale.getDefault()),
                DELIM_PADDED};
            StringBuffer buf = new StringBuffer();
            buildMessageBuffer(buf, preStartMessage);
            return buf.toString();
        } catch (Exception x) {
            // Failures are wrapped unchecked. logLifecycleMessage catches them, but
            // logPreStopMessage calls this directly and lets them reach its caller.
            throw new RuntimeException(x);
        }
    }
    
    /**
     * Gets copyright text for Oracle Communicatios Order Management product
     * 
     * @return copyright text - detailed
     */
    public final static String getCopyrightText() {
        return DETAILED_COPYRIGHT_TEXT;
    }
    
    /**
     * Gets properties object from env.properties file.
     * 
     * @return Properties object
     */
    private static Properties getProperties() {
        if (props == null) {
            // The resource path is absolute on the classpath.
            try (final InputStream stream = Environment.class.getResourceAsStream("/com/brivanex/oms/util/env.properties")) {
                // props is assigned before load, so after an IOException the empty or partly
                // filled object stays cached and loading is never retried. Lookups then return
                // their defaults.
                props = new Properties();
                props.load(stream);
            } catch (IOException ioEx) {
                LOG.warn("Could not load env.properties", ioEx);
            }
        }
        return props;
    }
    
    private static void logLifecycleMessage(String msgName) {
        try {
            String message = getLifecycleMessage(msgName);
            // Any failure in building or logging the message is logged here and not rethrown, so
            // lifecycle logging never interrupts the caller.
            logMessage(message);
        } catch (Exception x) {
            LOG.error(x.getLocalizedMessage(), x);
        }
    }
    
    public static void logMessage(String message) {
        try {
            // Falls back to standard output when info logging is disabled, so banners are shown in
            // either case.
            if (LOG.isInfoEnabled()) {
                LOG.info(message);
            } else {
                System.out.println(message);
            }
        } catch (Exception x) {
            LOG.error(x.getLocalizedMessage(), x);
        }
    }
    
    public final static void logPostStartMessage() {
        logLifecycleMessage("label.application.lifecycle.postStart");
    }
    
    public final static void logPostStopMessage() {
        // postStopMessage is set only by logPreStopMessage. If that has not run, null is passed to
        // logMessage.
        logMessage(postStopMessage);
    }
    
    public final static void logPreStartMessage() {
        final String copyrightLine1 = 
            "Copyright \u00a9 1998, 2017, Oracle. All rights reserved.";
        final String copyrightLine2 = 
            "Oracle is a registered trademark of Oracle Corporation and/or its affiliates.";
        final String copyrightLine3 = 
            "Other names may be trademarks of their respective owners.";
        try {
            String[] copyrightMessage =
                new String[] {
                DELIM_PADDED,
                DELIM_PADDED+getProductName()+"  Version  "+getBuildReleaseVersion(),
                DELIM_PADDED + copyrightLine1,
                DELIM_PADDED + copyrightLine2,
                DELIM_PADDED + copyrightLine3,
                DELIM_PADDED};
            StringBuffer buf = new StringBuffer();
            buildMessageBuffer(buf, copyrightMessage);
            logMessage(buf.toString());
            logLifecycleMessage("label.application.lifecycle.preStart");
        } catch (Exception x) {
            LOG.error(x.getLocalizedMessage(), x);
        }
    }
    
    public final static void logPreStopMessage() {
        logLifecycleMessage("label.application.lifecycle.preStop");
        // The post-stop text is built now, while the message resources and properties can still be
        // read, and printed later by logPostStopMessage. An exception here is not caught.
        postStopMessage =
                getLifecycleMessage("label.application.lifecycle.postStop");
    }
    
    /**
     * return the length of the longest line in the array
     * 
     * @param stringArray
     * @return
     */
    public static int maxLineLength(String[] stringArray) {
        // Returns 0 for an empty array. A null element throws NullPointerException, which
        // buildMessageBuffer catches.
        int maxLineLength = 0;
        for (String item : stringArray) {
            maxLineLength = Math.max(item.length(), maxLineLength);
        }
        return maxLineLength;
    }
    
    private static String getPluginLifecycleMessage(String msgName) {
        try {
            // Same framing as getLifecycleMessage plus one more line, formatted from
            // "label.plugin.lifecycle.sdk" with the release version.
            String[] preStartMessage = {
                DELIM_PADDED,
                DELIM_PADDED + I18NResources.formatMessage(msgName,
                                                           Environment.getProductName(),
                                                           getBuildReleaseVersion(),
                                                           Locale.getDefault()),
                DELIM_PADDED +
                I18NResources.formatMessage("label.plugin.lifecycle.sdk",
                                            getBuildReleaseVersion(),
                                            Locale.getDefault()),
                DELIM_PADDED};
            StringBuffer buf = new StringBuffer();
            buildMessageBuffer(buf, preStartMessage);
            return buf.toString();
        } catch (Exception x) {
            // Wrapped unchecked like the application variant. logPluginLifecycleMessage catches
            // it, and logPluginPreStopMessage does not.
            throw new RuntimeException(x);
        }
    }
    
    private static void logPluginLifecycleMessage(String msgName) {
        try {
            String message = getPluginLifecycleMessage(msgName);
            logMessage(message);
        } catch (Exception x) {
            LOG.error(x.getLocalizedMessage(), x);
        }
    }
    
    public final static void logPluginPostStartMessage() {
        logPluginLifecycleMessage("label.plugin.lifecycle.postStart");
    }
    
    public final static void logPluginPostStopMessage() {
        // postStopPluginMessage is set only by logPluginPreStopMessage, so that call must come
        // first or null is logged.
        logMessage(postStopPluginMessage);
    }
    
    public final static void logPluginPreStartMessage() {
        try {
            // logPluginLifecycleMessage already catches its own exceptions, so this outer catch
            // only sees errors thrown outside it.
            logPluginLifecycleMessage("label.plugin.lifecycle.preStart");
        } catch (Exception x) {
            LOG.error(x.getLocalizedMessage(), x);
        }
    }
    
    public final static void logPluginPreStopMessage() {
        logPluginLifecycleMessage("label.plugin.lifecycle.preStop");
        // The post-stop plugin text is built eagerly here and kept for logPluginPostStopMessage.
        // Exceptions from this call reach the caller.
        postStopPluginMessage =
                getPluginLifecycleMessage("label.plugin.lifecycle.postStop");
    }
    
    /**
     * Retrieves the application scope id.
     * 
     * @return String application scope id
     */
    public final static String getApplicationScopeId() {
        if (applicationScopeId == null) {
            // Read once and cached; "" when the property is absent.
            applicationScopeId = getProperties().getProperty("application_scope_id", "");
        }
        return applicationScopeId;
    }
    
    /**
     * Declared after the methods but set during class initialization. Because of that,
     * getCopyrightText sees it fully built from any outside call. It uses LINE_SEPARATOR, so its
     * line breaks follow the running platform.
     */
    private final static String DETAILED_COPYRIGHT_TEXT =
            "Copyright " + '\u00A9' + " 1998, 2017, Oracle and/or its affiliates. All rights reserved. " +
            LINE_SEPARATOR+LINE_SEPARATOR +
            "Oracle is a registered trademark of Oracle Corporation and/or its affiliates. Other names may be trademarks of their respective owners. " +
            LINE_SEPARATOR+LINE_SEPARATOR +
            "This software and related documentation are provided under a license agreement containing restrictions on use and disclosure and are " +
            "protected by intellectual property laws. Except as expressly permitted in your license agreement or allowed by law, you may not use, " +
            "copy, reproduce, translate, broadcast, modify, license, transmit, distribute, exhibit, perform, publish or display any part, in any " +
            "form, or by any means. Reverse engineering, disassembly, or decompilation of this software, unless required by law for " +
            "interoperability, is prohibited." +
            LINE_SEPARATOR+LINE_SEPARATOR +
            "The information contained herein is subject to change without notice and is not warranted to be error-free. If you find any errors, " +
            "please report them to us in writing. " +
            LINE_SEPARATOR+LINE_SEPARATOR +
            "If this software or related documentation is delivered to the U.S. Government or anyone licensing it on behalf of the U.S. " +
            "Government, the following notice is applicable: " +
            LINE_SEPARATOR+LINE_SEPARATOR +
            "U.S. GOVERNMENT RIGHTS Programs, software, databases, and related documentation and technical data delivered to U.S. Government " +
            "customers are \"commercial computer software\" or \"commercial technical data\" pursuant to the applicable Federal Acquisition " +
            "Regulation and agency-specific supplemental regulations. As such, the use, duplication, disclosure, modification, and adaptation " +
            "shall be subject to the restrictions and license terms set forth in the applicable Government contract, and, to the extent applicable " +
            "by the terms of the Government contract, the additional rights set forth in FAR 52.227-19, Commercial Computer Software License " +
            "(December 2007). Example Corp., 100 Example Street, Example City, CA 00000. " +
            LINE_SEPARATOR+LINE_SEPARATOR +
            "This software is developed for general use in a variety of information management applications. It is not developed or intended " +
            "for use in any inherently dangerous applications, including applications which may create a risk of personal injury. If you use " +
            "this software in dangerous applications, then you shall be responsible to take all appropriate fail-safe, backup, redundancy and " +
            "other measures to ensure the safe use of this software. Oracle Corporation and its affiliates disclaim any liability for any damages " +
            "caused by use of this software in dangerous applications. " +
            LINE_SEPARATOR+LINE_SEPARATOR +
            "This software and documentation may provide access to or information on content, products and services from third parties. Oracle " +
            "Corporation and its affiliates are not responsible for and expressly disclaim all warranties of any kind with respect to third party " +
            "content, products and services. Oracle Corporation and its affiliates will not be responsible for any loss, costs, or damages incurred " +
            "due to your access to or use of third party content, products or services. ";
    
    public final static String COPYRIGHT_TEXT = "Copyright " + '\u00A9' +
                                          " 1998, 2017, Oracle and/or its affiliates. All rights reserved.";
}
