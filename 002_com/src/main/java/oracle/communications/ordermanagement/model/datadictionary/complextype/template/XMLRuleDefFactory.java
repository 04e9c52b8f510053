/*
 * Turns parsed view-rule XML beans into rule definition objects. createXMLRuleDef picks a builder
 * by the bean's subtype, and the builder copies the fields specific to that rule kind.
 * setCommonProperties then adds the enabled flag and, for conditional rules, the final/override
 * flags, expressions and data instances, each instance routed by subtype to a processor that
 * registers it through getOrCreateInstanceDef. Helper methods pull text or serialized markup out
 * of the beans' DOM nodes, and a missing language falls back to the JVM default locale in lower
 * case; every factory method is static and the logger is the only shared state.
 */
package oracle.communications.ordermanagement.model.datadictionary.complextype.template;

import com.metasolv.oms.orderModel.x2002.x06.x25.CalculateRuleType;
import com.metasolv.oms.orderModel.x2002.x06.x25.ConditionalViewRuleType;
import com.metasolv.oms.orderModel.x2002.x06.x25.ConstraintRuleType;
import com.metasolv.oms.orderModel.x2002.x06.x25.DataInstanceRuleType;
import com.metasolv.oms.orderModel.x2002.x06.x25.EventRuleType;
import com.metasolv.oms.orderModel.x2002.x06.x25.ExternalInstanceType;
import com.metasolv.oms.orderModel.x2002.x06.x25.HelpType;
import com.metasolv.oms.orderModel.x2002.x06.x25.I18NDescriptionType;
import com.metasolv.oms.orderModel.x2002.x06.x25.InformationRuleType;
import com.metasolv.oms.orderModel.x2002.x06.x25.InlineInstanceType;
import com.metasolv.oms.orderModel.x2002.x06.x25.InstanceCacheType;
import com.metasolv.oms.orderModel.x2002.x06.x25.InstanceType;
import com.metasolv.oms.orderModel.x2002.x06.x25.ItemsetNodeType;
import com.metasolv.oms.orderModel.x2002.x06.x25.ItemsetType;
import com.metasolv.oms.orderModel.x2002.x06.x25.ItemsetValueType;
import com.metasolv.oms.orderModel.x2002.x06.x25.LayoutType;
import com.metasolv.oms.orderModel.x2002.x06.x25.LocationType;
import com.metasolv.oms.orderModel.x2002.x06.x25.LookupRuleType;
import com.metasolv.oms.orderModel.x2002.x06.x25.ReadonlyRuleType;
import com.metasolv.oms.orderModel.x2002.x06.x25.RelevantRuleType;
import com.metasolv.oms.orderModel.x2002.x06.x25.StyleRuleType;
import com.metasolv.oms.orderModel.x2002.x06.x25.ViewRuleType;
import com.metasolv.oms.orderModel.x2002.x06.x25.XpathLocalizedExpressionType;
import com.metasolv.oms.orderModel.x2002.x06.x25.XpathType;
import com.metasolv.oms.orderModel.x2002.x06.x25.XqueryInstanceType;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.view.rule.def.base.BaseCalculateRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseConstraintRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseEventRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseHelpDef;
import com.brivanex.oms.view.rule.def.base.BaseInformationRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseInstanceDeclarationRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseLayoutDef;
import com.brivanex.oms.view.rule.def.base.BaseLocationDef;
import com.brivanex.oms.view.rule.def.base.BaseLookupRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseReadOnlyRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseRelevantRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseStyleRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseTableDef;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Locale;

import javax.xml.namespace.QName;

import net.sf.saxon.trans.XPathException;

import oracle.communications.ordermanagement.rule.def.XMLRuleDef;
import oracle.communications.ordermanagement.rule.def.impl.AbstractViewRuleDef;
import oracle.communications.ordermanagement.rule.def.impl.AbstractXMLRuleDef;
import oracle.communications.ordermanagement.rule.def.impl.BaseExternalInstanceDef;
import oracle.communications.ordermanagement.rule.def.impl.BaseInlineInstanceDef;
import oracle.communications.ordermanagement.rule.def.impl.BaseXQueryInstanceDef;
import oracle.communications.platform.cartridgemanagement.util.StringUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.jaxen.JaxenException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The root class which manages the creation of different view
 * rule meta-data objects.
 */
public final class XMLRuleDefFactory {
    /**
     * The logger
     */
    private static final Log LOG = LogFactory.getLog(
        "oracle.communications.ordermanagement.util.complextype.ViewNodeMetaFactory");

    /**
     * The constructor is protected because you cannot instantiate this object.
     */
    protected XMLRuleDefFactory() {
    }

