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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileObject;

public class Cartridge implements HTMLOptionValue, Serializable, CartridgeDef {

  private static final int MAX_COPYRIGHT_LINE = 4;

  private static final int CONFIG_CARTRIDGE_NAME_COL_SIZE = 70;

  private static final int CONFIG_CARTRIDGE_VERSION_COL_SIZE = 20;

  private static final int CONFIG_CARTRIDGE_IS_DEFAULT_COL_SIZE = 10;

  private static final int CONFIG_CARTRIDGE_DEPLOY_DATE_COL_SIZE = 24;

  private static final int CONFIG_CARTRIDGE_BUILDID_COL_SIZE = 14;

  private static final int CONFIG_CARTRIDGE_COPYRIGHT_MESSAGES = 60;

  private static int MAX_CONFIG_LINE_SIZE = CONFIG_CARTRIDGE_NAME_COL_SIZE + CONFIG_CARTRIDGE_VERSION_COL_SIZE
      + CONFIG_CARTRIDGE_IS_DEFAULT_COL_SIZE + CONFIG_CARTRIDGE_DEPLOY_DATE_COL_SIZE
      + CONFIG_CARTRIDGE_BUILDID_COL_SIZE + CONFIG_CARTRIDGE_COPYRIGHT_MESSAGES;


  private static Log log =
      LogFactory.getLog(com.brivanex.oms.model.Cartridge.class);

	private static final long serialVersionUID = 4480173758753715426L;
	private final String description;
    private final String mnemonic;
    private final long id;
    private final String version;
    private final Timestamp timeStamp;
    private final boolean isDefaultVer;
    private final String checksum;
    private final String buildId;
    
    /** thread-safe caching of hashCode */
    private transient volatile int hashCode;
    
    /**
     * Rejects a negative id or a null mnemonic with IllegalArgumentException; every other
     * argument, description and version included, is stored as given and may be null.
     */
    public Cartridge(final String mnemonic, final String description, final long id, final String version, final Timestamp timeStamp, final boolean isDefaultVer, final String checksum, final String buildId){
        if (id < 0) {
            throw new IllegalArgumentException("ID cannot be < 0");
        }
        if (mnemonic == null) {
            throw new IllegalArgumentException("mnemonic cannot be null");
        }
        this.mnemonic = mnemonic;
        this.description = description;
        this.id = id;
        this.version = version;
        this.timeStamp = timeStamp;
        this.isDefaultVer = isDefaultVer;
        this.checksum = checksum;
        this.buildId = buildId;
    }
    
    public Cartridge(final String mnemonic, final String description, final long id, final String version, final Timestamp timeStamp, final boolean isDefaultVer){
        // Checksum becomes null and the build id the literal "NO_BUILD_ID", which is what the
        // release table then shows in its Build Id column.
        this(mnemonic, description, id, version, timeStamp, isDefaultVer, null, "NO_BUILD_ID");
    }

