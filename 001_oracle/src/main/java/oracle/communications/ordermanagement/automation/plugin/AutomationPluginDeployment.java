/*
 * Records the outcome of deploying one automation plugin from an automation map file, and renders
 * a text table summarizing many such outcomes. Identity, ordering and hashing use only the
 * plugin's cartridge namespace, cartridge version, EJB name and map file. Status, JNDI name and
 * messages can therefore change without affecting set membership. Deployment messages accumulate
 * in a StringBuilder, and the summary wraps them into table rows. The inner concurrency class
 * builds unit-of-order strings: the scope picks the prefix, the level bounds a random number, and
 * ':UOOID:' is the marker that isOSMUnitOfOrder tests for.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.metasolv.oms.automationMap.x2001.x11.x23.AutomationPlugIn;
import com.brivanex.oms.model.MetaDataManager;
import com.oracle.xmlns.communications.ordermanagement.model.ConcurrencyScopeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.util.RandomUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.vfs2.FileObject;
import org.nocrala.tools.texttablefmt.BorderStyle;
import org.nocrala.tools.texttablefmt.CellStyle;
import org.nocrala.tools.texttablefmt.ShownBorders;
import org.nocrala.tools.texttablefmt.Table;

public class AutomationPluginDeployment implements Comparable<AutomationPluginDeployment> {

    /**
     * The columns are status, plugin name, cartridge and information; continuation rows cover the
     * first three with one spanning empty cell.
     */
    private static final int NUMBER_OF_SUMMARY_COLUMNS = 4;
    /**
     * Longer information lines are word-wrapped at this width; a single word longer than this is
     * not broken.
     */
    private static final int MAX_INFORMATION_LINE_LENGTH = 120;

    private static final String UNIT_OF_ORDER_ID_SEPERATOR = ":UOOID:";

    /**
     * Server-wide prefix: the SERVER scope name followed by the separator, used for scope 4
     * values.
     */
    private static final String SYSTEM_UOO_PREFIX = ConcurrencyScopeType.SERVER.toString()+UNIT_OF_ORDER_ID_SEPERATOR;


    /**
     * Lazily cached hash; -1 marks it as not yet computed.
     */
    private int hashCode = -1;

    private final AutomationPlugIn plugin;
    private final FileObject automationMapFile;
    private AutomationPluginManager.PluginDeployStatus status;
    private String pluginJndiName;
    private final CartridgeDef cartridge;
    private final StringBuilder deploymentMessage = new StringBuilder();
    private AutomationPluginConcurrency concurrency = null;

    public AutomationPluginDeployment(AutomationPlugIn plugin, FileObject automationMapFile) {
        this.plugin = plugin;

        // The cartridge definition is looked up once, at construction, from the metadata for the
        // plugin's namespace and version; the concurrency class reads it later for scopes 2 and 3.
        this.cartridge = MetaDataManager.getMetaData().getCartridge(plugin.getCartridgeNamespace(), plugin.getCartridgeVersion());
        this.automationMapFile = automationMapFile;
    }

    @Override
    public int hashCode() {
        if (hashCode < 0) {
            hashCode = new HashCodeBuilder(17, 37).
                    append(getPlugin().getCartridgeNamespace()).
                    append(getPlugin().getCartridgeVersion()).
                    append(getPlugin().getEjbName()).
                    append(getAutomationMapFile())
                    .toHashCode();
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) { return false; }
        if (obj == this) { return true; }
        // Requires an exact class match, so a subclass instance never equals a base instance.
        if (obj.getClass() != getClass()) {
            return false;
        }
        AutomationPluginDeployment rhs = (AutomationPluginDeployment) obj;
        return new EqualsBuilder().
                append(getPlugin().getCartridgeNamespace(), rhs.getPlugin().getCartridgeNamespace()).
                append(getPlugin().getCartridgeVersion(), rhs.getPlugin().getCartridgeVersion()).
                append(getPlugin().getEjbName(), rhs.getPlugin().getEjbName()).
                append(getAutomationMapFile(), rhs.getAutomationMapFile())
                .isEquals();
    }

    @Override
    public int compareTo(AutomationPluginDeployment rhs) {
        // Orders by namespace, then version, then EJB name, then map file, the same fields equals
        // compares.
        return new CompareToBuilder().
                append(getPlugin().getCartridgeNamespace(), rhs.getPlugin().getCartridgeNamespace()).
                append(getPlugin().getCartridgeVersion(), rhs.getPlugin().getCartridgeVersion()).
                append(getPlugin().getEjbName(), rhs.getPlugin().getEjbName()).
                append(getAutomationMapFile(), rhs.getAutomationMapFile())
                .toComparison();
    }

    /**
     * Appends a starred banner and a four-column table to buf and returns the same builder. Each
     * deployment adds a status cell, a name cell and a 'namespace:version' cell, then one or more
     * information rows, in the collection's iteration order. Each deployment must have a status
     * set before this is called.
     */
    public static StringBuilder getPluginDeploySummary(Collection<AutomationPluginDeployment> pluginDeployResults, StringBuilder buf) {
        buf.append(SystemUtils.LINE_SEPARATOR);
        buf.append(SystemUtils.LINE_SEPARATOR);
        buf.append(StringUtils.repeat("*", 100)).append(SystemUtils.LINE_SEPARATOR);
        buf.append("Status of Automation Plugins Deployed In Optimized Mode").append(SystemUtils.LINE_SEPARATOR);
        buf.append(StringUtils.repeat("*", 100)).append(SystemUtils.LINE_SEPARATOR).append(SystemUtils.LINE_SEPARATOR);

        Table t = new Table(NUMBER_OF_SUMMARY_COLUMNS, BorderStyle.HORIZONTAL_ONLY, new ShownBorders(true, false, false, true, true, true, false, false, false, false), false);
        CellStyle cellStyle = new CellStyle(CellStyle.HorizontalAlign.left, CellStyle.AbbreviationStyle.dots, CellStyle.NullStyle.emptyString, false);
        t.addCell("Status", cellStyle);
        t.addCell("Automation Plugin Name", cellStyle);
        t.addCell("Cartridge", cellStyle);
        t.addCell("Information", cellStyle);
        for (AutomationPluginDeployment deployResult : pluginDeployResults) {
            t.addCell(deployResult.getStatus().name(), cellStyle);
            t.addCell(deployResult.getPlugin().getEjbName(), cellStyle);
            t.addCell(deployResult.getPlugin().getCartridgeNamespace() + ":" + deployResult.getPlugin().getCartridgeVersion(), cellStyle);

            // Only a concurrency with a level above zero is reported. The line is appended to the
            // deployment's own message, so each call to this method adds it again. The leading
            // line separator puts it on its own information row.
            if (deployResult.getConcurrency() != null &&
                    deployResult.getConcurrency().isSetConcurrencyLevel()) {
                // Add Concurrency Info to the cell message
                deployResult.addDeploymentMessage(SystemUtils.LINE_SEPARATOR +
                        "Concurrency Policy[" + deployResult.getConcurrency().name+"], " +
                        "Scope[" + ConcurrencyScopeType.Enum.forInt(deployResult.getConcurrency().scope).toString()+"], " +
                        "Level[" + deployResult.getConcurrency().level +"],  " +
                        "Model[" + deployResult.getConcurrency().policyUri + "]" );
            }

            addInformationCells(t, cellStyle, splitLine(deployResult.getDeploymentMessage()));
        }
        buf.append(t.render());
        buf.append(SystemUtils.LINE_SEPARATOR);
        return buf;
    }

    /**
     * Turns one message into table lines: it first splits on the platform line separator, then
     * wraps each piece at 120 characters. For example, a 130-character sentence with no separator
     * becomes two lines, with the break at the last space before column 120. StringUtils.split
     * treats the separator's characters as a set and drops empty pieces, so blank lines vanish.
     */
    private static Collection<String> splitLine(String message) {
        // Split cell message into multiple lines based on the length of the
        // message. We will split the line based max of 120 character per line
        Collection<String> result = new ArrayList<String>();
        // Split cell message into multiple lines based on a manually added line
        // separator
        String[] splitLines = StringUtils.split(message, SystemUtils.LINE_SEPARATOR);
        // split returns null only for a null message. An empty message gives an empty array and so
        // an empty result, which the caller renders as one blank cell.
        if (splitLines != null) { // We need to split the line into multiple lines
            for (String splitLine : splitLines) {
                // Cut the line into multiple lines based on max of 120
                // character per-line
                String wrappedString = WordUtils.wrap(splitLine, MAX_INFORMATION_LINE_LENGTH, SystemUtils.LINE_SEPARATOR, false);
                for (String splitWrappedString : StringUtils.split(wrappedString, SystemUtils.LINE_SEPARATOR)) {
                    result.add(splitWrappedString);
                }
            }
            return result;
        } else { // No Need to split the line.
            return Collections.emptyList();
        }
    }

    /**
     * The first message fills the information column of the current row. Each later message starts
     * a new row by first adding one empty cell spanning the three left columns. For example, three
     * lines give: msg1, blank(3), msg2, blank(3), msg3. With no messages, one blank cell still
     * closes the row.
     */
    private static void addInformationCells(Table table, CellStyle cellStyle, Collection<String> messages) {
        if (messages.size() == 0) {
            table.addCell("", cellStyle);
        } else {
            int counter = 0;
            for (String message : messages) {
                if (counter > 0) {
                    table.addCell("", cellStyle, NUMBER_OF_SUMMARY_COLUMNS - 1);
                }
                table.addCell(message, cellStyle);
                counter++;
            }
        }
    }

    /**
     * @return the plugin
     */
    AutomationPlugIn getPlugin() {
        return plugin;
    }

    /**
     * @return the automation map file
     */
    FileObject getAutomationMapFile() {
        return automationMapFile;
    }

    /**
     * @return the status
     */
    AutomationPluginManager.PluginDeployStatus getStatus() {
        return status;
    }

    /**
     * @param status
     *            the status to set
     */
    void setStatus(AutomationPluginManager.PluginDeployStatus status) {
        this.status = status;
    }

    /**
     * @return the pluginJndiName
     */
    String getPluginJndiName() {
        return pluginJndiName;
    }

    /**
     * @param pluginJndiName
     *            the pluginJndiName to set
     */
    void setPluginJndiName(String pluginJndiName) {
        this.pluginJndiName = pluginJndiName;
    }

    private CartridgeDef getCartridge() {
        return cartridge;
    }


    /**
     * Returns the accumulated messages joined with no separator; callers add their own line
     * separators.
     */
    public String getDeploymentMessage() {
        return deploymentMessage.toString();
    }

    /**
     * Appends as is; no separator is inserted between successive messages.
     */
    public void addDeploymentMessage(String deploymentMessage) {
        this.deploymentMessage.append(deploymentMessage);
    }

    public AutomationPluginConcurrency getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(AutomationPluginConcurrency concurrency) {
        this.concurrency = concurrency;
    }

    /**
     * Indicates if the given unitOfOrderValue was generated by OSM, i.e. it
     * contains the :UOOID: separator.
     */
    public static boolean isOSMUnitOfOrder(String unitOfOrderValue) {
        // True if the :UOOID: separator is in the string.
         return unitOfOrderValue.contains(UNIT_OF_ORDER_ID_SEPERATOR);
    }

    /**
     * Accessor to the plugin used by the sensor manager lifecycle aspect.
     */
    public AutomationPlugIn ajc$privMethod$oracle_communications_ordermanagement_monitoring_aspects_core_SensorManagerLifecycleAspect$oracle_communications_ordermanagement_automation_plugin_AutomationPluginDeployment$getPlugin() {
        // Delegates to the package-private getter, exposing the plugin publicly.
        return getPlugin();
    }

    /**
     * Inner (non-static) class: scope 2 and 3 values read the enclosing deployment's cartridge, so
     * each instance belongs to a deployment. The scope is held as the enum's int value so it can
     * be switched on.
     */
    public class AutomationPluginConcurrency {

        final String name;
        final int scope;
        final int level;
        private final String policyUri;

        public AutomationPluginConcurrency(String name, ConcurrencyScopeType.Enum scope, int level, String policyUri) {
            this.name = name;
            this.scope = scope.intValue();
            this.level = level;
            this.policyUri = policyUri;
        }

        public int getScope() {
            return this.scope;
        }

        /**
         * A zero or negative level means no concurrency limit is configured; unit-of-order values
         * are then null and the summary omits the policy.
         */
        public boolean isSetConcurrencyLevel() {
            if (level > 0) return true;
            return false;
        }

        public int getLevel() {
            return this.level;
        }

        /**
         * Builds 'prefix:UOOID:random:name', where the prefix depends on the scope and the random
         * part is bounded by the level. For example, order 42, scope 1 and name 'P' give
         * '42:UOOID:' plus the random number plus ':P'. Returns null when no level is set or the
         * scope is not 1 to 4.
         */
        public String getAutomationConcurrencyUnitOfOrderValue(long orderId) {
            String unitOfOrderValue;
            if (isSetConcurrencyLevel()) {
                switch (scope) {
                case 1:
                    // Combine the order id with a random integer bounded by the level.
                    unitOfOrderValue = new StringBuilder(orderId+"").append(UNIT_OF_ORDER_ID_SEPERATOR).append(RandomUtils.nextInt(level)).append(":").append(name).toString();
                    break;

                case 2:
                    // Cartridge mnemonic and version
                    CartridgeDef cartridge = getCartridge();
                    // String.valueOf renders a null mnemonic as the text 'null' rather than
                    // failing; the version follows after a colon.
                    unitOfOrderValue = new StringBuilder(String.valueOf(cartridge.getMnemonic())).append(":").append(cartridge.getVersion()).append(UNIT_OF_ORDER_ID_SEPERATOR).append(RandomUtils.nextInt(level)).append(":").append(name).toString();
                    break;

                case 3:
                    // Cartridge mnemonic only
                    cartridge = getCartridge();
                    unitOfOrderValue = new StringBuilder(String.valueOf(cartridge.getMnemonic())).append(UNIT_OF_ORDER_ID_SEPERATOR).append(RandomUtils.nextInt(level)).append(":").append(name).toString();
                    break;

                case 4:
                    // Server wide
                    unitOfOrderValue = new StringBuilder(SYSTEM_UOO_PREFIX).append(RandomUtils.nextInt(level)).append(":").append(name).toString();
                    break;

                default:
                    // Unknown scope
                    unitOfOrderValue = null;
                }
                return unitOfOrderValue;
            }
            return null;
        }

        /**
         * @return the policyUri
         */
        String getPolicyUri() {
            return policyUri;
        }

    }

}