    /**
     * Creates the specific view rule meta-data object as specified by type.
     *
     * @param viewRule the XML-based rule meta-data to be created.
     * @return the XML-based rule meta-data.
     */
    public static XMLRuleDef createXMLRuleDef(ViewRuleType viewRule) {
        // Stays null when the bean matches none of the subtypes below; setCommonProperties ignores
        // a null definition, so such a rule makes this method return null.
        XMLRuleDef xmlRuleDef = null;
        try {
            // Each branch hands the bean to a builder for that rule kind; data-instance, read-only
            // and relevant rules have no type-specific fields here, so they are created empty and
            // filled only by setCommonProperties.
            if (viewRule instanceof CalculateRuleType) {
                xmlRuleDef = createCalculateRuleDef((CalculateRuleType)viewRule);
            } else if (viewRule instanceof ConstraintRuleType) {
                xmlRuleDef = createConstraintRuleDef((ConstraintRuleType)viewRule);
            } else if (viewRule instanceof DataInstanceRuleType) {
                xmlRuleDef = new BaseInstanceDeclarationRuleDef();
            } else if (viewRule instanceof EventRuleType) {
                xmlRuleDef = createEventRuleDef((EventRuleType)viewRule);
            } else if (viewRule instanceof InformationRuleType) {
                xmlRuleDef = createInformationRuleDef((InformationRuleType)viewRule);
            } else if (viewRule instanceof LookupRuleType) {
                xmlRuleDef = createLookupRuleDef((LookupRuleType)viewRule);
            } else if (viewRule instanceof ReadonlyRuleType) {
                xmlRuleDef = new BaseReadOnlyRuleDef();
            } else if (viewRule instanceof RelevantRuleType) {
                xmlRuleDef = new BaseRelevantRuleDef();
            } else if (viewRule instanceof StyleRuleType) {
                xmlRuleDef = createStyleRuleDef((StyleRuleType)viewRule);
            }
            // Runs after the builder because it needs the created definition, and it is called
            // even when no builder matched.
            setCommonProperties(xmlRuleDef, viewRule);
        } catch (Exception e) {
            // A builder that throws never assigns xmlRuleDef, so disabling only happens when
            // setCommonProperties fails after creation; either way the exception is swallowed. For
            // example an appearance of "abc" makes createStyleRuleDef throw and this method return
            // null.
            if (xmlRuleDef != null && xmlRuleDef instanceof AbstractXMLRuleDef) {
                ((AbstractXMLRuleDef)xmlRuleDef).setEnabled(false);
            }
        }
        return xmlRuleDef;
    }