    public String getMnemonic() {
        return this.mnemonic;
    }
    
    
    public long getID() {
        return this.id;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * The locale is ignored, so every locale gets the same description.
     */
    public String getDescription(final Locale locale) {
        return getDescription();
    }

	public String getVersion() {
		return this.version;
	}
	
	public Date getTimeStamp(){
		return this.timeStamp;
	}
	
    public boolean isDefaultVersion() {
		return this.isDefaultVer;
	}

    
    /**
     * The id as a decimal string, e.g. id 42 gives "42"; this is the value HTMLOptionValue callers
     * receive.
     */
    public String getValue() {
        return String.valueOf(getID());
    }
    

    
    /**
     * Only the id is compared, matching hashCode, so cartridges with the same id but a different
     * mnemonic or version are equal, and so are a CompositeCartridge and a plain Cartridge sharing
     * an id.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof Cartridge) {
            final Cartridge compare = (Cartridge) obj;
            if (compare.getID() == getID()) {
                return true;
            }
        }
        return false;
    }
    
    
    @Override
    public int hashCode() {
        // Zero marks "not yet computed"; the field is transient, so it is recomputed after
        // deserialization, and concurrent first calls just compute the same value. Example: id 5
        // gives 37*17 + 5 = 634.
        if (hashCode == 0) {
            int result = 17;
            // XOR of the high and low 32 bits folds the long id into an int, the same folding
            // Long.hashCode uses.
            result = 37 * result + (int)(id ^ (id >>> 32));
            hashCode = result;
        }
        return hashCode;
    }
    
    @Override
    public String toString() {
        return this.description+" ["+this.mnemonic+"/"+this.version+" ("+this.id+")]";
    }

	/**
	 * @return the checksum for this cartridge, may be <i>null</i>
	 */
	public String getCheckSum() {
		return this.checksum;
	}

	/** 
	 * @return the buildId
	 */
	public String getBuildId() {
		return this.buildId;
	}
	
	
	/**
	 * util method to echo cartridge information
	 * @param cartridges
	 */
	public static void echoCartridgeReleaseInfo( 
			final Set<CartridgeDef> cartridges ){
		
		
		StringBuilder buf = new StringBuilder(MAX_CONFIG_LINE_SIZE);
		
		buf.append(SystemUtils.LINE_SEPARATOR);
		buf.append(SystemUtils.LINE_SEPARATOR);
		buf.append(StringUtils.repeat("*", MAX_CONFIG_LINE_SIZE)
				+ SystemUtils.LINE_SEPARATOR);
		buf.append("Cartridges Deployment Information"
				+ SystemUtils.LINE_SEPARATOR);
		buf.append(StringUtils.repeat("*", MAX_CONFIG_LINE_SIZE)
				+ SystemUtils.LINE_SEPARATOR);


		// header
		buf.append(StringUtils.rightPad("Cartridge Namespace",
				CONFIG_CARTRIDGE_NAME_COL_SIZE));
		
		buf.append(StringUtils.rightPad("Version",
				CONFIG_CARTRIDGE_VERSION_COL_SIZE));
		
		buf.append(StringUtils
				.rightPad("Default", CONFIG_CARTRIDGE_IS_DEFAULT_COL_SIZE));
		
		buf.append(StringUtils.rightPad("Deployment Date",
				CONFIG_CARTRIDGE_DEPLOY_DATE_COL_SIZE));
		
		buf.append(StringUtils.rightPad("Build Id",
				CONFIG_CARTRIDGE_BUILDID_COL_SIZE));
		
		
		buf.append("Copyright" + SystemUtils.LINE_SEPARATOR);

		
		// format ----------- ----------------- -------- ------------------- ------------ ..
		buf.append(StringUtils.repeat("-", CONFIG_CARTRIDGE_NAME_COL_SIZE - 1));
		// Each dash run is one shorter than its column and followed by a space, so run plus
		// separator fills exactly that column's width.
		buf.append(" ");
		buf.append(StringUtils.repeat("-", CONFIG_CARTRIDGE_VERSION_COL_SIZE - 1));
		buf.append(" ");
		buf.append(StringUtils.repeat("-", CONFIG_CARTRIDGE_IS_DEFAULT_COL_SIZE - 1));
		buf.append(" ");
		buf.append(StringUtils.repeat("-", CONFIG_CARTRIDGE_DEPLOY_DATE_COL_SIZE - 1));
		buf.append(" ");
		buf.append(StringUtils.repeat("-", CONFIG_CARTRIDGE_BUILDID_COL_SIZE - 1));
		buf.append(" ");
		buf.append(StringUtils.repeat("-", CONFIG_CARTRIDGE_COPYRIGHT_MESSAGES - 1));
		buf.append(SystemUtils.LINE_SEPARATOR);

		// we want to display the modules in a predictable alphabetic order so lets
		// store them in a tree map using the mnemonic.version as the tree key
		
		Map<String, CartridgeDef> sortedCartridges = new TreeMap<String, CartridgeDef>();
		// Keys are mnemonic + "." + version compared as plain strings, so version "1.10" sorts
		// before "1.9"; entries that produce the same key keep only the last one iterated.
		for (CartridgeDef cartridge : cartridges) {
			StringBuilder keyBuilder = new StringBuilder();
			keyBuilder.append(cartridge.getMnemonic());
			keyBuilder.append(".");
			keyBuilder.append(cartridge.getVersion());
			sortedCartridges.put(keyBuilder.toString(), cartridge);
		}

		// Uses the default pattern and symbols of the JVM's default locale, so the date text
		// depends on that locale.
		SimpleDateFormat dateFormator = new SimpleDateFormat();

		for (String key : sortedCartridges.keySet()) {
			CartridgeDef cartridge = sortedCartridges.get(key);
			long solutionCtxId = cartridge.getID();
			String name = cartridge.getMnemonic();
			String version = cartridge.getVersion();
			String isDefault = (cartridge.isDefaultVersion() ? "Y" : "N");
			String deploymentDate = dateFormator.format(cartridge
					.getTimeStamp());
			String buildId = cartridge.getBuildId();
			String buildReleaseVersion = "N/A";
			String copyright = "N/A";

			// Get information from the cartridge properties
			SolutionContext sctx = null;
			try {
				// The solution context is entered before the URI resolution below; the finally
				// block exits it even when a later step fails, passing null if entering itself
				// threw.
				sctx = SolutionContext.enterSolutionContext(Long.valueOf(solutionCtxId));

				// Builds <model root><name>/<version>/resources/<name>.properties; e.g. name ord
				// and version 2.0 give <root>ord/2.0/resources/ord.properties.
				StringBuffer propertyFileUrlBuf = new StringBuffer();
				propertyFileUrlBuf.append(ModelResourceEntityProvider
						.getModelRootUri());
				propertyFileUrlBuf.append(name).append("/");
				propertyFileUrlBuf.append(version).append("/resources/");
				propertyFileUrlBuf.append(name).append(".properties");
				

    			CatalogModuleUriResolver urlResolver = CatalogModuleUriResolver.getSystemCatalogUriResolver();
				
				FileObject propertyFileObject = urlResolver
						.safeResolveUriAsFileObject(propertyFileUrlBuf.toString());
				if (propertyFileObject.exists()){
				    
					Properties props = new Properties();
					try (InputStream stream = propertyFileObject.getContent()
							.getInputStream()) {
						props.load(stream);
					}
					copyright = props.getProperty(
							"cartridge.copyright",
							"Unknown Copyright.");
					buildReleaseVersion = props.getProperty(
							"build.version",
							"Unknown");
				}

				buf.append(StringUtils.rightPad(name,
						CONFIG_CARTRIDGE_NAME_COL_SIZE));


				// This column shows build.version from the properties, not getVersion(). Values
				// over 20 characters are cut to 19 so a space remains before the next column; e.g.
				// a 25-character value prints its first 19 characters plus one space.
				buf.append(StringUtils.rightPad(
						(buildReleaseVersion.length() <= CONFIG_CARTRIDGE_VERSION_COL_SIZE )
						? buildReleaseVersion 
						: buildReleaseVersion.substring(0, CONFIG_CARTRIDGE_VERSION_COL_SIZE - 1), 
						CONFIG_CARTRIDGE_VERSION_COL_SIZE));
				
				//DEFAULT COL
				buf.append(StringUtils.rightPad(isDefault.toString(),
						CONFIG_CARTRIDGE_IS_DEFAULT_COL_SIZE));
				
				//DEPLOYMENT DATE
				buf.append(StringUtils.rightPad(deploymentDate,
						CONFIG_CARTRIDGE_DEPLOY_DATE_COL_SIZE));
				
				//BUILD ID
				buf.append(StringUtils.rightPad(buildId,
						CONFIG_CARTRIDGE_BUILDID_COL_SIZE));
				
				// format the copyright message into 4 line max of 60 characters
				String[] copyrightwords = copyright.split(" ");
				List<String> copyrightLines = new ArrayList<String>();
				StringBuilder line = new StringBuilder("");
				for (String word : copyrightwords) {
					// Checked before each word, so once four lines exist the next word produces a
					// fifth "..." line and the rest of the text is dropped.
					if (copyrightLines.size() >= MAX_COPYRIGHT_LINE) {
						copyrightLines.add("...");
						break;
					}
					if (line.length() + word.length() + 1 > CONFIG_CARTRIDGE_COPYRIGHT_MESSAGES) {
						// line is full, so lets close it off
						copyrightLines.add(line.toString());
						line = new StringBuilder("");
					}
					if (line.length() > 0) {
						line.append(" ").append(word);
					} else {
						line.append(word);
					}
					if (word.endsWith(".")) {
						// got the full sentence, so lets end the line
						copyrightLines.add(line.toString());
						line = new StringBuilder("");
					}
				}
				// Flushes trailing words that neither filled a line nor ended with a period.
				if (line.length() > 0)
					copyrightLines.add(line.toString());
					
				for (int i = 0; i < copyrightLines.size(); i++) {
					String copyrightLine = copyrightLines.get(i);
					if (i == 0) {
						buf.append(copyrightLine + SystemUtils.LINE_SEPARATOR);
					} else {
						buf.append(StringUtils.repeat(" ", MAX_CONFIG_LINE_SIZE - CONFIG_CARTRIDGE_COPYRIGHT_MESSAGES));
						buf.append(copyrightLine + SystemUtils.LINE_SEPARATOR);
					}
				}

			} catch (Exception e) {
				// A failure in this cartridge's lookup or formatting is logged as a warning and
				// the loop moves on; columns already appended for this row stay in the buffer, so
				// the row may be partial or absent.
				log.warn("Unable to get cartridge release information for cartridge("
						+ name + " " + version + ")", e);
			} finally {
	            SolutionContext.exitSolutionContext(sctx);
			}
		}

		buf.append(SystemUtils.LINE_SEPARATOR);

		// The table is built even when info is disabled, but it is logged only as one message so
		// its lines stay together.
		if (log.isInfoEnabled()) {
			log.info(buf.toString());
		}

	}

    
}
