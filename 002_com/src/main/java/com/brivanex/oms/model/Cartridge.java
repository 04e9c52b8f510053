package com.brivanex.oms.model;

import java.io.InputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.HTMLOptionValue;
import oracle.communications.ordermanagement.model.base.ModelResourceEntityProvider;
import oracle.communications.ordermanagement.rule.CatalogModuleUriResolver;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileObject;

/**
 * A cartridge handles a particular aspect of order lifecycle for a specific
 * business process.
 */
public class Cartridge implements HTMLOptionValue, Serializable, CartridgeDef {

	private static final int MAX_COPYRIGHT_LINE = 4;

	private static final int CONFIG_CARTRIDGE_NAME_COL_SIZE   = 70;
  private static final int CONFIG_CARTRIDGE_VERSION_COL_SIZE = 20;
  private static final int CONFIG_CARTRIDGE_IS_DEFAULT_COL_SIZE = 10;
  private static final int CONFIG_CARTRIDGE_DEPLOY_DATE_COL_SIZE = 24;
  private static final int CONFIG_CARTRIDGE_BUILDID_COL_SIZE = 14;
  private static final int CONFIG_CARTRIDGE_COPYRIGHT_MESSAGES = 60;
  private static int MAX_CONFIG_LINE_SIZE = 198;

  private static Log log = LogFactory.getLog(Cartridge.class);
  
  private static final long serialVersionUID = 4480173758753715426L;
  
  private final String description;
  private final String mnemonic;
  private final long id;
  private final String version;
  private final Timestamp timeStamp;
  private final boolean isDefaultVer;
  
  private final String checksum;
  private final String buildId;
  private final Timestamp lastUpdate;
  private final CartridgeType cartridgeType;
  private final String copyright;
  private final String license;
  private final String vendor;
  private final String targetApplication;
  
  /**
   * Cached hash code calculated from the cartridge ID. 
   */
  private volatile transient int hashCode;
  
  /**
   * Full constructor.
   * @param mnemonic Cartridge mnemonic
   * @param description Cartridge description
   * @param id
   * @param version
   * @param timeStamp
   * @param isDefaultVer
   */
  public Cartridge(String mnemonic, String description, long id, String version, Timestamp timeStamp, boolean isDefaultVer, 
      String checksum, String buildId, Timestamp lastUpdate, CartridgeType  cartridgeType, String copyright, String license, String vendor, String targetApplication){
    super();
    // ID and mnemonic are the only values checked. Every other field may be null.
    if (id < 0) {
      throw new IllegalArgumentException("ID cannot be < 0");
    } else if (mnemonic == null) {
      throw new IllegalArgumentException("mnemonic cannot be null");
    } else {
      this.mnemonic = mnemonic;          
      this.description = description;
      this.id = id;
      this.version = version;
      this.timeStamp = timeStamp;
      this.isDefaultVer = isDefaultVer;
      this.checksum = checksum;
      this.buildId = buildId;
      this.cartridgeType = cartridgeType;
      this.lastUpdate = lastUpdate;
      this.copyright = copyright;
      this.license = license;
      this.vendor = vendor;
      this.targetApplication = targetApplication;
    }    
  }


  
  
  public Cartridge(String mnemonic, String description, long id, String version, Timestamp timeStamp, boolean isDefaultVer) {
	  // Build ID defaults to "NO_BUILD_ID" so the release banner always has a value for that
	  // column. Every other optional field is null.
	  this(mnemonic, description, id, version, timeStamp, isDefaultVer, null, "NO_BUILD_ID", null, null, null, null, null, null);
  }
  
  /**
   * Returns the mnemonic for this cartridge. This mnemonic can be used to
   * reference properties, candidates, rules etc. in the metadata. It
   * <b>must</b> be the same for all versions of the cartridge to avoid
   * requiring code modifications when switching to a new version.
   * 
   * @return the mnemonic for this cartridge
   */
  public String getMnemonic() {
    return mnemonic;
  }