    /**
     * Creates a lookup rule meta-data object.  A drop down list box will
     * be shown on views based on this meta-data object.
     *
     * @param ruleMeta the meta-data of type LookupRuleType
     * @return the lookup rule meta-data
     * @throws JaxenException
     */
    private static BaseLookupRuleDef createLookupRuleDef(
            LookupRuleType ruleMeta) throws JaxenException {
        BaseLookupRuleDef viewRuleDef = new BaseLookupRuleDef();
        ItemsetType itemsetType = ruleMeta.getItemset();
        // The itemset's nodeset expression selects the rows that feed the drop-down.
        viewRuleDef.setResultSelector(itemsetType.getNodeset());

        // Each label node becomes a display column keyed by its name, with its own position,
        // hidden flag, sort entry and descriptions.
        ItemsetNodeType[] itemsetNodeTypes = itemsetType.getLabelArray();
        if (itemsetNodeTypes != null) {
            for (ItemsetNodeType itemsetNodeType : itemsetNodeTypes) {
                String name = itemsetNodeType.getName();
                // An unset position is passed as Integer.MAX_VALUE.
                int position = Integer.MAX_VALUE;
                if (itemsetNodeType.getPosition() != null) {
                    position = itemsetNodeType.getPosition().intValue();
                }
                // The hidden flag is passed only when the attribute is present; otherwise the
                // three-argument addColumn is used and its own default applies.
                if (itemsetNodeType.isSetHidden()) {
                    viewRuleDef.addColumn(name, itemsetNodeType.getNode(), position,
                            itemsetNodeType.getHidden());
                } else {
                    viewRuleDef.addColumn(name, itemsetNodeType.getNode(), position);
                }
                // An unset sort order is passed as -1; addSortbyColumn is still called for every
                // label column, together with the sort direction text.
                int sortOrder = -1;
                if (itemsetNodeType.isSetSortOrder()) {
                    sortOrder = itemsetNodeType.getSortOrder().intValue();
                }

                viewRuleDef.addSortbyColumn(sortOrder, name,
                        itemsetNodeType.getSortDirection().toString());
                // Descriptions are stored per language and column name; a description without a
                // language is filed under the default locale via getLanguage.
                I18NDescriptionType[] descs = itemsetNodeType.getDescriptionArray();
                if (descs != null) {
                    for (I18NDescriptionType desc : descs) {
                        String language = getLanguage(desc.getLang());
                        String expressionText = desc.getStringValue();
                        viewRuleDef.addColumnDescription(language, name, expressionText);
                    }
                }
            }
        }

        // The value node names the result column and is also added as an ordinary column, but
        // without a hidden argument; its hidden state is recorded separately below.
        ItemsetValueType itemsetValueType = itemsetType.getValue();
        if (itemsetValueType != null) {
            String name = itemsetValueType.getName();
            int position = Integer.MAX_VALUE;
            if (itemsetValueType.getPosition() != null) {
                position = itemsetValueType.getPosition().intValue();
            }
            viewRuleDef.setResultColumnName(name);
            viewRuleDef.addColumn(name, itemsetValueType.getNode(), position);


            if (itemsetValueType.isSetHidden()) {
                //the value column is displayed in the drop down only when it is not hidden
                viewRuleDef.setIsResultColumnDisplayed(!itemsetValueType.getHidden());
                // Records the same flag on the column itself, in addition to the display switch
                // above.
                viewRuleDef.addColumnHidden(name, itemsetValueType.getHidden());
            }

            // An absent severity counts as ERROR. Text maps VALID to 0, WARNING to 500, ERROR to
            // 1000 and CRITICAL to 1500; any other text keeps 1000, so "warning" yields 500.
            String openSelectionSeverity = "ERROR";
            if (itemsetValueType.isSetOpenSelectionSeverity()) {
                openSelectionSeverity = itemsetValueType.getOpenSelectionSeverity().toString();
            }
            int severity = 1000;
            if (openSelectionSeverity.equalsIgnoreCase("VALID")) {
                severity = 0;
            } else if (openSelectionSeverity.equalsIgnoreCase("WARNING")) {
                severity = 500;
            } else if (openSelectionSeverity.equalsIgnoreCase("ERROR")) {
                severity = 1000;
            } else if (openSelectionSeverity.equalsIgnoreCase("CRITICAL")) {
                severity = 1500;
            }
            viewRuleDef.setOpenSelectionSeverity(severity);

            // Same sort-order rule as the label columns: -1 when unset, and a sort entry is always
            // added.
            int sortOrder = -1;
            if (itemsetValueType.isSetSortOrder()) {
                sortOrder = itemsetValueType.getSortOrder().intValue();
            }
            viewRuleDef.addSortbyColumn(sortOrder, name,
                    itemsetValueType.getSortDirection().toString());
        }
        return viewRuleDef;
    }

    /**
     * Creates an event rule meta-data object.
     *
     * @param ruleMeta the meta-data of type EventRuleType
     * @return the event rule meta-data
     */
    private static BaseEventRuleDef createEventRuleDef(
            EventRuleType ruleMeta) {
        BaseEventRuleDef viewRuleDef = new BaseEventRuleDef();
        // The event enum's text and the action's string value are copied as given, together with
        // the action's mouse-wheel flag.
        viewRuleDef.setEvent(ruleMeta.getEvent().toString());
        EventRuleType.Action action = ruleMeta.getAction();
        viewRuleDef.setAction(action.getStringValue());
        viewRuleDef.setAllowMouseScroll(action.getAllowMouseWheelScroll());
        return viewRuleDef;
    }

    /**
     * Creates an information rule meta-data object holding the labels,
     * hints and help of a view.
     *
     * @param ruleMeta the meta-data of type InformationRuleType
     * @return the information rule meta-data
     * @throws JaxenException
     */
    private static BaseInformationRuleDef createInformationRuleDef(
            InformationRuleType ruleMeta) throws JaxenException {
        BaseInformationRuleDef viewRuleDef = new BaseInformationRuleDef();

        // Labels are wrapped in double quotes before storing, so a label Name is kept as "Name",
        // while the hints below are passed on unquoted.
        XpathLocalizedExpressionType[] labels = ruleMeta.getLabelArray();
        if (labels != null) {
            for (XpathLocalizedExpressionType label : labels) {
                String lang = getLanguage(label.getLang());
                String labelText = label.getStringValue();
                viewRuleDef.setLabelForLanguage(lang, "\"" + labelText + "\"");
            }
        }


        // Hints are stored per language exactly as written.
        XpathLocalizedExpressionType[] hints = ruleMeta.getHintArray();
        if (hints != null) {
            for (XpathLocalizedExpressionType hint : hints) {
                String lang = getLanguage(hint.getLang());
                String hintText = hint.getStringValue();
                viewRuleDef.setHintForLanguage(lang, hintText);
            }
        }

        // Each help entry becomes its own help definition with topic and HTML, stored under its
        // language.
        HelpType[] helps = ruleMeta.getHelpArray();
        if (helps != null) {
            for (HelpType help : helps) {
                BaseHelpDef helpDef = new BaseHelpDef();
                helpDef.setHelpTopic(help.getTopic());
                // getTextForNode returns only the first child's value, so help whose first child
                // is an element yields null rather than its markup.
                helpDef.setHelpHtml(getTextForNode(help.getDomNode()));
                String lang = getLanguage(help.getLang());
                viewRuleDef.setHelpForLanguage(lang, helpDef);
            }
        }

        return viewRuleDef;
    }

