/*
 * Records the outcome of deploying one automation plugin taken from an automation map file, and
 * renders a text table that summarises many such outcomes. Hashing, equality and ordering all use
 * the plugin's cartridge namespace, cartridge version, EJB name and map file, so instances can be
 * kept in sorted or hashed collections. Deployment code sets the status, JNDI name and concurrency
 * and appends messages. getPluginDeploySummary then reads these, adds a concurrency line to each
 * message and wraps the text into table rows. The inner concurrency class builds unit-of-order
 * keys, and isOSMUnitOfOrder recognises those keys by their separator.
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

/**
 * Identifies plugin deploy status, maintain the plugin deploy name and name of the cartridge for which the plugin is
 * defined.
 */
public class AutomationPluginDeployment implements Comparable<AutomationPluginDeployment> {
    private static final int NUMBER_OF_SUMMARY_COLUMNS = 4;
    private static final int MAX_INFORMATION_LINE_LENGTH = 120;
    private static final String UNIT_OF_ORDER_ID_SEPERATOR = ":UOOID:";
    /**
     * Key prefix for server-scoped concurrency: the server scope's string form followed by the
     * separator. Both parts are constant, so the prefix is built once.
     */
    private static final String SYSTEM_UOO_PREFIX = ConcurrencyScopeType.SERVER.toString() + UNIT_OF_ORDER_ID_SEPERATOR;
    /**
     * Cached hash, where -1 means not yet computed. A computed hash that is negative fails the
     * check in hashCode and is recomputed on every call.
     */
    private int hashCode = -1;
    private final AutomationPlugIn plugin;
    private final FileObject automationMapFile;
    private AutomationPluginManager.PluginDeployStatus status;
    private String pluginJndiName;
    private final CartridgeDef cartridge;
    /**
     * Collects messages in call order without adding anything between them. Callers supply their
     * own line separators, and splitLine later uses those separators to break the text into table
     * rows.
     */
    private final StringBuilder deploymentMessage = new StringBuilder();
    /**
     * Stays null until setConcurrency is called; while it is null the summary adds no concurrency
     * line.
     */
    private AutomationPluginConcurrency concurrency = null;

    public AutomationPluginDeployment(AutomationPlugIn plugin, FileObject automationMapFile) {
        this.plugin = plugin;
        // The cartridge is looked up once, at construction, from the plugin's namespace and
        // version. The inner concurrency class reads it when building cartridge-scoped keys.
        this.cartridge =
            MetaDataManager.getMetaData().getCartridge(plugin.getCartridgeNamespace(), plugin.getCartridgeVersion());
        this.automationMapFile = automationMapFile;
    }

