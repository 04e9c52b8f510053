/*
 * Builds a plugin EAR from an automation map, plugin class file sets and a bin directory of
 * library JARs, and deploys, undeploys, lists and registers such modules through a shared
 * descriptor-builder and deployer object. assemble parses and validates the map, checks each
 * automator class, builds the EJB JAR with generated descriptors, wraps it in a pre-APPC EAR, and
 * passes that to the appc step for the final EAR; the action string decides how far this goes.
 * Staged file paths, the library file set, the automator list, the built-in flag and the lazily
 * made deployer are kept on the instance, so the steps must run in that order.
 */
package oracle.communications.ordermanagement.automation.deploy;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import javax.enterprise.deploy.spi.TargetModuleID;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import oracle.communications.ordermanagement.automation.PluginDispatchMode;
import oracle.communications.ordermanagement.util.txtfmt.TextTableSupport;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.DOMParser;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.Ear;
import org.apache.tools.ant.taskdefs.Jar;
import org.apache.tools.ant.taskdefs.Mkdir;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.ZipFileSet;
import org.apache.tools.ant.util.PackageNameMapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * API class for assembling and deploying plugin components. 
 *
 */
public class PluginDeploymentAPI {

    // The prefix of the JNDI name for OMS managed objects
    private static final String OMS_JNDI_ROOT = "mslv/oms/oms1";

    // Selects external receivers that do not listen on the internal OMS events queue
    private static final String XPATH_EXT_RECEIVER = "/am:automationMap/am:taskAutomator/am:receive"
        + "[@xsi:type='ExternalReceiver' or @xsi:type='am:ExternalReceiver'][am:jmsSource/am:from/am:jndiName != '" + OMS_JNDI_ROOT
        + "/internal/jms/events']";

    /**
     * META-INF folder inside the stage directory, set by assemble; it receives the generated EJB
     * descriptors before the JAR is built and the application descriptors before the EAR is built,
     * and cleanUp deletes it.
     */
    File stageMetaDir = null;
    /**
     * Library JARs from the bin directory, mapped under /APP-INF/lib in the EAR. The same instance
     * is reused on every assemble call, so each call adds its include patterns to those already
     * present.
     */
    final ZipFileSet coreLibraryJarsFS = new ZipFileSet();
    /**
     * Parsed automators from the last buildAutomators run; stays null until then, and is the list
     * every lazy creation of ejbDescriptor is built from.
     */
    List<AutomatorInfo> automators = null;
    
    /**
     * Set once any automator names a built-in class rather than one found in the plugin file sets;
     * jar then seeds the JAR from the bundled plugins JAR.
     */
    private boolean jarBuiltIn;

    private File jarFile;
    private File tmpEarFile;
    private File earFile;
    /**
     * Created on first need by whichever step reaches it first, so later steps and the deploy
     * methods reuse one instance built from the automator list current at that moment.
     */
    private PluginDdBuilderNDeployer ejbDescriptor = null;


    private static Log LOG = LogFactory.getLog(PluginDeploymentAPI.class);

    /**
     * Constructor.
     */
    public PluginDeploymentAPI() {
    }
    
    /**
     * Assemble the Automation map, library, and binary files into an EAR file. The ojdbc and xmlparserv2 JARs
     * of the bin directory are not included in the EAR file.
     *
     * @param assembleInfo Information on items to assemble.
     */
    public void assemble(PluginAssembleInfo assembleInfo) throws Exception {
        // Every dot becomes an underscore; application "app", namespace "my.cart" and version
        // "1.0" give "app_my_cart_1_0", so the files are app_my_cart_1_0.jar and
        // app_my_cart_1_0-pre-appc.ear in the stage directory and app_my_cart_1_0.ear in the
        // destination directory.
        String prefix = (assembleInfo.getApplication() + "_" + assembleInfo.getNamespace() + "_" + assembleInfo.getVersion())
            .replace('.', '_');
        jarFile = new File(assembleInfo.getStageDir(), prefix + ".jar");
        tmpEarFile = new File(assembleInfo.getStageDir(), prefix + "-pre-appc.ear");
        earFile = new File(assembleInfo.getDestDir(), prefix + ".ear");
        stageMetaDir = new File(assembleInfo.getStageDir(), "META-INF");

        // Set up the library file definition
        coreLibraryJarsFS.setDir(assembleInfo.getBinDir());
        // The prefix places every matched JAR under APP-INF/lib inside the EAR rather than at its
        // root.
        coreLibraryJarsFS.setPrefix("/APP-INF/lib");

        List<String> libraryFiles = new ArrayList<>();
        // The bin directory must exist as a directory: listFiles returns null for anything else
        // and the loop would then throw before anything is built.
        for (File candidateSDKFile : assembleInfo.getBinDir().listFiles()) {
            String fileName = candidateSDKFile.getName();
            // The .jar suffix test is case-sensitive while the two excluded name prefixes are
            // compared in lower case, so "OJDBC8.jar" is left out and "tools.JAR" is never picked
            // up.
            if (candidateSDKFile.isFile() && fileName.endsWith(".jar") && !fileName.toLowerCase().startsWith("ojdbc")
                    && !fileName.toLowerCase().startsWith("xmlparserv2")) {
                coreLibraryJarsFS.createInclude().setName(candidateSDKFile.getName());
                libraryFiles.add(candidateSDKFile.getName());
            }
        }
        if (LOG.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();

            // Use the text table support for consistency and easy addition of columns
            TextTableSupport.Column[] columns = { //
                new TextTableSupport.Column("JAR Files Found for Inclusion in External Receiver MDB JAR", 10, 120) };

            TextTableSupport txtTable = new TextTableSupport(false, columns);

            // Sorting only affects the logged table; the include patterns were already added in
            // directory listing order.
            Collections.sort(libraryFiles);
            for(String fileName : libraryFiles) {
                txtTable.row(fileName);
            }

            sb.append(SystemUtils.LINE_SEPARATOR).append(txtTable.getText());

            LOG.info(sb);
        }
        // Registering the core set as a library is what makes ear() copy these JARs, since ear()
        // only adds what getLibraries holds.
        assembleInfo.getLibraries().add(coreLibraryJarsFS);

        // Starts false so that, if createDirs itself throws, cleanUp keeps the stage directory and
        // deletes only the named artifacts.
        boolean deleteStage = false;
        try {
            // Create the staging and assembly directories, if necessary
            deleteStage = createDirs(assembleInfo) && ("assemble-ejbc".equals(assembleInfo.getAction())
                || "assemble-appc".equals(assembleInfo.getAction()) || "assemble".equals(assembleInfo.getAction()));

            // Launch the automation map processing for all the defined automators
            // If no external receivers are defined, then skip creating the ear
            if (!buildAutomators(assembleInfo)) {
                // With internal dispatch and no external receivers there is nothing to package,
                // yet cleanUp in the finally block still runs.
                return;
            }

            // Validation only: nothing to package
            if ("validate".equals(assembleInfo.getAction())) {
                return;
            }

            // Build the JAR file
            jar(assembleInfo);

            // Stops with the plugin JAR built but no EAR; cleanUp then removes the pre-APPC EAR
            // name rather than the JAR, leaving the JAR for a later step.
            if( "assemble-prepare".equals(assembleInfo.getAction())) {
                return;
            }
            
            // Build the pre-APPC EAR file
            ear(assembleInfo);
            // Stops with the pre-APPC EAR in the stage directory and no final EAR in the
            // destination.
            if( "assemble-ear".equals(assembleInfo.getAction())) {
                return;
            }
            
            // make the descriptor if necessary
            if (ejbDescriptor == null) {
                // Normally already created by makeDescriptors during jar(); this guard covers the
                // case where it was not.
                ejbDescriptor = PluginDdBuilderNDeployer.newInstance(automators);
            }
            // Launch the EJB and application initializers
            ejbDescriptor.appc(assembleInfo, coreLibraryJarsFS, earFile, tmpEarFile);

            if (LOG.isInfoEnabled()) {
                LOG.info("");
                LOG.info("Plugin EAR file '" + getFileName(earFile) + "' created!");
                LOG.info("");
            }
        } catch (Exception e) {
            // The trace is printed and the same exception rethrown unchanged, so callers still see
            // the original type.
            e.printStackTrace();
            throw e;
        } finally {
            cleanUp(deleteStage, assembleInfo);
        }
    }