    /**
     * Creates a constraint rule meta-data object.
     *
     * @param ruleMeta the meta-data of type ConstraintRuleType
     * @return the constraint rule meta-data
     * @throws JaxenException
     */
    private static BaseConstraintRuleDef createConstraintRuleDef(
        ConstraintRuleType ruleMeta) throws JaxenException {

        BaseConstraintRuleDef viewRuleDef = new BaseConstraintRuleDef();

        // Uses the same text-to-number mapping as the lookup open-selection severity; an unset
        // severity gives 1000.
        if (ruleMeta.isSetSeverity()) {
            String severityStr = ruleMeta.getSeverity().toString();
            int severity = 1000;
            if (severityStr.equalsIgnoreCase("VALID")) {
                severity = 0;
            } else if (severityStr.equalsIgnoreCase("WARNING")) {
                severity = 500;
            } else if (severityStr.equalsIgnoreCase("ERROR")) {
                severity = 1000;
            } else if (severityStr.equalsIgnoreCase("CRITICAL")) {
                severity = 1500;
            }
            viewRuleDef.setSeverity(severity);
        } else {
            viewRuleDef.setSeverity(1000);
        }

        // Message text comes from the DOM node's first child, not from the bean's string value, so
        // only the leading text of mixed content is kept.
        XpathLocalizedExpressionType[] msgs = ruleMeta.getMessageArray();
        if (msgs != null) {
            for (XpathLocalizedExpressionType msg : msgs) {
                String language = getLanguage(msg.getLang());
                String expressionText = getTextForNode(msg.getDomNode());
                viewRuleDef.addMessage(language, expressionText);
            }
        }
        return viewRuleDef;
    }

    /**
     * Creates a calculate rule meta-data object.  A rule can execute
     * a calculation on the data shown on a view.
     *
     * @param ruleMeta the meta-data of type CalculateRuleType
     * @return the calculate rule meta-data
     * @throws JaxenException
     */
    private static BaseCalculateRuleDef createCalculateRuleDef(
        CalculateRuleType ruleMeta) throws JaxenException {
        BaseCalculateRuleDef viewRuleDef = new BaseCalculateRuleDef();
        // The calculation expression is copied unchanged.
        viewRuleDef.setCalculationExpression(ruleMeta.getCalculation());
        return viewRuleDef;
    }

