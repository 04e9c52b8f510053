/*
 * Provides static, lazily cached access to environment values read from an env.properties
 * resource, and builds the startup and shutdown banners written to the log. getProperties loads
 * the resource once; the build and product version getters derive their values from its
 * build.version entry by regex and cache each result in a static field. Lifecycle messages are
 * framed by buildMessageBuffer and emitted through logMessage. The pre-stop methods must run
 * before the matching post-stop methods, because they build and store the post-stop text that the
 * post-stop methods only log.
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
 * Used to access Oms Environment.
 */
public final class Environment extends BaseEnvironment {
    private static final Log log = LogFactory.getLog(Environment.class);

    /**
     * Filled on the first getProperties call and reused by every later lookup.
     */
    private static Properties props = null;

    /**
     * Property keys meant to be passed to getJViewsLicense.
     */
    public static String JVIEWS_LICENSE_CHART = "jviews.license.chart";
    public static String JVIEWS_LICENSE_GANTTCHART = "jviews.license.gantt_chart";
    public static String JVIEWS_LICENSE_GRAPHLAYOUT = "jviews.license.graph_layout";
    public static String JVIEWS_LICENSE_GRAPHICSFRAMEWORK = "jviews.license.graphics_framework";

    public static final String LINE_SEPARATOR = SystemUtils.LINE_SEPARATOR;
    /**
     * Frame character; DELIM_PADDED ("* ") prefixes each banner line so the frame's asterisks also
     * form a left border.
     */
    private static final String DELIM = "*";
    public static final String DELIM_PADDED = DELIM + " ";

    /**
     * Each of these caches a derived value; once it is non-null, even as an empty string, it is
     * not computed again.
     */
    private static String buildVersion = null;
    private static String buildReleaseVersion = null;
    private static String buildNumber;
    private static String productVersion;
    /**
     * Written by logPreStopMessage and logPluginPreStopMessage and stay null until those run.
     */
    private static String postStopMessage;
    private static String postStopPluginMessage;
    private static String applicationScopeId = null;
    /**
     * Returned by getCopyrightText; paragraphs are joined with two platform line separators.
     */
    private static final String DETAILED_COPYRIGHT_TEXT =
        "Copyright © 1998, 2016, Northwind and/or its affiliates. All rights reserved. " +
        LINE_SEPARATOR + LINE_SEPARATOR +
        "Northwind is a registered trademark of Northwind Corporation and/or its affiliates. Other names may be trademarks of their respective owners. " +
        LINE_SEPARATOR + LINE_SEPARATOR +
        "This software and related documentation are provided under a license agreement containing restrictions on use and disclosure and are protected by intellectual property laws. Except as expressly permitted in your license agreement or allowed by law, you may not use, copy, reproduce, translate, broadcast, modify, license, transmit, distribute, exhibit, perform, publish or display any part, in any form, or by any means. Reverse engineering, disassembly, or decompilation of this software, unless required by law for interoperability, is prohibited." +
        LINE_SEPARATOR + LINE_SEPARATOR + 
        "The information contained herein is subject to change without notice and is not warranted to be error-free. If you find any errors, please report them to us in writing. " +
        LINE_SEPARATOR + LINE_SEPARATOR + 
        "If this software or related documentation is delivered to the U.S. Government or anyone licensing it on behalf of the U.S. Government, the following notice is applicable: " +
        LINE_SEPARATOR + LINE_SEPARATOR +
        "U.S. GOVERNMENT RIGHTS Programs, software, databases, and related documentation and technical data delivered to U.S. Government customers are \"commercial computer software\" or \"commercial technical data\" pursuant to the applicable Federal Acquisition Regulation and agency-specific supplemental regulations. As such, the use, duplication, disclosure, modification, and adaptation shall be subject to the restrictions and license terms set forth in the applicable Government contract, and, to the extent applicable by the terms of the Government contract, the additional rights set forth in FAR 52.227-19, Commercial Computer Software License (December 2007). Northwind USA, Inc., 100 Example Street, Springfield, ST 00000. " +
        LINE_SEPARATOR + LINE_SEPARATOR +
        "This software is developed for general use in a variety of information management applications. It is not developed or intended for use in any inherently dangerous applications, including applications which may create a risk of personal injury. If you use this software in dangerous applications, then you shall be responsible to take all appropriate fail-safe, backup, redundancy and other measures to ensure the safe use of this software. Northwind Corporation and its affiliates disclaim any liability for any damages caused by use of this software in dangerous applications. " +
        LINE_SEPARATOR + LINE_SEPARATOR +
        "This software and documentation may provide access to or information on content, products and services from third parties. Northwind Corporation and its affiliates are not responsible for and expressly disclaim all warranties of any kind with respect to third party content, products and services. Northwind Corporation and its affiliates will not be responsible for any loss, costs, or damages incurred due to your access to or use of third party content, products or services. ";
    public static final String COPYRIGHT_TEXT = "Copyright © 1998, 2016, Northwind. All rights reserved. Northwind is a registered trademark of Northwind Corporation and/or its affiliates. Other names may be trademarks of their respective owners.";