    @Override
    public int hashCode() {
        if (hashCode < 0) {
            hashCode =
                new HashCodeBuilder(17, 37).append(getPlugin().getCartridgeNamespace())
                    .append(getPlugin().getCartridgeVersion()).append(getPlugin().getEjbName())
                    .append(getAutomationMapFile()).toHashCode();
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (obj.getClass() != getClass()) {
            return false;
        }

        AutomationPluginDeployment rhs = (AutomationPluginDeployment) obj;
        // The same fields as hashCode and compareTo, so the three stay consistent.
        return new EqualsBuilder()
            .append(getPlugin().getCartridgeNamespace(), rhs.getPlugin().getCartridgeNamespace())
            .append(getPlugin().getCartridgeVersion(), rhs.getPlugin().getCartridgeVersion())
            .append(getPlugin().getEjbName(), rhs.getPlugin().getEjbName()).append(getAutomationMapFile(),
                rhs.getAutomationMapFile()).isEquals();
    }

    @Override
    public int compareTo(AutomationPluginDeployment rhs) {
        // Orders by namespace, then version, then EJB name, then map file, and the first
        // difference decides. CompareToBuilder places a null value before a non-null one.
        return new CompareToBuilder().append(getPlugin().getCartridgeNamespace(),
            rhs.getPlugin().getCartridgeNamespace()).append(getPlugin().getCartridgeVersion(),
            rhs.getPlugin().getCartridgeVersion()).append(getPlugin().getEjbName(), rhs.getPlugin().getEjbName()).append(
            getAutomationMapFile(), rhs.getAutomationMapFile()).toComparison();
    }

    public static StringBuilder getPluginDeploySummary(Collection<AutomationPluginDeployment> pluginDeployResults,
                                                       StringBuilder buf) {

        buf.append(SystemUtils.LINE_SEPARATOR);
        buf.append(SystemUtils.LINE_SEPARATOR);
        buf.append(StringUtils.repeat("*", 100)).append(SystemUtils.LINE_SEPARATOR);
        buf.append("Status of Automation Plugins Deployed In Optimized Mode").append(SystemUtils.LINE_SEPARATOR);
        buf.append(StringUtils.repeat("*", 100)).append(SystemUtils.LINE_SEPARATOR).append(SystemUtils.LINE_SEPARATOR);
        // Four columns: status, plugin name, cartridge and information. The information text may
        // run over several rows.
        Table t =
            new Table(NUMBER_OF_SUMMARY_COLUMNS, BorderStyle.HORIZONTAL_ONLY, new ShownBorders(true, false, false, true,
            true, true, false, false, false, false), false);
        CellStyle cellStyle =
            new CellStyle(CellStyle.HorizontalAlign.LEFT, CellStyle.AbbreviationStyle.DOTS, CellStyle.NullStyle.EMPTY_STRING,
                false);
        t.addCell("Status", cellStyle);
        t.addCell("Automation Plugin Name", cellStyle);
        t.addCell("Cartridge", cellStyle);
        t.addCell("Information", cellStyle);
        for (AutomationPluginDeployment deployResult : pluginDeployResults) {
            // The status must be set before the summary runs, because name() is called on it.
            t.addCell(deployResult.getStatus().name(), cellStyle);
            t.addCell(deployResult.getPlugin().getEjbName(), cellStyle);
            t.addCell(
                deployResult.getPlugin().getCartridgeNamespace() + ":" + deployResult.getPlugin().getCartridgeVersion(),
                cellStyle);
            // Only a concurrency whose level is above zero is reported. The line is appended to
            // the deployment's own message, so summarising the same deployment twice adds the line
            // twice.
            if (deployResult.getConcurrency() != null && deployResult.getConcurrency().isSetConcurrencyLevel()) {
                deployResult.addDeploymentMessage(SystemUtils.LINE_SEPARATOR + "Concurrency Policy[" +
                    deployResult.getConcurrency().name + "], Scope[" +
                    ConcurrencyScopeType.Enum.forInt(deployResult.getConcurrency().scope).toString() + "], Level[" +
                    deployResult.getConcurrency().level + "],  Model[" +
                    deployResult.getConcurrency().policyUri + "]");
            }
            // Fills this row's information cell and adds further rows for any extra lines, so the
            // table's cell count stays a multiple of four.
            addInformationCells(t, cellStyle, splitLine(deployResult.getDeploymentMessage()));
        }
        buf.append(t.render());
        buf.append(SystemUtils.LINE_SEPARATOR);
        return buf;
    }

    /**
     * StringUtils.split treats the separator as a set of characters and drops empty tokens. As a
     * result, blank lines disappear, and where the separator is CR LF either character splits.
     * Each line is then wrapped at 120 characters without breaking long words, and each wrapped
     * piece becomes a separate entry, so a 250-character line of short words typically gives three
     * entries. A null message gives an empty list.
     */
    private static Collection<String> splitLine(String message) {
        Collection<String> result = new ArrayList<String>();
        String[] splitLines = StringUtils.split(message, SystemUtils.LINE_SEPARATOR);
        if ((splitLines != null)) {
            for (String splitLine : splitLines) {
                String wrappedString = WordUtils.wrap(splitLine, MAX_INFORMATION_LINE_LENGTH, SystemUtils.LINE_SEPARATOR, false);
                for (String splitWrappedString : StringUtils.split(wrappedString, SystemUtils.LINE_SEPARATOR)) {
                    result.add(splitWrappedString);
                }
            }
            return result;
        } else {
            return Collections.emptyList();
        }
    }

    private static void addInformationCells(Table table, CellStyle cellStyle, Collection<String> messages) {
        // An empty message still needs one cell to complete the row that the caller started with
        // three cells.
        if (messages.size() == 0) {
            table.addCell("", cellStyle);
            return;
        }
        int counter = 0;
        for (String message : messages) {
            // Each line after the first starts a new row: an empty cell spanning the first three
            // columns, then the line. For two lines, row one holds status, name, cartridge and
            // line one, and row two holds a blank span and line two.
            if (counter > 0) {
                table.addCell("", cellStyle, NUMBER_OF_SUMMARY_COLUMNS - 1);
            }
            table.addCell(message, cellStyle);
            counter++;
        }
    }

    AutomationPlugIn getPlugin() {
        return plugin;
    }

    FileObject getAutomationMapFile() {
        return automationMapFile;
    }

    AutomationPluginManager.PluginDeployStatus getStatus() {
        return status;
    }

    void setStatus(AutomationPluginManager.PluginDeployStatus status) {
        this.status = status;
    }

    String getPluginJndiName() {
        return pluginJndiName;
    }

    void setPluginJndiName(String pluginJndiName) {
        this.pluginJndiName = pluginJndiName;
    }

    private CartridgeDef getCartridge() {
        return cartridge;
    }

    public String getDeploymentMessage() {
        return deploymentMessage.toString();
    }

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
     * Non-static, so cartridge-scoped keys can read the enclosing deployment's cartridge. The
     * scope is stored as its int value so that the key builder can switch on the scope constants.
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
            return scope;
        }