    /**
     * Creates a style rule meta-data object.  A rule can
     * configure the data to be shown on a view.
     *
     * @param ruleMeta the meta-data of type StyleRuleType
     * @return the style rule meta-data
     * @throws JaxenException
     */
    private static BaseStyleRuleDef createStyleRuleDef(
        StyleRuleType ruleMeta) throws JaxenException {
        BaseStyleRuleDef viewRuleDef = new BaseStyleRuleDef();

        // Keywords map minimal to 0, compact 1, full 2 and default -1; no appearance also gives
        // -1.
        StyleRuleType.Appearance.Enum appearanceType = ruleMeta.getAppearance();
        int appearance = -1;
        if (appearanceType != null) {
            if (appearanceType.toString().equalsIgnoreCase("minimal")) {
                appearance = 0;
            } else if (appearanceType.toString().equalsIgnoreCase("compact")) {
                appearance = 1;
            } else if (appearanceType.toString().equalsIgnoreCase("full")) {
                appearance = 2;
            } else if (appearanceType.toString().equalsIgnoreCase("default")) {
                appearance = -1;
            } else {
                // Any other value is parsed as an integer, so "3" gives 3, while non-numeric text
                // throws NumberFormatException out of this builder.
                appearance = new Integer(appearanceType.toString());
            }
        }
        viewRuleDef.setAppearance(appearance);


        // Value and label style and CSS class settings are copied straight from the bean.
        viewRuleDef.setValueStyle(ruleMeta.getStyle());
        viewRuleDef.setValueCSSClassName(ruleMeta.getClass1());
        viewRuleDef.setLabelStyle(ruleMeta.getLabelStyle());
        viewRuleDef.setLabelCSSClassName(ruleMeta.getLabelClass());

        // layout
        LayoutType layoutType = ruleMeta.getLayout();
        // The layout and table definitions are obtained from the rule and changed in place; no new
        // objects are attached.
        BaseLayoutDef layoutDef;
        if (layoutType != null) {
            //process pages
            layoutDef = (BaseLayoutDef)viewRuleDef.getLayout();
            LayoutType.Page[] pages = layoutType.getPageArray();
            if (pages != null) {
                for (LayoutType.Page page : pages) {
                    // The page name comes from the raw DOM "name" attribute; a page with an empty
                    // name is skipped together with its descriptions.
                    String pageName = page.getDomNode().getAttributes().
                        getNamedItem("name").getNodeValue();
                    if (pageName != null && pageName.length() > 0) {
                        layoutDef.addPage(pageName);

                        I18NDescriptionType[] descs = page.getDescriptionArray();
                        if (descs != null) {
                            for (I18NDescriptionType desc : descs) {
                                String lang = getLanguage(desc.getLang());
                                layoutDef.addPageDescription(lang,
                                    pageName,
                                    desc.getStringValue());
                            }
                        }
                    }
                }
            }

            //process table
            LayoutType.Table table = layoutType.getTable();
            BaseTableDef tableDef;
            if (table != null) {
                // The table is enabled only when the layout has a table element, and each column
                // adds its path and hidden flag.
                tableDef = (BaseTableDef)layoutDef.getTable();
                tableDef.setEnabled(true);
                LayoutType.Table.Column[] columns = table.getColumnArray();
                if (columns != null) {
                    for (LayoutType.Table.Column column : columns) {
                        tableDef.addColumn(column.getPath(), column.getHidden());
                    }
                }
            }
        }

        // <location>
        LocationType locationType = ruleMeta.getLocation();
        if (locationType != null) {
            // The location definition is changed in place; only the local part of the page QName
            // is stored, so its namespace is dropped.
            BaseLocationDef baseLocationDef =
                (BaseLocationDef)viewRuleDef.getLocationDef();
            baseLocationDef.setPlaceInNewPage(locationType.getNewPage());
            QName pageName = locationType.getPage();
            baseLocationDef.setPageName(pageName.getLocalPart());
        }

        // <startOnNewLine>
        viewRuleDef.setNewLineExpression(ruleMeta.getStartOnNewLine());

        // The secret-field expression is copied unchanged.
        viewRuleDef.setSecretFieldExpression(ruleMeta.getSecret());
        return viewRuleDef;
    }

    /**
     * Sets properties which are common to all view rule meta-data objects.
     *
     * @param xmlRuleDef the xmlRuleDef to be updated.
     * @param viewRule the rule meta-data to get the information from.
     * @throws JaxenException
     * @throws XPathException
     */
    private static void setCommonProperties(
            XMLRuleDef xmlRuleDef, ViewRuleType viewRule)
        throws JaxenException, XPathException {
        // The bean's enabled flag is copied only onto view rule definitions.
        if (xmlRuleDef != null && xmlRuleDef instanceof AbstractViewRuleDef) {
            ((AbstractXMLRuleDef)xmlRuleDef).setEnabled(viewRule.getEnabled());
        }

        // Only conditional rules carry final/override flags, expressions and data instances.
        if (xmlRuleDef != null && xmlRuleDef instanceof AbstractViewRuleDef &&
            viewRule instanceof ConditionalViewRuleType) {
            ConditionalViewRuleType baseRule =
                (ConditionalViewRuleType)viewRule;
            ((AbstractViewRuleDef)xmlRuleDef).setFinal(baseRule.getFinal());
            ((AbstractViewRuleDef)xmlRuleDef).setOverride(baseRule.getOverride());
            // Empty expressions are skipped and the rest added in document order, so ["", "a"]
            // adds only "a".
            String[] exprs = baseRule.getExpressionArray();
            if (exprs != null) {
                for (String expr : exprs) {
                    if (!expr.isEmpty()) {
                        ((AbstractViewRuleDef)xmlRuleDef).addExpression(expr);
                    }
                }
            }
            // isNotEmpty treats null and an empty array alike; instance subtypes other than the
            // three below are ignored.
            InstanceType[] instanceArray = baseRule.getInstanceArray();
            if (ArrayUtils.isNotEmpty(instanceArray)) {
                for (InstanceType instance : instanceArray) {
                    if (instance instanceof ExternalInstanceType) {
                        processExternalInstanceType((AbstractViewRuleDef)xmlRuleDef,
                                (ExternalInstanceType)instance);
                    } else if (instance instanceof InlineInstanceType) {
                        processInlineInstanceType((AbstractViewRuleDef)xmlRuleDef,
                                (InlineInstanceType)instance);
                    } else if (instance instanceof XqueryInstanceType) {
                        processXqueryInstanceType((AbstractViewRuleDef)xmlRuleDef,
                                (XqueryInstanceType)instance);
                    }
                }
            }
        }
    }