    /**
     * buildMessageBuffer appends a single line to the buffer
     */
    private static void buildMessageBuffer(StringBuffer buf, String message) {
        buf.append(message);
        buf.append(LINE_SEPARATOR);
    }

    /**
     * buildMessageBuffer appends the lines framed by asterisk lines to the buffer
     */
    public static void buildMessageBuffer(StringBuffer buf, String[] message) {
        try {
            // The frame is one asterisk longer than the longest line; for a longest line "*
            // Started" (9 characters) it is 10 asterisks.
            String asterixLine =
                StringUtils.repeat(DELIM, maxLineLength(message) + 1);


            // Two blank line breaks separate the banner from the surrounding log text, both before
            // and after it.
            buf.append(LINE_SEPARATOR + LINE_SEPARATOR);
            buildMessageBuffer(buf, asterixLine);
            for (String line : message) {
                buildMessageBuffer(buf, line);
            }
            // The closing frame line is followed by two separators rather than the single one
            // buildMessageBuffer(buf, line) would add.
            buf.append(asterixLine);
            buf.append(LINE_SEPARATOR + LINE_SEPARATOR);
        } catch (Exception x) {
            log.error(x.getLocalizedMessage(), x);
        }
    }

    /**
     * getBuildVersion returns only the numeric version of the version string. If no numeric
     * version is found, the entire string is returned.
     *
     * @return String
     */
    public static final String getBuildVersion() {
        if (buildVersion == null) {
            // The dots are unescaped, so each matches any single character; the first run of five
            // digit groups is taken, e.g. "12.3.4.5.6" from "rel 12.3.4.5.6.789".
            String search = "\\d+.\\d+.\\d+.\\d+.\\d+";

            Pattern p = Pattern.compile(search);
            String fullVersion = getBuildReleaseVersion();

            Matcher m = p.matcher(fullVersion);
            if (m.find()) {
                int first = m.start();
                int end = m.end();
                buildVersion = fullVersion.substring(first, end);
            } else {
                // With no match the whole release string is cached, which is the empty string when
                // build.version is absent.
                buildVersion = getBuildReleaseVersion();
            }
        }
        return buildVersion;
    }


    public static final String getJViewsLicense(String key){
      return getProperties().getProperty(key);
    }


    public static final String getProductVersion() {
        if (productVersion == null) {
            // Matches the first two digit groups of the build version, e.g. "12.3" from
            // "12.3.4.5.6".
            String search = "\\d+.\\d+";

            Pattern p = Pattern.compile(search);
            String fullVersion = getBuildVersion();

            Matcher m = p.matcher(fullVersion);
            if (m.find()) {
                int end = m.end();
                // The substring starts at index 0, not at the match start, so any text before the
                // match is kept.
                productVersion = fullVersion.substring(0, end);
            } else {
                productVersion = getBuildVersion();
            }
        }
        return productVersion;
    }