    /**
     * Creates the stage and destination directories through Ant mkdir tasks when missing, and
     * returns true only when the stage directory did not exist before, which lets cleanUp remove
     * only what this run created.
     */
    private boolean createDirs(PluginAssembleInfo assembleInfo) {
    	boolean deleteStage = false;
        if (!assembleInfo.getStageDir().exists()) {
            deleteStage = true;
            if (LOG.isInfoEnabled()) {
                LOG.info("Creating staging directory: " + getFileName(assembleInfo.getStageDir()));
            }
            Mkdir mkStage = (Mkdir) assembleInfo.getProject().createTask("mkdir");
            mkStage.setDir(assembleInfo.getStageDir());
            mkStage.execute();
        }

        if (!assembleInfo.getDestDir().exists()) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Creating destination directory: " + getFileName(assembleInfo.getDestDir()));
            }
            Mkdir mkDest = (Mkdir) assembleInfo.getProject().createTask("mkdir");
            mkDest.setDir(assembleInfo.getDestDir());
            mkDest.execute();
        }
		return deleteStage;
	}

    /**
     * Processes the automation map definitions.
     *
     * @param assembleInfo target information.
     * @return true - build the EAR
     * @throws Exception
     */
    private boolean buildAutomators(PluginAssembleInfo assembleInfo) throws Exception {
        // Parsing fails with an exception when the map does not validate against the schema, so
        // nothing below runs on an invalid map.
        Document doc = parseMap(assembleInfo);

        // Use XPath to determine if any external receivers belong to the AutomationMap
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        // The XPath expression uses the am and xsi prefixes, which resolve only through this
        // context.
        xpath.setNamespaceContext(new AutomationMapContext());

        XPathExpression exp = xpath.compile(XPATH_EXT_RECEIVER);

        // The node set holds each receive element whose xsi:type is ExternalReceiver, with or
        // without the am prefix, and whose JMS source names a queue other than the internal events
        // queue under OMS_JNDI_ROOT.
        Object result = exp.evaluate(doc, XPathConstants.NODESET);
        boolean externalReceivers = ((NodeList) result).getLength() > 0;

        // External dispatch mode always continues, even with no external receivers; only the
        // internal mode with none skips packaging.
        if (assembleInfo.getDispatchmode().equals(PluginDispatchMode.INTERNAL) && !externalReceivers) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Dispatchmode == internal. No external receivers in automationMap.  No ear file generated for automation.");
            }
            return false;
        }

        // make sure every automator has a cooresponding plugin
        if (LOG.isInfoEnabled()) {
            LOG.info("Validating mnemonics and plugin classes");
        }
        Element root = doc.getDocumentElement();
        List<Element> automatorElems = new ArrayList<>();
        List<Element> children = oracle.communications.ordermanagement.util.xml.XMLHelper.getChildElements(root);
        // Only direct children of the root are inspected, matched by local name so any namespace
        // prefix is accepted; every other element is ignored.
        for (Element e : children) {
            String name = oracle.communications.ordermanagement.util.xml.XMLHelper.getLocalName(e);
            if (!"taskAutomator".equals(name) && !"notificationAutomator".equals(name))
                continue;
            automatorElems.add(e);
        }
        // Sorted array, which the binary searches below rely on, since Arrays.binarySearch gives
        // undefined results on unsorted input.
        String[] classses = getPluginClassNames(assembleInfo);
        automators = new ArrayList<>(automatorElems.size());

        Map<CartridgeNVersion, AutomatorsHolder> logTableData = new HashMap<>(); // will be used to print as table for User

        for (Object element : automatorElems) {
            Element automator = (Element) element;
            String clazz = null;

            // Each automator element must have a className child; only the first one is read and
            // its text taken as the class name.
            clazz = oracle.communications.ordermanagement.util.xml.XMLHelper
                    .getText(oracle.communications.ordermanagement.util.xml.XMLHelper.getChildElements(automator, "className").get(0));

            // A negative result means the class is not in the plugin file sets; the built-in list
            // is then searched, which likewise needs that array sorted.
            if (Arrays.binarySearch(classses, clazz) < 0) { // Not a user-defined class, so it must be built-in

                if (Arrays.binarySearch(PluginAssembleInfo.OOB_CLASSES, clazz) < 0) {
                    throw new Exception("Automator class '" + clazz + "' doesn't exist in user-defined class list [" + Arrays.asList(classses)
                        + "] or built-in class list [" + Arrays.asList(PluginAssembleInfo.OOB_CLASSES) + "]");
                }
                // A single built-in class is enough to make jar() include the bundled plugins JAR.
                jarBuiltIn = true;
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Plugin class '" + clazz + "' exists in distribution");
            }

            AutomatorInfo aInfo = AutomatorInfoBuilder.initAutomatorInfo(automator, assembleInfo.getNamespace(), assembleInfo.getVersion());

            // Adds the automator to the log table before it joins the automator list; the table is
            // only read when info logging is on.
            populateLogOutputMap(aInfo, assembleInfo, logTableData);
            automators.add(aInfo);
        }
        if (LOG.isInfoEnabled()) {
            logPlugins(logTableData);
        }

        return true;
    }

    /**
     * Map key for the log table, compared by both name and version with nulls treated as equal to
     * each other, so two instances with the same pair select the same holder.
     */
    private static final class CartridgeNVersion {
        private String cartridgeName;
        private String cartridgeVersion;

        public CartridgeNVersion(String cartridgeName, String cartridgeVersion) {
            this.cartridgeName = cartridgeName;
            this.cartridgeVersion = cartridgeVersion;
        }

        /**
         * Standard 31-based combination of both fields, matching equals so equal keys land in the
         * same hash bucket.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((cartridgeName == null) ? 0 : cartridgeName.hashCode());
            result = prime * result + ((cartridgeVersion == null) ? 0 : cartridgeVersion.hashCode());
            return result;
        }

        /**
         * Requires the exact same class, then compares each field, with null equal only to null.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CartridgeNVersion other = (CartridgeNVersion) obj;
            if (cartridgeName == null) {
                if (other.cartridgeName != null)
                    return false;
            } else if (!cartridgeName.equals(other.cartridgeName))
                return false;
            if (cartridgeVersion == null) {
                if (other.cartridgeVersion != null)
                    return false;
            } else if (!cartridgeVersion.equals(other.cartridgeVersion))
                return false;
            return true;
        }
    }

    /**
     * Per-cartridge buckets of automators split by receiver kind; sets keep one entry per distinct
     * automator as defined by AutomatorInfo's own equality.
     */
    private static final class AutomatorsHolder {
        private Set<AutomatorInfo> internalPlugins = new HashSet<>();
        private Set<AutomatorInfo> externalPlugins = new HashSet<>();
    }

    /**
     * Builds one multi-line log message, with a header per cartridge and separate tables for
     * internal and external automators; an empty bucket prints no table.
     */
    private void logPlugins(Map<CartridgeNVersion, AutomatorsHolder> logTableData) {
        StringBuilder logSB = new StringBuilder();
        for (CartridgeNVersion cartridgeNVersion : logTableData.keySet()) {
            logSB.append(SystemUtils.LINE_SEPARATOR).append("List of Plugins in ").append(cartridgeNVersion.cartridgeName).append('/')
                    .append(cartridgeNVersion.cartridgeVersion).append(':').append(SystemUtils.LINE_SEPARATOR);
            AutomatorsHolder automatorsHolder = logTableData.get(cartridgeNVersion);
            // Internal automators show the task mnemonic instead of a queue, since they have no
            // external JMS source.
            if (!automatorsHolder.internalPlugins.isEmpty()) {
                logSB.append(SystemUtils.LINE_SEPARATOR).append("[INTERNAL senders and receivers]").append(SystemUtils.LINE_SEPARATOR);
                TextTableSupport.Column[] columnHeaders = { //
                    new TextTableSupport.Column("Type", 20, 30), //
                    new TextTableSupport.Column("Plugin Name", 50, 100), //
                    new TextTableSupport.Column("Automator Class", 50, 100), //
                    new TextTableSupport.Column("Run-As Principal", 20, 30), //
                    new TextTableSupport.Column("Task Mnemonic", 10, 100) };
                TextTableSupport txtTable = new TextTableSupport(false, columnHeaders);
                for (AutomatorInfo automatorInfo : automatorsHolder.internalPlugins) {
                    String automatorType = automatorInfo.getAutomatorType();
                    String automatorName = automatorInfo.getPluginJndiName();
                    String automatorClass = automatorInfo.getPluginClassName();
                    String runAsPrincipal = automatorInfo.getRunAs();
                    String taskMnemonic = automatorInfo.getMnemonic();
                    txtTable.row(automatorType, automatorName, automatorClass, runAsPrincipal, taskMnemonic);
                }
                logSB.append(txtTable.getText()).append(SystemUtils.LINE_SEPARATOR).append(SystemUtils.LINE_SEPARATOR);
            }
            if (!automatorsHolder.externalPlugins.isEmpty()) {
                logSB.append(SystemUtils.LINE_SEPARATOR).append("[EXTERNAL senders and receivers]").append(SystemUtils.LINE_SEPARATOR);
                TextTableSupport.Column[] columnHeadersWithSelectors = { //
                    new TextTableSupport.Column("Type", 20, 30), //
                    new TextTableSupport.Column("Plugin Name", 50, 100), //
                    new TextTableSupport.Column("Automator Class", 50, 100), //
                    new TextTableSupport.Column("Run-As Principal", 20, 30), //
                    new TextTableSupport.Column("JMS Queue JNDI Name", 10, 250), //
                    new TextTableSupport.Column("Message [Property|Body] Selector", 10, 120) };
                TextTableSupport.Column[] columnHeadersWithoutSelectors = { //
                    new TextTableSupport.Column("Type", 20, 30), //
                    new TextTableSupport.Column("Plugin Name", 50, 100), //
                    new TextTableSupport.Column("Automator Class", 50, 100), //
                    new TextTableSupport.Column("Run-As Principal", 20, 30), //
                    new TextTableSupport.Column("JMS Queue JNDI Name", 10, 250) };
                // The selector column appears only when at least one external automator has a
                // non-empty property selector; otherwise the narrower header set is used and each
                // row has five cells.
                boolean hasAnySelector = false;
                for (AutomatorInfo automatorInfo : automatorsHolder.externalPlugins) {
                    if (StringUtils.isNotEmpty(automatorInfo.getPropertySelector())) {
                        hasAnySelector = true;
                        break;
                    }
                }
                TextTableSupport txtTable = new TextTableSupport(false, hasAnySelector ? columnHeadersWithSelectors : columnHeadersWithoutSelectors);
                for (AutomatorInfo automatorInfo : automatorsHolder.externalPlugins) {
                    String automatorType = automatorInfo.getAutomatorType();
                    String automatorName = automatorInfo.getPluginJndiName();
                    String automatorClass = automatorInfo.getPluginClassName();
                    String runAsPrincipal = automatorInfo.getRunAs();
                    String queueJNDIName = automatorInfo.getReceiveDestination().getJNDIName();
                    // The row's cell count must match the chosen header set, so the same flag
                    // picks both the headers and the row shape.
                    if (hasAnySelector) {
                        String messageSelector = automatorInfo.getPropertySelector();
                        txtTable.row(automatorType, automatorName, automatorClass, runAsPrincipal, queueJNDIName, messageSelector);
                    } else {
                        txtTable.row(automatorType, automatorName, automatorClass, runAsPrincipal, queueJNDIName);
                    }
                }
                logSB.append(txtTable.getText()).append(SystemUtils.LINE_SEPARATOR).append(SystemUtils.LINE_SEPARATOR);
            }
        }
        LOG.info(logSB);
    }

    /**
     * Files the automator under the namespace and version of the assembly, creating the holder on
     * first use; since every automator of one run shares that pair, the map ends up with a single
     * key.
     */
    private void populateLogOutputMap(AutomatorInfo aInfo, PluginAssembleInfo assembleInfo, Map<CartridgeNVersion, AutomatorsHolder> logTableData) {
        String cartridgeName = assembleInfo.getNamespace();
        String cartridgeVersion = assembleInfo.getVersion();
        CartridgeNVersion cnv = new CartridgeNVersion(cartridgeName, cartridgeVersion);
        AutomatorsHolder automatorsHolder = logTableData.get(cnv);

        if (automatorsHolder == null) {
            automatorsHolder = new AutomatorsHolder();
            logTableData.put(cnv, automatorsHolder);
        }
        // Automators that are not internal receivers go to the external bucket, whose table also
        // reads their receive destination.
        if (aInfo.isInternalReceiver()) {
            automatorsHolder.internalPlugins.add(aInfo);
        } else {
            automatorsHolder.externalPlugins.add(aInfo);
        }
    }

    /**
     * Generates the EJB descriptors, writes them into the stage META-INF folder, and runs the JAR
     * task with that folder and any extra META-INF sets, so the JAR is complete when this returns.
     */
    private void makeDescriptors(Jar jar, PluginAssembleInfo assembleInfo) throws Exception {
        if (ejbDescriptor == null) {
            ejbDescriptor = PluginDdBuilderNDeployer.newInstance(automators);
        }
        // The SDK path and assembly info must be set before execute, which generates the documents
        // read just below.
        ejbDescriptor.setSdkpath(assembleInfo.getSdkDir().toString());
        
        ejbDescriptor.setPluginInfo(assembleInfo); // make this part of the descriptor
        ejbDescriptor.execute(); // generate the descriptor
        
        Document ejbDoc = ejbDescriptor.getEjbJarDocument();
        Document implEjbDoc = ejbDescriptor.getJ2EEImplEjbJarDocument();
        
        // Creating META-INF here covers runs where assemble did not create it; mkdir does nothing
        // if it already exists.
        Mkdir mkdir = (Mkdir) assembleInfo.getProject().createTask("mkdir");
        mkdir.setDir(stageMetaDir);
        mkdir.execute();
        
        File ejbFile = new File(stageMetaDir, "ejb-jar.xml");
        String implEjbDocName = ejbDescriptor.getJ2EEImplEjbJarDocName();
        // The implementation descriptor's file name comes from the builder rather than being fixed
        // here.
        File implEjbFile = new File(stageMetaDir, implEjbDocName);
        writeToFile(ejbDoc, ejbFile);
        writeToFile(implEjbDoc, implEjbFile);

        // Copy all the descriptors into the jar file
        ZipFileSet mfZip = new ZipFileSet();
        mfZip.setDir(stageMetaDir);
        // The whole stage META-INF folder is added, and at this point it holds only the two
        // descriptors just written; application.xml is written there later by ear().
        jar.addMetainf(mfZip);

        // Copy in any XML files the assembleInfo has
        List<FileSet> metainfList = assembleInfo.getMetainf();
        for (Object element : metainfList) {
            // Each entry is cast to ZipFileSet, so the META-INF list must hold ZipFileSet
            // instances.
            jar.addMetainf((ZipFileSet) element);
        }

        // Runs the task configured by jar() and this method; jar() itself never executes it.
        jar.execute();
    }

    /**
     * Create the JAR file containing the ejb-jar.xml file.
     *
     * @param assembleInfo Information about items to include in the JAR file.
     * @throws Exception
     */
    private void jar(PluginAssembleInfo assembleInfo) throws Exception {
        // The duplicate mode "preserve" keeps the first entry of any path added twice instead of
        // failing.
        Jar jar = (Jar) assembleInfo.getProject().createTask("jar");
        jar.setDestFile(jarFile);
        Zip.Duplicate dup = new Zip.Duplicate();
        dup.setValue("preserve");
        jar.setDuplicate(dup);

        // Each plugin file set is added whole, so non-class resources in those sets also end up in
        // the JAR.
        if (assembleInfo.getPlugins().size() > 0) {
            for (Object element : assembleInfo.getPlugins()) {
                jar.addFileset((FileSet) element);
            }
        }

        if (jarBuiltIn) {
            // Copies the bundled plugins JAR over the target JAR path, overwriting any earlier
            // build.
            Copy copy = (Copy) assembleInfo.getProject().createTask("copy");
            copy.setFile(new File(assembleInfo.getBinDir(), "automation_plugins.jar"));
            copy.setTofile(jarFile);
            copy.setOverwrite(true);
            copy.execute();
            // Update mode makes the Jar task add entries to the copied JAR instead of replacing
            // it, so the built-in classes stay inside.
            jar.setUpdate(true);
        }

        // The JAR is actually built inside makeDescriptors, after the descriptors are written.
        makeDescriptors(jar, assembleInfo);
    }

    /**
     * Build the EAR file. This will create the pre-APPC EAR file.
     *
     * @param assembleInfo The assembly information.
     * @throws Exception
     */
    private void ear(PluginAssembleInfo assembleInfo) throws Exception {
        // Builds the pre-APPC EAR in the stage directory; the duplicate mode "fail" stops the
        // build if two entries share a path.
        Ear ear = (Ear) assembleInfo.getProject().createTask("ear");
        ear.setDestFile(tmpEarFile);
        Zip.Duplicate dup = new Zip.Duplicate();
        dup.setValue("fail");
        ear.setDuplicate(dup);

        // Same name as the file prefix computed in assemble, reused for the display name.
        String name = (assembleInfo.getApplication() + "_" + assembleInfo.getNamespace() + "_" + assembleInfo.getVersion()).replace('.', '_');
        String desc = "OSM Automation Plugin: " + name;
        File appXML = new File(stageMetaDir, "application.xml");

        StringBuilder applicationXmlSB = new StringBuilder();
        applicationXmlSB.append("<?xml version='1.0' encoding='UTF-8'?>").append(SystemUtils.LINE_SEPARATOR);
        applicationXmlSB.append("<application xmlns='http://java.sun.com/xml/ns/javaee' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'")
            .append(SystemUtils.LINE_SEPARATOR);
        applicationXmlSB
            .append(
                "    xsi:schemaLocation='http://java.sun.com/xml/ns/javaee http://java.sun.com/xml/ns/javaee/application_6.xsd' version='6'>")
            .append(SystemUtils.LINE_SEPARATOR);
        applicationXmlSB.append("    <display-name>").append(desc).append("</display-name>").append(SystemUtils.LINE_SEPARATOR);
        applicationXmlSB.append("    <module>").append(SystemUtils.LINE_SEPARATOR);
        // The EJB module entry names the plugin JAR by file name only, matching the flat entry
        // added by the file set below.
        applicationXmlSB.append("        <ejb>").append(jarFile.getName()).append("</ejb>").append(SystemUtils.LINE_SEPARATOR);
        applicationXmlSB.append("    </module>").append(SystemUtils.LINE_SEPARATOR);

        applicationXmlSB.append("</application>");
        // try-with-resources closes the writer on both paths; an IOException is wrapped with the
        // file's path.
        try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(appXML)))) {
            out.write(applicationXmlSB.toString());
            out.flush();
        } catch (IOException e) {
            throw new Exception("Exception thrown writing '" + getFileName(appXML) + "' ", e);
        }

        ear.setAppxml(appXML);

        if (ejbDescriptor == null) {
            ejbDescriptor = PluginDdBuilderNDeployer.newInstance(automators);
        }
        // Passes the JAR name and the EAR task to the deployer, after the application descriptor
        // is set on the task.
        ejbDescriptor.addMyApplicationXML(assembleInfo, jarFile.getName(), ear);

        FileSet jarFS = new FileSet();
        // Adds the plugin JAR at the EAR root, which is the path the module entry above refers to.
        jarFS.setFile(jarFile);
        ear.addFileset(jarFS);

        // Look for anything the assembleInfo tells us to include
        for (Object element : assembleInfo.getLibraries()) {
            FileSet fs = (FileSet) element;
            ear.addFileset(fs);
        }

        ZipFileSet mapFS = new ZipFileSet();
        // The automation map is packed into the EAR's META-INF, where register later looks for it.
        mapFS.setFile(assembleInfo.getMap());
        ear.addMetainf(mapFS);

        // weblogic xml here
        File wappXML = new File(stageMetaDir, "weblogic-application.xml");

        StringBuilder wlsApplicationXmlSB = new StringBuilder();
        wlsApplicationXmlSB.append("<?xml version='1.0' encoding='UTF-8'?>").append(SystemUtils.LINE_SEPARATOR);
        wlsApplicationXmlSB
            .append("<weblogic-application xmlns='http://xmlns.oracle.com/weblogic/weblogic-application' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'")
            .append(SystemUtils.LINE_SEPARATOR);
        wlsApplicationXmlSB
            .append(
                "    xsi:schemaLocation='http://xmlns.oracle.com/weblogic/weblogic-application http://xmlns.oracle.com/weblogic/weblogic-application/1.5/weblogic-application.xsd'>")
            .append(SystemUtils.LINE_SEPARATOR);
        wlsApplicationXmlSB.append("    <listener>").append(SystemUtils.LINE_SEPARATOR);
        wlsApplicationXmlSB
            .append("        <listener-class>oracle.communications.ordermanagement.automation.plugin.PluginLifecycleListener</listener-class>")
            .append(SystemUtils.LINE_SEPARATOR);
        // The lifecycle listener runs under the oms-internal principal named in this generated
        // descriptor.
        wlsApplicationXmlSB.append("        <run-as-principal-name>oms-internal</run-as-principal-name>").append(SystemUtils.LINE_SEPARATOR);
        wlsApplicationXmlSB.append("    </listener>").append(SystemUtils.LINE_SEPARATOR);

        wlsApplicationXmlSB.append("</weblogic-application>");
        try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(wappXML)))) {
            out.write(wlsApplicationXmlSB.toString());
            out.flush();
        } catch (IOException e) {
            throw new Exception("Exception thrown writing '" + getFileName(wappXML) + "' ", e);
        }

        ZipFileSet wappFS = new ZipFileSet();
        wappFS.setFile(wappXML);
        ear.addMetainf(wappFS);

        // Produces tmpEarFile; the final EAR is written only later by appc.
        ear.execute();
    }

    /**
     * Validates the map using the schema.
     *
     * @param assembleInfo
     * @return the parsed document.
     * @throws Exception
     */
    private Document parseMap(PluginAssembleInfo assembleInfo) throws Exception {
        if (LOG.isInfoEnabled()) {
            LOG.info("Validating automation map '" + getFileName(assembleInfo.getMap()) + "' using schema '"
                + getFileName(assembleInfo.getSchema()) + "'");
        }
        try {
            // The schema is compiled first so the parser validates the map against it during
            // parsing.
            XSDBuilder builder = new XSDBuilder();
            URL xslURL = assembleInfo.getSchema().toURI().toURL();
            XMLSchema schemadoc = builder.build(xslURL);
            DOMParser dp = new DOMParser();
            URL xmlURL = assembleInfo.getMap().toURI().toURL();
            dp.setXMLSchema(schemadoc);
            dp.setValidationMode(3);
            dp.setPreserveWhitespace(true);
            // Validation errors are written to standard output as well as surfacing as an
            // exception.
            dp.setErrorStream(System.out);
            dp.parse(xmlURL);
            Document doc = dp.getDocument();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Validation of automation map '" + getFileName(assembleInfo.getMap()) + "' complete");
            }
            return doc;
        } catch (Exception e) {
            // Every failure, from a bad schema or map path to a validation error, is rethrown as
            // one exception naming both files, with the cause kept.
            throw new Exception(
                "Parse/validation of automation map '" + getFileName(assembleInfo.getMap()) + "' using schema '"
                    + getFileName(assembleInfo.getSchema()) + "' failed. ", e);
        }
    }

    /**
     * Get a list of all plugin class names.
     * 
     * @param assembleInfo automation assembly info.
     * @return a list of all plugin class names.
     */
    private String[] getPluginClassNames(PluginAssembleInfo assembleInfo) {
        // Starts empty so that, with no plugin file sets, an empty sorted array is returned and
        // every automator class must be built-in.
        String[] classes = new String[0];

        if (assembleInfo.getPlugins().size() > 0) {
            // Maps relative class file paths to class names; "a/b/Foo.class" becomes "a.b.Foo".
            // Nested classes keep their dollar sign, for example "a.b.Foo$Bar".
            PackageNameMapper mapper = new PackageNameMapper();
            mapper.setFrom("*.class");
            mapper.setTo("*");
            for (Object element : assembleInfo.getPlugins()) {
                // Works on a clone so narrowing the includes to class files does not change the
                // caller's file set, which jar() later adds whole.
                FileSet fs = (FileSet) ((FileSet) element).clone();
                fs.setIncludes("**/*.class");
                String[] newFiles = fs.getDirectoryScanner(assembleInfo.getProject()).getIncludedFiles();
                // The array grows by each set's matches, keeping earlier entries at the front; two
                // sets with two and three classes yield five names.
                String[] tmp = new String[classes.length + newFiles.length];
                System.arraycopy(classes, 0, tmp, 0, classes.length);
                for (int fileIndex = 0, tmpIndex = classes.length, length = newFiles.length; fileIndex < length; fileIndex++, tmpIndex++) {
                	String fName = newFiles[fileIndex];
                    String[] cNames = mapper.mapFileName(fName);
                    // Each included file ends in .class, so the mapper always returns a result and
                    // its first name is taken.
                    tmp[tmpIndex] = cNames[0];
                }
                classes = tmp;
            }
        }
        Arrays.sort(classes);
        return classes;
    }

    /**
     * Serializes the document as indented XML text into the file, wrapping any failure with the
     * file's path; the writer is closed in the finally block and errors from that close are
     * ignored.
     */
    private static void writeToFile(Document doc, File file) throws Exception {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            String xmlStr = oracle.communications.ordermanagement.util.xml.XMLHelper.asXML(doc, true);

            writer.write(xmlStr);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            throw new Exception("exception thrown serializing DOM to file '" + getFileName(file) + "'. ", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
                writer = null;
            }
        }
    }

    /**
     * Deletes staged work through an Ant delete task that never fails the build; it runs in
     * assemble's finally block on success and failure alike.
     */
    private void cleanUp(boolean delStageDir, PluginAssembleInfo assembleInfo) {
        Delete delete = (Delete) assembleInfo.getProject().createTask("delete");
        delete.setFailOnError(false);
        if (delStageDir) {
            // Removes the whole stage directory, including the JAR and the pre-APPC EAR, when this
            // run created it.
            delete.setDir(assembleInfo.getStageDir());
        } else {
            FileSet fs = new FileSet();
            fs.setDir(assembleInfo.getStageDir());
        	// For any action other than assemble-prepare only the JAR name is matched; for
        	// assemble-prepare the pre-APPC EAR name is matched instead, so the prepared JAR
        	// remains.
        	if( !"assemble-prepare".equals(assembleInfo.getAction())) {
                fs.createInclude().setName(jarFile.getName());
        	} else if( !"assemble-ear".equals(assembleInfo.getAction())) {
                fs.createInclude().setName(tmpEarFile.getName());
        	}
            delete.addFileset(fs);
            // The stage META-INF folder is removed along with the matched file, so generated
            // descriptors never carry over to the next run.
            delete.setDir(stageMetaDir);
        }

        delete.execute();
    }

    /**
     * Utility method to get a file name from a File.
     * 
     * @param f the target file.
     * @return the File's canonical path or the absolute path.
     */
    public static String getFileName(File f) {
        // The canonical path resolves links and relative parts; it needs file system access, so on
        // an I/O error the plain absolute path is returned.
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }

    /**
     * Bind/unbind event engines.
     * @param register TRUE to register, FALSE to unregister events.
     * @param serverInfo WebLogic connection information.
     * @param namespace target plugin namespace.
     * @param version target plugin version.
     * @param jarStream EAR or JAR input stream.
     * @param fileName name of the plugin file.
     * @throws Exception if anything goes wrong.
     */
    public void register(boolean register, AppServerInfo serverInfo, String namespace, String version, JarInputStream jarStream, String fileName,
            boolean clientSide, boolean refreshCache) throws Exception {
        if (LOG.isInfoEnabled()) {
            LOG.info("Registration of module[" + fileName + "] with OSM server - Running");
        }
        ZipEntry map = null;
        // Reads entries until the first whose name contains automationMap.xml, so an entry outside
        // META-INF with that name also matches; the stream is then positioned on that entry's
        // content.
        while ((map = jarStream.getNextEntry()) != null) {
            if (map.getName().compareTo("META-INF/automationMap.xml") == 0 || map.getName().contains("automationMap.xml")) {
                break;
            }
        }
        // A missing map is logged and the method returns normally without registering anything.
        if (map == null) {
            LOG.error("ERROR: Cannot find automationMap.xml file in file '" + fileName);
            return;
        }

        // These system properties choose the JAXP factory implementations for the whole JVM, so
        // every later factory lookup in this process is affected, not just this parse.
        System.setProperty("javax.xml.transform.TransformerFactory", "oracle.xml.jaxp.JXSAXTransformerFactory");
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "oracle.xml.jaxp.JXDocumentBuilderFactory");
        System.setProperty("javax.xml.parsers.SAXParserFactory", "oracle.xml.jaxp.JXSAXParserFactory");

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Never resolve external entities of the uploaded map
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        // Parses only the current entry's bytes, since a JarInputStream reports end of data at the
        // end of each entry.
        Document doc = builder.parse(jarStream);

        Element root = doc.getDocumentElement();
        List<Element> children = oracle.communications.ordermanagement.util.xml.XMLHelper.getChildElements(root);

        // One handler serves all automators of this archive, connecting to the server URI in ASCII
        // form under OMS_JNDI_ROOT with the given credentials.
        RegisterEventHandler reh = new RegisterEventHandler(serverInfo.getUri().toASCIIString(), OMS_JNDI_ROOT, serverInfo.getUser(), serverInfo.getPassword(), clientSide);

        // Same selection as in buildAutomators: only root children named taskAutomator or
        // notificationAutomator, in document order.
        for (Element e : children) {
            String name = oracle.communications.ordermanagement.util.xml.XMLHelper.getLocalName(e);
            if (!"taskAutomator".equals(name) && !"notificationAutomator".equals(name)) {
                continue;
            }

            // Built without the class checks done during assembly, since the archive here is
            // already packaged.
            AutomatorInfo aInfo = AutomatorInfoBuilder.initAutomatorInfo(e, namespace, version);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Start bind event engine's " + (register ? "register" : "unregister") + " handler for automator:");
            }
            logAutomatorForRegistry(aInfo, namespace, version);

            if (register) {
                reh.registerEvent(aInfo);
            } else { // unregister
                reh.unregisterEvent(aInfo);
            }
        }
        // The cache refresh is requested once after all automators are processed, and only when
        // the caller asks for it.
        if(refreshCache) {
        	reh.refreshCache();
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("Registration of module[" + fileName + "] with OSM server - Complete");
        }
    }

    /**
     * Deploy an automation module to a specified WebLogic server.
     * 
     * @param server WebLogic connection information.
     * @param earFile target module EAR file to be deployed.
     * @param appName not used; the EAR file name serves as the application name.
     * @param targetName target server or cluster.
     * @param upload whether to upload the application archive.
     * @throws FileNotFoundException if the EAR file could not be found.
     * @throws Exception if anything else goes wrong.
     */
    public void deploy(AppServerInfo server, File earFile, String appName, String targetName, boolean upload) throws FileNotFoundException, Exception {
        // The EAR's file name is used as the application name and the CRC is passed as 0.
        deploy(server, new FileInputStream(earFile), earFile.getName(), targetName, upload, 0);
    }

    /**
     * Deploy an automation module to a specified WebLogic server.
     * 
     * @param serverInfo WebLogic connection information.
     * @param stream target module EAR input stream to be deployed.
     * @param appName application name, if any.
     * @param serverName target server.
     * @param upload whether to upload the application archive.
     * @param crc module CRC value.
     * @throws Exception if anything goes wrong.
     */
    public void deploy(AppServerInfo serverInfo, InputStream stream, String appName, String serverName, boolean upload, long crc) throws Exception {
        // Outside assemble, automators may still be null, so the deployer created here may hold no
        // automator list.
        if (ejbDescriptor == null) {
            ejbDescriptor = PluginDdBuilderNDeployer.newInstance(automators);
        }
        // All deployment work is delegated; this class only makes sure the deployer exists.
        ejbDescriptor.deploy(serverInfo, stream, appName, serverName, upload, crc);
    }

    /**
     * Undeploy an automation module from a WebLogic instance or a WebLogic cluster.
     *  
     * @param serverInfo WebLogic connection information.
     * @param appName target module name.
     * @param remote does the server have remote access.
     * @param clientSide client-side flag passed on to the deployer.
     * @param serverName name of the target server or cluster.
     * @throws Exception if anything goes wrong.
     */
    public void undeploy(AppServerInfo serverInfo, String appName, boolean remote, 
    		boolean clientSide, String serverName) throws Exception {
        // The lazy creation matches deploy, so any of these methods may be the first to create the
        // shared deployer.
        if (ejbDescriptor == null) {
            ejbDescriptor = PluginDdBuilderNDeployer.newInstance(automators);
        }
        ejbDescriptor.undeploy(serverInfo, appName, remote, clientSide, serverName);
    }

    /**
     * Undeploy a target module.
     * @param serverInfo WebLogic connection information.
     * @param isRemote does the server have remote access.
     * @param clientSide client-side flag passed on to the deployer.
     * @param tmid target module ID to be removed.
     * @throws Exception if anything goes wrong.
     */
    public void undeploy(AppServerInfo serverInfo, boolean isRemote, boolean clientSide, TargetModuleID tmid) throws Exception {
        if (ejbDescriptor == null) {
            ejbDescriptor = PluginDdBuilderNDeployer.newInstance(automators);
        }
        // Removes the module given by its target module ID rather than by name.
        ejbDescriptor.undeploy(serverInfo, isRemote, clientSide, tmid);
    }

    /**
     * Get a list of all running modules.
     * @param serverInfo WebLogic connection information.
     * @param remote does the server have remote access.
     * @param clientSide client-side flag passed on to the deployer.
     * @param serverName name of the target server.
     * @return a map of all running modules.
     * @throws Exception if anything goes wrong.
     */
    public Map<String, TargetModuleID> getRunningModule(AppServerInfo serverInfo, boolean remote, boolean 
    		clientSide, String serverName) 
            throws Exception {
        if (ejbDescriptor == null) {
            ejbDescriptor = PluginDdBuilderNDeployer.newInstance(automators);
        }
        // Returns the deployer's map of running modules keyed by name, which isPluginDeployed then
        // looks up.
        return ejbDescriptor.getRunningModules(serverInfo, remote, clientSide, serverName);
    }

    /**
     * Check if a plugin with a given name has already been deployed.
     * @param serverInfo WebLogic connection information.
     * @param appName target application name.
     * @param remote does the server have remote access.
     * @param clientSide client-side flag passed on to the deployer.
     * @param serverName name of the target server.
     * @throws Exception if anything goes wrong.
     */
    public final boolean isPluginDeployed(AppServerInfo serverInfo, String appName, boolean remote, 
    		boolean clientSide, String serverName) 
    			throws Exception {
        // Deployed means the running-module map holds a non-null entry under exactly this name.
        return getRunningModule(serverInfo, remote, clientSide, serverName).get(appName) != null;
    }

    /**
     * Writes one multi-line info block per automator for registration; the receiver part depends
     * on whether the automator is internal and, if so, on its automator type and event type.
     */
    private void logAutomatorForRegistry(AutomatorInfo aInfo, String namespace, String version) {
        if (LOG.isInfoEnabled()) {
            StringBuilder buff = new StringBuilder();
            buff.append(SystemUtils.LINE_SEPARATOR);
            buff.append("\tnamespace/version: " + namespace + "/" + version + SystemUtils.LINE_SEPARATOR);
            buff.append("\tautomator type: " + aInfo.getAutomatorType() + SystemUtils.LINE_SEPARATOR);
            buff.append("\tplugin JNDI name: " + aInfo.getPluginJndiName() + SystemUtils.LINE_SEPARATOR);
            buff.append("\tplugin class name: " + aInfo.getPluginClassName() + SystemUtils.LINE_SEPARATOR);
            buff.append("\trun plugin as: " + aInfo.getRunAs() + SystemUtils.LINE_SEPARATOR);
            buff.append("\treceiver:" + SystemUtils.LINE_SEPARATOR);
            if (aInfo.isInternalReceiver()) {
                // Task automators are checked first by type, so their event type is never
                // consulted here.
                if ("taskAutomator".equals(aInfo.getAutomatorType())) {
                    buff.append("\t\ttype: internal (task event)" + SystemUtils.LINE_SEPARATOR);
                    buff.append("\t\ttask mnemonic: " + aInfo.getMnemonic() + SystemUtils.LINE_SEPARATOR);
                } else if (AutomatorInfo.EventType.SYSTEM.equals(aInfo.getEventType())) {
                    buff.append("\t\ttype: internal (system notification)" + SystemUtils.LINE_SEPARATOR);
                    buff.append("\t\tnotification mnemonic: " + aInfo.getMnemonic() + SystemUtils.LINE_SEPARATOR);
                } else if (AutomatorInfo.EventType.TASK.equals(aInfo.getEventType())) {
                    buff.append("\t\ttype: internal (task notification)" + SystemUtils.LINE_SEPARATOR);
                    buff.append("\t\ttask mnemonic: " + aInfo.getMnemonic() + SystemUtils.LINE_SEPARATOR);
                    buff.append("\t\ttask state: " + aInfo.getTaskState() + SystemUtils.LINE_SEPARATOR);
                } else if (AutomatorInfo.EventType.ORDER.equals(aInfo.getEventType())) {
                    buff.append("\t\ttype: internal (order notification)" + SystemUtils.LINE_SEPARATOR);
                    buff.append("\t\ttype: order type: " + aInfo.getOrderType() + SystemUtils.LINE_SEPARATOR);
                    buff.append("\t\ttype: order source: " + aInfo.getOrderSource() + SystemUtils.LINE_SEPARATOR);
                    buff.append("\t\ttype: order milestone: " + aInfo.getOrderMilestone() + SystemUtils.LINE_SEPARATOR);
                }
            } else {
                // External receivers report their JMS source and selector instead of a mnemonic.
                buff.append("\t\ttype: external" + SystemUtils.LINE_SEPARATOR);
                buff.append("\t\tJMS source: " + aInfo.getReceiveDestination().getJNDIName() + SystemUtils.LINE_SEPARATOR);
                buff.append("\t\tmessage [property|body] selector: " + aInfo.getPropertySelector() + SystemUtils.LINE_SEPARATOR);
            }
            LOG.info(buff.toString());
        }
    }

    /**
     * Stores WebLogic connection information.
     */
    public class AppServerInfo {
        /**
         * Parsed once in the constructor, so a malformed address fails at construction with
         * URISyntaxException rather than on first use.
         */
        private final URI uri;
        private final String user;
        private final String password;
        /**
         * Has a getter but no setter in this class, so it keeps whatever value it holds from
         * construction.
         */
        private String clusterUrl;

        /**
         * Constructor for AppServerInfo.
         * @param uri server URI, eg t3://host_name:port
         * @param user WebLogic admin user name.
         * @param password WebLogic admin password.
         * @throws URISyntaxException
         */
        public AppServerInfo(String uri, String user, String password) throws URISyntaxException {
            this.uri = new URI(uri);
            this.user = user;
            this.password = password;
        }

        public URI getUri() {
            return uri;
        }

        public String getUser() {
            return user;
        }

        public String getPassword() {
            return password;
        }
        
        public String getClusterUrl() {
        	return clusterUrl;
        }
    }

    /**
     * Utility Namespace Context.
     */
    class AutomationMapContext implements NamespaceContext {

        /**
         * The map namespace is bound to the prefix am, which is the one used in
         * XPATH_EXT_RECEIVER.
         */
        private static final String AUTOMATION_MAP_PREFIX = "am";
        private static final String AUTOMATION_MAP_NAMESPACE =
            "http://www.metasolv.com/OMS/AutomationMap/2001/11/23";
        private static final String XSI_PREFIX = "xsi";
        private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
        private static final String XML_PREFIX = "xml";

        /**
         * Get the namespace URI associated with the prefix.
         * 
         * @see javax.xml.namespace.NamespaceContext#getNamespaceURI(java.lang.String)
         */
        @Override
        public String getNamespaceURI(String prefix) {
            // Throwing on a null prefix follows the NamespaceContext contract.
            if (prefix == null){
                throw new NullPointerException("Null prefix");
            } else if (AUTOMATION_MAP_PREFIX.equals(prefix)) {
                return AUTOMATION_MAP_NAMESPACE;
            } else if (XSI_PREFIX.equals(prefix)) {
                return XSI_NAMESPACE;
            } else if (XML_PREFIX.equals(prefix)) {
                return "http://www.w3.org/XML/1998/namespace";
            }
            // Any other prefix is treated as unbound.
            return "";
        }

        /**
         * Get the prefix corresponding to the namespace URI.
         * 
         * @param namespaceURI The namespace URI.
         *
         * @see javax.xml.namespace.NamespaceContext#getPrefix(java.lang.String)
         *
         */
        @Override
        public String getPrefix(String namespaceURI) {
            // This context serves only prefix-to-URI lookups; reverse lookups throw.
            throw new UnsupportedOperationException();
        }

        /**
         * Get the iterator of all prefixes that are bound to the specified Namespace
         *
         * @see javax.xml.namespace.NamespaceContext#getPrefixes(java.lang.String)
         *
         */
        @Override
        public Iterator<String> getPrefixes(String val) {
            // Listing prefixes for a URI is likewise unsupported and always throws.
            throw new UnsupportedOperationException();
        }
    }

}