    /**
     * Initializes a data instance from an xquery instance.
     *
     * @param ruleDef          the view rule definition to update
     * @param xqueryInstance   the xquery instance to process
     */
    private static void processXqueryInstanceType(AbstractViewRuleDef ruleDef,
            XqueryInstanceType xqueryInstance)
        throws XPathException {
        // A missing name becomes "" and a missing language the lower-cased default locale, for
        // example en_US becomes "en_us".
        String instanceName = StringUtils.isEmpty(xqueryInstance.getName()) ? "" :
            xqueryInstance.getName();
        String language = StringUtils.isEmpty(xqueryInstance.getLang()) ?
            Locale.getDefault().toString().toLowerCase() : xqueryInstance.getLang();
        // The cast expects the definition returned for the "xqueryInstance" type to be a
        // BaseXQueryInstanceDef; the same name, language and type returns the existing definition.
        BaseXQueryInstanceDef xqueryInstanceDef =
            (BaseXQueryInstanceDef)ruleDef.getOrCreateInstanceDef(instanceName,
                    language,
                    new oracle.communications.ordermanagement.rule.def.InstanceType("xqueryInstance",
                            oracle.communications.ordermanagement.rule.def.InstanceType.TypeSource.DB_SOURCE));

        // Reading the whole node content keeps any element children of the query as serialized
        // markup.
        String expression = getNodeContentAsString(xqueryInstance.getDomNode());
        xqueryInstanceDef.setXQueryExpression(expression);
    }


    /**
     * Initializes a data instance from an inline instance.
     *
     * @param ruleDef          the view rule definition to update
     * @param inlineInstance   the inline instance to process
     */
    private static void processInlineInstanceType(AbstractViewRuleDef ruleDef,
            InlineInstanceType inlineInstance) {
        String instanceName = StringUtils.isEmpty(inlineInstance.getName()) ? "" :
            inlineInstance.getName();
        String language = StringUtils.isEmpty(inlineInstance.getLang()) ?
            Locale.getDefault().toString().toLowerCase() : inlineInstance.getLang();
        BaseInlineInstanceDef inlineInstanceDef =
            (BaseInlineInstanceDef)ruleDef.getOrCreateInstanceDef(instanceName,
                    language,
                    new oracle.communications.ordermanagement.rule.def.InstanceType("inlineInstance",
                            oracle.communications.ordermanagement.rule.def.InstanceType.TypeSource.DB_SOURCE));
        // The placeholder appears only in the warning when serialization fails; the content is
        // then left unset and the rule stays enabled.
        String xmlContent = "Not set yet";
        try {
            xmlContent = getInLineExpression(inlineInstance.getDomNode());
            inlineInstanceDef.setInstanceContent(xmlContent);
        } catch (Exception x) {
            LOG.warn("View Rule instance[" + instanceName +
                    "] has invalid inline xml instance [" + xmlContent + "] " +
                    ruleDef.toString());
        }
    }