    public static final String getBuildNumber() {
        if (buildNumber == null) {
            // The trailing any-character lets the substring start just past the separator after
            // the fifth group: for "12.3.4.5.6.789" the build number is "789".
            String search = "\\d+.\\d+.\\d+.\\d+.\\d+.";

            Pattern p = Pattern.compile(search);
            String fullVersion = getBuildReleaseVersion();

            Matcher m = p.matcher(fullVersion);
            if (m.find()) {

                int end = m.end();
                buildNumber = fullVersion.substring(end);
            } else {
                // Falls back to the build version, which itself falls back to the full release
                // string.
                buildNumber = getBuildVersion();
            }
        }
        return buildNumber;
    }

    public static final String getBuildReleaseVersion() {
        // The "" default keeps the regex-based getters from receiving null once the properties are
        // loaded.
        if (buildReleaseVersion == null)
            buildReleaseVersion = getProperties().getProperty("build.version", "");
        return buildReleaseVersion;
    }

    /**
     * getLifecycleMessage returns a lifecycle message of a particular type
     *
     * @param msgName String
     * @return String
     */
    private static String getLifecycleMessage(String msgName) {
        try {
            // Three banner lines: an empty framed line, the localized message filled with the
            // product name and release version, and another empty framed line.
            String[] preStartMessage = {
                    DELIM_PADDED,
                    DELIM_PADDED + I18NResources.formatMessage(msgName,
                            getProductName(),
                            getBuildReleaseVersion(), Locale.getDefault()),
                            DELIM_PADDED
            };

            StringBuffer buf = new StringBuffer();

            buildMessageBuffer(buf, preStartMessage);
            return buf.toString();
        } catch (Exception x) {
            // Failures are wrapped unchecked; logLifecycleMessage catches them, but
            // logPreStopMessage calls this directly and lets them propagate.
            throw new RuntimeException(x);
        }
    }

    /**
     * getCopyrightText
     *
     * @return String
     */
    public static final String getCopyrightText() {
        return DETAILED_COPYRIGHT_TEXT;
    }

    /**
     * getProperties
     *
     * @return Properties
     */
    private static Properties getProperties() {

        if (props == null) {
            // Resolved against the class path at the absolute location given, next to this class's
            // package.
            InputStream stream =
                Environment.class.getResourceAsStream("/com/brivanex/oms/util/" + "env.properties");

            props = new Properties();

            try {
                // A read failure is swallowed, leaving whatever entries were loaded; every getter
                // then falls back to its default.
                props.load(stream);
            } catch (IOException e) {
                // ignore
            }
        }
        return props;
    }

    /**
     * logLifecycleMessage logs a lifecycle message of a particular type
     *
     * @param msgName String
     */
    private static void logLifecycleMessage(String msgName) {
        try {
            String message = getLifecycleMessage(msgName);

            logMessage(message);
        } catch (Exception x) {
            log.error(x.getLocalizedMessage(), x);
        }
    }

    /**
     * logMessage
     *
     * @param message String
     */
    public static void logMessage(String message) {

        try {
            // When INFO logging is disabled the message goes to standard output instead, so
            // lifecycle banners are always emitted somewhere.
            if (log.isInfoEnabled()) {
                log.info(message);

            } else {
                System.out.println(message);
            }
        } catch (Exception x) {
            log.error(x.getLocalizedMessage(), x);
        }
    }

    /**
     * logPostStartMessage
     */
    public static final void logPostStartMessage() {
        logLifecycleMessage("label.application.lifecycle.postStart");
    }

    /**
     * logPostStopMessage
     */
    public static final void logPostStopMessage() {
        // Logs only the text stored by logPreStopMessage; if that has not run, the field is still
        // null.
        logMessage(postStopMessage);
    }

    /**
     * logPreStartMessage
     */
    public static final void logPreStartMessage() {
        String copyrightLine1 =
            "Copyright © 1998, 2013, Northwind. All rights reserved.";
        String copyrightLine2 =
            "Northwind is a registered trademark of Northwind Corporation and/or its affiliates.";
        String copyrightLine3 =
            "Other names may be trademarks of their respective owners.";

        try {
            String[] copyrightMessage =
            { DELIM_PADDED, DELIM_PADDED + getProductName() + "  Version  " +
              getBuildReleaseVersion(),
                DELIM_PADDED + copyrightLine1, DELIM_PADDED + copyrightLine2,
                DELIM_PADDED + copyrightLine3, DELIM_PADDED };
            StringBuffer buf = new StringBuffer();

            buildMessageBuffer(buf, copyrightMessage);
            logMessage(buf.toString());
            logLifecycleMessage("label.application.lifecycle.preStart");
        } catch (Exception x) {
            log.error(x.getLocalizedMessage(), x);
        }
    }