  /**
   * Returns the metadata ID of this cartridge. This ID is unique within the
   * environment (database).
   * 
   * @return the metadata ID of this cartridge
   */
  public long getID() {
    return id;
  }

  /**
   * Gets the description for this cartridge.
   * @return the description for this cartridge
   */
  public String getDescription() {
    return description;
  }

  /**
   * Returns the description for this cartridge; the locale is ignored.
   */
  public String getDescription(Locale locale) {
    return getDescription();
  }

  /**
   * Gets the version of this cartridge.
   * 
   * @return the version of this cartridge
   */
  public String getVersion() {
    return version;
  }

  /**
   * Gets the time stamp for this cartridge, which is when this version of
   * the cartridge was deployed.
   * 
   * @return the time stamp for this cartridge, which is when this version of
   *         the cartridge was deployed
   */
  public Date getTimeStamp() {
    return timeStamp;
  }

  /**
   * Returns <code>true</code> if this cartridge is the default version for
   * it's Mnemonic.
   * 
   * @return <code>true</code> if this cartridge is the default version for
   *         it's Mnemonic
   */
  public boolean isDefaultVersion() {
    return isDefaultVer;
  }

  /**
   * Returns the cartridge ID as a string.
   */
  public String getValue() {
    return String.valueOf(getID());
  }

  /**
   * Compares this cartridge to the specified object. The result is <code>true</code> if and only if
   * the argument is a {@link Cartridge} object with the same ID.
   * 
   * @param obj the object to compare with
   * 
   * @return <code>true</code> if the objects are the same
   */
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (obj instanceof Cartridge) {
      Cartridge compare = (Cartridge) obj;
      // Equality uses only the ID, so two versions of one mnemonic are different, while equal IDs
      // with different data are equal.
      return compare.getID() == getID();
    }
    