    /**
     * Initializes a data instance from an external instance.
     *
     * @param ruleDef          the view rule definition to update
     * @param externalInstance the external instance to process
     * @throws XPathException
     * @throws JaxenException
     */
    private static void processExternalInstanceType(AbstractViewRuleDef ruleDef,
            ExternalInstanceType externalInstance)
        throws XPathException, JaxenException {

        String instanceName = StringUtils.isEmpty(externalInstance.getName()) ? "" :
            externalInstance.getName();
        String language = StringUtils.isEmpty(externalInstance.getLang()) ?
            Locale.getDefault().toString().toLowerCase() : externalInstance.getLang();
        // Without an adapter nothing is registered for this instance.
        String adapter = externalInstance.getAdapter();

        if (!StringUtils.isEmpty(adapter)) {
            BaseExternalInstanceDef externalInstanceDef =
                (BaseExternalInstanceDef)ruleDef.getOrCreateInstanceDef(instanceName, language,
                        new oracle.communications.ordermanagement.rule.def.InstanceType("externalInstance",
                                oracle.communications.ordermanagement.rule.def.InstanceType.TypeSource.DB_SOURCE));
            try {
                // The adapter class is resolved through the model class loader; if it cannot be
                // found the whole rule is disabled and the cache and parameter settings are
                // skipped.
                externalInstanceDef.setAdapterClass(adapter,
                        MetaDataManager.getMetaData().getModelClassLoader());
            } catch (ClassNotFoundException x) {
                LOG.warn("View Rule instance[" + instanceName + "] has invalid adapter class [" +
                        adapter + "]. This rule will be ignored." + ruleDef.toString());
                ruleDef.setEnabled(false);
                return;
            }

            // set cache attribute
            InstanceCacheType cacheType = externalInstance.getCache();
            // The cache scope is applied only when a cache element exists.
            String cacheScopeVal = null;
            if (cacheType != null) {
                cacheScopeVal = cacheType.getScope().toString();
            }
            if (cacheScopeVal != null) {
                // Scope text maps NO_CACHE to 0 with a warning, NODE_CACHE_SCOPE to 300 and
                // SYSTEM_CACHE_SCOPE to 500; other text is parsed as a number, and a parse failure
                // logs and keeps 300.
                int cacheScope = 300;
                if (cacheScopeVal.equalsIgnoreCase("NO_CACHE")) {
                    cacheScope = 0;
                    LOG.warn("View Rule external instance[" + instanceName +
                            "] has a cache scope value of NONE. This setting is not generally " +
                            "recommended as it may degrade performance. A cache scope of NODE or " +
                            "SYSTEM is prefered.");
                } else if (cacheScopeVal.equalsIgnoreCase("NODE_CACHE_SCOPE")) {
                    cacheScope = 300;
                } else if (cacheScopeVal.equalsIgnoreCase("SYSTEM_CACHE_SCOPE")) {
                    cacheScope = 500;
                } else {
                    try {
                        cacheScope = new Integer(cacheScopeVal);
                    } catch (NumberFormatException x) {
                        LOG.warn("View Rule external instance[" + instanceName +
                                "] has invalid cache scope[" + cacheScopeVal + "] " +
                                ruleDef.toString(), x);
                    }
                }

                externalInstanceDef.setCacheScope(cacheScope);
            }


            // The timeout is parsed as a long and narrowed with intValue, which keeps the low 32
            // bits, so 4294967297 becomes 1.
            String cacheTimeout = null;
            if (cacheType != null && cacheType.getTimeout() != null) {
                cacheTimeout = cacheType.getTimeout().toString();
            }
            if (cacheTimeout != null) {
                try {
                    externalInstanceDef.setCacheTimeout(new Long(cacheTimeout).intValue());
                } catch (NumberFormatException x) {
                    LOG.warn("View Rule instance[" + instanceName + "] has invalid cache timeout[" +
                            cacheTimeout + "] " + ruleDef.toString(), x);
                }
            }


            // The max size is parsed as an int; a value above 2147483647 throws
            // NumberFormatException, is logged, and leaves the size unset.
            String cacheSize = null;
            if (cacheType != null && cacheType.getMaxSize() != null) {
                cacheSize = cacheType.getMaxSize().toString();
            }
            if (cacheSize != null) {
                try {
                    externalInstanceDef.setCacheMaxSize(new Integer(cacheSize));
                } catch (NumberFormatException x) {
                    LOG.warn("View Rule instance[" + instanceName + "] has invalid cache max Size[" +
                            cacheSize + "] " + ruleDef.toString(), x);
                }
            }

            // parameter list
            // <parameter name="controlLevel">'technician'</parameter>
            XpathType[] params = externalInstance.getParameterArray();
            // Each parameter is added with its name, expression text and expression type.
            if (params != null) {
                for (XpathType param : params) {
                    String name = param.getName();
                    // The attribute is found by the literal qualified name "xsi:type"; a missing
                    // or empty value falls back to "xpathType".
                    Node typeAttribute = param.getDomNode().getAttributes().getNamedItem(
                            "xsi:type");
                    String expressionType = typeAttribute == null ? null : typeAttribute.getNodeValue();
                    if (StringUtils.isEmpty(expressionType)) {
                        expressionType = "xpathType";
                    }
                    // Parameter text is read with getNodeContentAsString, so element children are
                    // kept as markup.
                    String expression = getNodeContentAsString(param.getDomNode());
                    externalInstanceDef.addParameter(name, expression, expressionType);
                }
            }
        }
    }