        public boolean isSetConcurrencyLevel() {
            // A level of zero or below counts as unset, and in that case no unit-of-order key is
            // produced.
            return level > 0;
        }

        public int getLevel() {
            return level;
        }

        /**
         * Builds a key from a scope prefix, the separator, a random number drawn with level as the
         * bound, a colon and the policy name. For example, order 42, level 3, name p and a draw of
         * 1 give 42:UOOID:1:p.
         */
        public String getAutomationConcurrencyUnitOfOrderValue(long orderId) {
            if (isSetConcurrencyLevel()) {
                String unitOfOrderValue;
                switch (scope) {
                    case ConcurrencyScopeType.INT_ORDER:
                        unitOfOrderValue =
                            orderId + UNIT_OF_ORDER_ID_SEPERATOR + RandomUtils.nextInt(level) + ":" + name;
                        break;
                    case ConcurrencyScopeType.INT_CARTRIDGE_VERSION:
                        // Version scope uses the cartridge mnemonic and version, joined by a
                        // colon, as the prefix.
                        CartridgeDef cartridge = AutomationPluginDeployment.this.getCartridge();
                        unitOfOrderValue =
                            cartridge.getMnemonic() + ":" + cartridge.getVersion() + UNIT_OF_ORDER_ID_SEPERATOR +
                                RandomUtils.nextInt(level) + ":" + name;
                        break;
                    case ConcurrencyScopeType.INT_CARTRIDGE:
                        cartridge = AutomationPluginDeployment.this.getCartridge();
                        unitOfOrderValue =
                            cartridge.getMnemonic() + UNIT_OF_ORDER_ID_SEPERATOR + RandomUtils.nextInt(level) + ":" +
                                name;
                        break;
                    case ConcurrencyScopeType.INT_SERVER:
                        // Server scope uses the same fixed prefix for every order and every
                        // cartridge.
                        unitOfOrderValue = SYSTEM_UOO_PREFIX + RandomUtils.nextInt(level) + ":" + name;
                        break;
                    default:
                        // Any other scope value produces no key.
                        unitOfOrderValue = null;
                        break;
                }
                return unitOfOrderValue;
            } else {
                return null;
            }
        }

        String getPolicyUri() {
            return policyUri;
        }
    }

    public static boolean isOSMUnitOfOrder(String unitOfOrderValue) {
        // Recognises keys built by the concurrency class by the separator they contain. A null
        // value throws NullPointerException.
        return unitOfOrderValue.contains(UNIT_OF_ORDER_ID_SEPERATOR);
    }
}
