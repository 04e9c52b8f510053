/*
 * Holds the XQuery text for an XQuery instance definition. The setter compiles the text with a
 * freshly activated Saxon enterprise configuration only to validate it, and keeps the string once
 * compilation succeeds. The compiled query itself is not kept.
 */
package oracle.communications.ordermanagement.rule.def.impl;

import com.saxonica.config.EnterpriseConfiguration;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;

import net.sf.saxon.trans.XPathException;

import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.rule.def.XQueryInstanceDef;
import oracle.communications.ordermanagement.util.xml.SaxonActivator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseXQueryInstanceDef extends AbstractInstanceDef implements
        XQueryInstanceDef {

    private static Log log = LogFactory.getLog(BaseXQueryInstanceDef.class);

    private String xqueryExpression;

    public void setXQueryExpression(String xquery) throws XPathException {
        try {
            if (log.isDebugEnabled())
                log
                        .debug("compiling xquery expression: xquery[\n"
                                + StringUtils.trim(xquery) + "\n]");
            EnterpriseConfiguration config = new EnterpriseConfiguration();
            SaxonActivator.activate(config);
            // The compiled result is discarded; a syntax error throws XPathException here, before
            // the field is assigned.
            XQueryHelper.compileQuery(null, new StringReader(xquery),
                    Collections.EMPTY_MAP, config, null);
            // Assigned only after compilation succeeds, so a failed call leaves the previous
            // expression in place.
            xqueryExpression = xquery;
        } catch (XPathException x) {
            log
                    .warn("failed to compile xquery expression for xqueryInstanceType: xquery[\n"
                            + xquery + "\n]", x);
            throw x;
        } catch (IOException x) {
            // An IOException from reading the query text is wrapped, so callers handle only
            // XPathException.
            throw new XPathException(x);
        }
    }

    public String getXQueryExpression() {
        return xqueryExpression;
    }

}