    /**
     * Returns an XML tag's value converted to a string.
     * Handles white space and markup inside the tag
     * as literals rather than formatting.  The new-line
     * characters must be converted to DOS format since
     * we write out DOS line-endings with the OutputFormat class.
     *
     * @param node -
     *             The DOM node whose value is to be retrieved.
     * @return the content of the node as a string
     */
    private static String getNodeContentAsString(Node node) {
        // A lone text child is returned as is, without the line-ending change applied on the other
        // path.
        if ((node.getChildNodes().getLength() == 1) &&
                (node.getChildNodes().item(0).getNodeType() == Node.TEXT_NODE)) {
            return getTextForNode(node);
        } else {
            // Deal with the possibility of child XML elements
            StringBuffer xquery = new StringBuffer();
            // Element children are serialized, text children appended raw, and comment children
            // appended as their bare text without delimiters; any other node type adds nothing.
            for (int xqueryChildren = 0; xqueryChildren < node.getChildNodes().getLength(
                    ); xqueryChildren++) {
                Node xqueryChild = node.getChildNodes().item(xqueryChildren);
                if (xqueryChild.getNodeType() == Node.ELEMENT_NODE) {
                    try {
                        // Print the XML element
                        StringWriter out = new StringWriter();

                        // Output has no XML declaration, two-space indentation, no line wrapping
                        // and CRLF separators.
                        OutputFormat format =
                            new OutputFormat(xqueryChild.getOwnerDocument());
                        format.setEncoding("UTF-8");
                        format.setOmitXMLDeclaration(true);
                        format.setMethod("xml");
                        format.setIndenting(true);
                        format.setLineWidth(0);
                        format.setIndent(2);
                        format.setLineSeparator("\r\n");

                        XMLSerializer serializer = new XMLSerializer(out, format);
                        serializer.serialize((Element)xqueryChild);
                        xquery.append(out.toString());
                    } catch (Exception x) {
                        // Serialization errors are rethrown unchecked carrying only the message
                        // text.
                        throw new RuntimeException(x.getMessage());
                    }
                } else if (xqueryChild.getNodeType() == Node.TEXT_NODE) {
                    xquery.append(xqueryChild.getNodeValue());
                } else if (xqueryChild.getNodeType() == Node.COMMENT_NODE) {
                    xquery.append(xqueryChild.getNodeValue());
                }
            }

            // CRLF is first folded to LF so the next step cannot double it; "a\r\nb\nc" becomes
            // "a\r\nb\r\nc".
            String fixUpLineBreaks = xquery.toString().replaceAll("\r\n", "\n");
            return fixUpLineBreaks.replaceAll("\n", "\r\n");
        }
    }

    /**
     * Used for parsing a simple XML tag containing a String value.
     *
     * @param n -
     *          The DOM node whose value is to be retrieved.
     * @return the value of the first child, or null if there is none
     */
    private static String getTextForNode(Node n) {
        // Only the first child is read: null when there are no children, and null as well when
        // that child is an element.
        Node c = n.getFirstChild();
        if (null == c)
            return null;

        return c.getNodeValue();
    }


    /**
     * For inline XML instances: Returns the first child element of the tag
     * serialized to a string, using DOS line-endings.
     *
     * @param instanceElement -
     *          The DOM node whose value is to be retrieved.
     * @return the serialized first child element, or an empty string if there is none
     */
    private static String getInLineExpression(Node instanceElement) throws IOException {

        // Only the first element child is serialized, with the same settings as
        // getNodeContentAsString; later siblings and any text are ignored.
        NodeList childList = instanceElement.getChildNodes();
        for (int counter = 0; counter < childList.getLength(); counter++) {
            Node child = childList.item(counter);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element content = (Element)child;
                OutputFormat format = new OutputFormat(content.getOwnerDocument());
                format.setEncoding("UTF-8");
                format.setOmitXMLDeclaration(true);
                format.setMethod("xml");
                format.setIndenting(true);
                format.setLineWidth(0);
                format.setIndent(2);
                format.setLineSeparator("\r\n");
                StringWriter out = new StringWriter();
                XMLSerializer serializer = new XMLSerializer(out, format);
                serializer.serialize(content);
                return out.getBuffer().toString();
            }
        }

        // No element child gives an empty string.
        return "";
    }

    /**
     * Returns a null or empty language as the lower-cased default locale, for example "en_us"; any
     * other value is returned unchanged and not lower-cased.
     */
    private static String getLanguage(String language) {
        String lang = language;
        if (language == null || language.equals("")) {
            lang = Locale.getDefault().toString().toLowerCase();
        }
        return lang;
    }
}