    /**
     * logPreStopMessage
     */
    public static final void logPreStopMessage() {
        logLifecycleMessage("label.application.lifecycle.preStop");
        // The post-stop banner is built here, during pre-stop, and kept for logPostStopMessage to
        // log later.
        postStopMessage =
                getLifecycleMessage("label.application.lifecycle.postStop");
    }

    /**
     * maxLineLength returns the length of the longest line in the array of lines
     *
     * @param stringArray String[]
     * @return int
     */
    public static int maxLineLength(String[] stringArray) {
        int maxLineLength = 0;

        // Lengths are raw character counts; an empty array gives 0, which yields a one-asterisk
        // frame.
        for (String item : stringArray) {
            maxLineLength = Math.max(item.length(), maxLineLength);
        }
        return maxLineLength;
    }

    /**
     * getPluginLifecycleMessage returns a plugin lifecycle message of a particular type
     *
     * @param msgName String
     * @return String
     */
    private static String getPluginLifecycleMessage(String msgName) {
        try {
            // Like getLifecycleMessage, but with an extra localized line built from the
            // label.plugin.lifecycle.sdk resource and the release version.
            String[] preStartMessage = {
                    DELIM_PADDED,
                    DELIM_PADDED + I18NResources.formatMessage(msgName,
                            getProductName(),
                            getBuildReleaseVersion(), Locale.getDefault()),
                            DELIM_PADDED + I18NResources.formatMessage("label.plugin.lifecycle.sdk",
                                    getBuildReleaseVersion(), Locale.getDefault()),
                                    DELIM_PADDED
            };
            StringBuffer buf = new StringBuffer();

            buildMessageBuffer(buf, preStartMessage);
            return buf.toString();
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

    /**
     * logPluginLifecycleMessage logs a plugin lifecycle message of a particular type
     *
     * @param msgName String
     */
    private static void logPluginLifecycleMessage(String msgName) {
        try {
            String message = getPluginLifecycleMessage(msgName);

            logMessage(message);
        } catch (Exception x) {
            log.error(x.getLocalizedMessage(), x);
        }
    }

    /**
     * logPluginPostStartMessage
     */
    public static final void logPluginPostStartMessage() {
        logPluginLifecycleMessage("label.plugin.lifecycle.postStart");
    }

    /**
     * logPluginPostStopMessage
     */
    public static final void logPluginPostStopMessage() {
        // Logs the text stored by logPluginPreStopMessage; it stays null until that method has
        // run.
        logMessage(postStopPluginMessage);
    }

    /**
     * logPluginPreStartMessage
     */
    public static final void logPluginPreStartMessage() {
        try {
            logPluginLifecycleMessage("label.plugin.lifecycle.preStart");
        } catch (Exception x) {
            log.error(x.getLocalizedMessage(), x);
        }
    }

    /**
     * logPluginPreStopMessage
     */
    public static final void logPluginPreStopMessage() {
        logPluginLifecycleMessage("label.plugin.lifecycle.preStop");
        // Built during plugin pre-stop and stored for logPluginPostStopMessage, mirroring
        // logPreStopMessage.
        postStopPluginMessage =
                getPluginLifecycleMessage("label.plugin.lifecycle.postStop");
    }

    public static final String getApplicationScopeId() {
        // Read once from the application_scope_id property; an absent key caches "" so the lookup
        // is not repeated.
        if (applicationScopeId == null) {
            applicationScopeId =
                    getProperties().getProperty("application_scope_id", "");
        }
        return applicationScopeId;
    }

    /**
     * OMS Environment constructor - not used externally.
     */
    private Environment() {
    }

}