    return false;
  }

  public int hashCode() {
	  // Zero means not yet computed. If the real hash is zero, it is recomputed on each call,
	  // which still gives the same result.
	  if (hashCode == 0) {
		  int result = 17;
		  
		  // Folds the high 32 bits of the long ID into the low bits, in the same way Long.hashCode
		  // does.
		  result = 37*result + (int)(id ^ (id >>> 32));
		  
		  hashCode = result;
	  }
	  return hashCode;
  }

  public String toString() {
    return description + " [" + mnemonic + "/" + version + " (" + id + ")]";
  }
  
  public String getCheckSum(){
    return checksum;
  }

  public String getBuildId(){
    return buildId;
  }
  
  public Date getLastUpdate(){
    return lastUpdate;
  }
  
  public CartridgeType getCartridgeType() {
	  return cartridgeType;
  }
  
  public String getCopyright(){
    return copyright;
  }
  
  public String getLicense(){
    return license;
  }

  public String getVendor(){
    return vendor;
  }
  
  public String getTargetApplication(){
    return targetApplication;
  }

  
  /**
   * Writes a fixed-width table of deployed cartridges to the info log. A cartridge whose details
   * cannot be read is logged as a warning, and its row may be partly written or left out.
   */
  public static void echoCartridgeReleaseInfo(Set<CartridgeDef> cartridges){
      
      StringBuilder buf =  new StringBuilder(MAX_CONFIG_LINE_SIZE);

      buf.append(SystemUtils.LINE_SEPARATOR);
      buf.append(SystemUtils.LINE_SEPARATOR);
      buf.append(StringUtils.repeat("*", MAX_CONFIG_LINE_SIZE)+SystemUtils.LINE_SEPARATOR);
      buf.append("Cartridges Deployment Information"+SystemUtils.LINE_SEPARATOR);
      buf.append(StringUtils.repeat("*", MAX_CONFIG_LINE_SIZE)+SystemUtils.LINE_SEPARATOR);
      buf.append(StringUtils.rightPad("Cartridge Namespace", CONFIG_CARTRIDGE_NAME_COL_SIZE));
      buf.append(StringUtils.rightPad("Version", CONFIG_CARTRIDGE_VERSION_COL_SIZE));
      buf.append(StringUtils.rightPad("Default", CONFIG_CARTRIDGE_IS_DEFAULT_COL_SIZE));
      buf.append(StringUtils.rightPad("Deployment Date", CONFIG_CARTRIDGE_DEPLOY_DATE_COL_SIZE));
      buf.append(StringUtils.rightPad("Build Id", CONFIG_CARTRIDGE_BUILDID_COL_SIZE));
      buf.append("Copyright" + SystemUtils.LINE_SEPARATOR);
      buf.append(StringUtils.repeat("-", CONFIG_CARTRIDGE_NAME_COL_SIZE-1));
      buf.append(" ");
      buf.append(StringUtils.repeat("-", CONFIG_CARTRIDGE_VERSION_COL_SIZE-1));
      buf.append(" ");
      buf.append(StringUtils.repeat("-", CONFIG_CARTRIDGE_IS_DEFAULT_COL_SIZE-1));
      buf.append(" ");
      buf.append(StringUtils.repeat("-", CONFIG_CARTRIDGE_DEPLOY_DATE_COL_SIZE-1));
      buf.append(" ");
      buf.append(StringUtils.repeat("-", CONFIG_CARTRIDGE_BUILDID_COL_SIZE-1));
      buf.append(" ");
      buf.append(StringUtils.repeat("-", CONFIG_CARTRIDGE_COPYRIGHT_MESSAGES-1));
      buf.append(SystemUtils.LINE_SEPARATOR);
      

	    /*
	     * Sorts cartridges before output to use human readable view
	     * Maps is sorted by mnemonic and version
	     */
      Map<String, CartridgeDef> sortedCartridges = new TreeMap<String, CartridgeDef>();
	    
      // The key is mnemonic + "." + version, sorted as text. Because of this, "10" sorts before
      // "9", and two cartridges with the same key keep only the last one.
      for (CartridgeDef cartridge : cartridges) {
	    StringBuilder keyBuilder = new StringBuilder();
	    keyBuilder.append(cartridge.getMnemonic());
	    keyBuilder.append(".");
	    keyBuilder.append(cartridge.getVersion());
	    sortedCartridges.put(keyBuilder.toString(), cartridge);
	  }
      
      SimpleDateFormat dateFormator = new SimpleDateFormat();

      for (String key : sortedCartridges.keySet()) {
      
        CartridgeDef cartridge = sortedCartridges.get(key);
        long solutionCtxId = cartridge.getID();
        String name = cartridge.getMnemonic();
        String version = cartridge.getVersion();
        String isDefault = cartridge.isDefaultVersion()?"Y":"N";
        String deploymentDate = dateFormator.format(cartridge.getTimeStamp());
        String buildId = cartridge.getBuildId();

        String buildReleaseVersion = "N/A";
        String copyright = "N/A";
        SolutionContext sctx = null;
        try {
          // A solution context is entered for each cartridge. It is always exited in finally, even
          // when sctx is null because entering failed.
          sctx=SolutionContext.enterSolutionContext(Long.valueOf(solutionCtxId));
           
           StringBuffer propertyFileUrlBuf = new StringBuffer();
           propertyFileUrlBuf.append(ModelResourceEntityProvider.getModelRootUri());
           propertyFileUrlBuf.append(name).append("/");
           propertyFileUrlBuf.append(version).append("/resources/");
           propertyFileUrlBuf.append(name).append(".properties");
           CatalogModuleUriResolver urlResolver = CatalogModuleUriResolver.getSystemCatalogUriResolver();
           FileObject propertyFileObject = urlResolver.safeResolveUriAsFileObject(propertyFileUrlBuf.toString());         
            if (propertyFileObject.exists()){
            InputStream stream = propertyFileObject.getContent().getInputStream();

            Properties props = new Properties();
            try {
                props.load(stream);
            } finally {
                IOUtils.closeQuietly(stream);
            }

            copyright = props.getProperty("cartridge.copyright","Unknown Copyright.");
            buildReleaseVersion = props.getProperty("build.version","Unknown");
          }
          // cartridge name column size fixed to 70 symbols in any case
          buf.append(StringUtils.rightPad(name, CONFIG_CARTRIDGE_NAME_COL_SIZE));
          // A version longer than 20 characters is cut to 19, leaving at least one space before
          // the next column.
          buf.append(StringUtils.rightPad(buildReleaseVersion.length() <= CONFIG_CARTRIDGE_VERSION_COL_SIZE ? buildReleaseVersion : buildReleaseVersion.substring(0, CONFIG_CARTRIDGE_VERSION_COL_SIZE - 1), CONFIG_CARTRIDGE_VERSION_COL_SIZE));
          buf.append(StringUtils.rightPad(isDefault.toString(), CONFIG_CARTRIDGE_IS_DEFAULT_COL_SIZE));
          buf.append(StringUtils.rightPad(deploymentDate, CONFIG_CARTRIDGE_DEPLOY_DATE_COL_SIZE));
          // A null build ID is padded to 14 spaces.
          buf.append(StringUtils.rightPad(buildId, CONFIG_CARTRIDGE_BUILDID_COL_SIZE));
          String[] copyrightwords = copyright.split(" ");
          List<String> copyrightLines = new ArrayList<String>();
          StringBuilder line = new StringBuilder("");
          for (String word : copyrightwords) {
        	if (copyrightLines.size() >= MAX_COPYRIGHT_LINE) {
        		copyrightLines.add("...");
        		break;
        	}
            // Word wrap at 60 columns, counting the joining space. A single word longer than 60 is
            // placed on its own line without being split.
            if (line.length() + word.length() + 1 > CONFIG_CARTRIDGE_COPYRIGHT_MESSAGES) {
              copyrightLines.add(line.toString());
              line = new StringBuilder("");
            }
            if (line.length() > 0) {
              line.append(" ").append(word);
            } else
              line.append(word);
            // A word ending in "." ends a line, so each sentence starts on a new line.
            if (word.endsWith(".")) {
              copyrightLines.add(line.toString());
              line = new StringBuilder("");
            }
          }
          if (line.length() > 0)
            copyrightLines.add(line.toString());
          for (int i = 0; i < copyrightLines.size(); i++) {
            String copyrightLine = copyrightLines.get(i);
            if (i == 0) 
              buf.append(copyrightLine + SystemUtils.LINE_SEPARATOR);
            else {
              buf.append(StringUtils.repeat(" ", MAX_CONFIG_LINE_SIZE - CONFIG_CARTRIDGE_COPYRIGHT_MESSAGES));
              buf.append(copyrightLine + SystemUtils.LINE_SEPARATOR);
            }
          }
        } catch (Exception e) {
        	log.warn("Unable to get cartridge release information for cartridge("+name+" "+version+")", e);
        } finally {
          SolutionContext.exitSolutionContext(sctx);
        }
      }
      buf.append(SystemUtils.LINE_SEPARATOR);
      if (log.isInfoEnabled()) {
        log.info(buf.toString());    
      }
      
    }

  public static boolean isStandaloneCartridge(long cartridgeId){
    // A cartridge is standalone only if it references no cartridge and no cartridge references it.
    List<Long> refCarts = SolutionContext.getSolutionContextServicesProvider().getReferencedCartridges(cartridgeId);
    List<Long> refbyCarts = SolutionContext.getSolutionContextServicesProvider().getReferencedByCartridges(cartridgeId);
    boolean ret = false;
    if (refCarts.isEmpty() && refbyCarts.isEmpty())
      ret = true;
    
    return ret;
  }
}
