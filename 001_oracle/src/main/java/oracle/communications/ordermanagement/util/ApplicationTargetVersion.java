package oracle.communications.ordermanagement.util;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class ApplicationTargetVersion.
 *
 */
public class ApplicationTargetVersion implements Comparable<ApplicationTargetVersion>, Serializable {

	private static final Log LOG = LogFactory.getLog(ApplicationTargetVersion.class);

	private static final long serialVersionUID = -4434103808327589707L;

    /**
     * The Constant DEFAULT_DELIMITER.
     */
    public static final String DEFAULT_DELIMITER = ".";

    /**
     * The delimiter.
     */
    private transient String delimiter = DEFAULT_DELIMITER;

    /**
     * The release segments maint.
     */
    private final static int RELEASE_SEGMENTS_MAINT = 3;

    /**
     * The release segments efix.
     */
    private final static int RELEASE_SEGMENTS_EFIX = 5;

    /**
     * The major.
     */
    public BigInteger major;

    /**
     * The minor.
     */
    public BigInteger minor;

    /**
     * The maintenance.
     */
    public BigInteger maintenance;

	/**
	 * Instantiates a new application target version.
	 *
	 * @param major
	 *            the major
	 * @param minor
	 *            the minor
	 * @param maintenance
	 *            the maintenance
	 */
    public ApplicationTargetVersion(int major, int minor, int maintenance) {
        setMajor(BigInteger.valueOf(major));
        setMinor(BigInteger.valueOf(minor));
        setMaintenance(BigInteger.valueOf(maintenance));
    }

    /**
     * Gets the major.
     *
     * @return the major
     */
    public BigInteger getMajor() {
        return major;
    }

    /**
     * Sets the major.
     *
     * @param major
     *            the major to set
     */
    public void setMajor(BigInteger major) {
        this.major = major;
    }

    /**
     * Gets the minor.
     *
     * @return the minor
     */
    public BigInteger getMinor() {
        return minor;
    }

    /**
     * Sets the minor.
     *
     * @param minor
     *            the minor to set
     */
    public void setMinor(BigInteger minor) {
        this.minor = minor;
    }

    /**
     * Gets the maintenance.
     *
     * @return the maintenance
     */
    public BigInteger getMaintenance() {
        return maintenance;
    }

    /**
     * Sets the maintenance.
     *
     * @param maintenance
     *            the maintenance to set
     */
    public void setMaintenance(BigInteger maintenance) {
        this.maintenance = maintenance;
    }

    /**
     * Gets the delimiter.
     *
     * @return the delimiter
     */
    public String getDelimiter() {
        return delimiter;
    }

    /**
     * Sets the delimiter.
     *
     * @param delimiter
     *            the delimiter to set
     */
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

	@Override
	public int compareTo(ApplicationTargetVersion o) {
		// A null argument compares as equal (0), so this ordering does not rank null before or
		// after any version.
		int returnValue = 0;
		if (o != null) {
			BigInteger major1 = getMajor();
			BigInteger major2 = o.getMajor();
			// Fields are compared in order major, minor, maintenance; a null field in either
			// object throws NullPointerException.
			int majorCompare = major1.compareTo(major2);
			if (majorCompare == 0) {
				BigInteger minor1 = getMinor();
				BigInteger minor2 = o.getMinor();
				int minorCompare = minor1.compareTo(minor2);
				if (minorCompare == 0) {
					BigInteger maintenace1 = getMaintenance();
					BigInteger maintenace2 = o.getMaintenance();
					returnValue = maintenace1.compareTo(maintenace2);
				} else {
					returnValue = minorCompare;
				}
			} else {
				returnValue = majorCompare;
			}
		}
		return returnValue;
	}

	/**
	 *
	 * Parses the target version.
	 *
	 * @param targetVersion
	 *            the target version
	 * @return the Application target version
	 */
	public static ApplicationTargetVersion parseTargetVersion(String targetVersion) {
		ApplicationTargetVersion cartridgeTargetVersion = null;
		try {
			// Validation accepts three to five numeric segments, but only the first three are
			// parsed; for "7.3.1.2.4" the result is 7.3.1 and the last two segments are ignored.
			if (isValidTargetVersion(targetVersion, ApplicationTargetVersion.DEFAULT_DELIMITER)) {
				StringTokenizer tokenizer = new StringTokenizer(targetVersion, ApplicationTargetVersion.DEFAULT_DELIMITER);
				String major = tokenizer.nextToken();
				String minor = tokenizer.nextToken();
				String manitenance = tokenizer.nextToken();
				// Integer.parseInt rejects values above Integer.MAX_VALUE even though the fields
				// are BigInteger, so larger segments are logged and yield null.
				int majorInt = Integer.parseInt(major);
				int minorInt = Integer.parseInt(minor);
				int manitenanceInt = Integer.parseInt(manitenance);
				cartridgeTargetVersion = new ApplicationTargetVersion(majorInt, minorInt, manitenanceInt);

			}
		} catch (Exception e) {
			// Any failure is logged and swallowed, so callers must treat a null return as "not a
			// version".
			LOG.error("Unable to parse the application target version: " + targetVersion);
		}


		return cartridgeTargetVersion;
	}

	/**
	 * Validates the target version.
	 *
	 * @param version
	 *            the version
	 * @param delimiter
	 *            the delimiter
	 *
	 * @return true, if is valid
	 */
	public static boolean isValidTargetVersion(String version, String delimiter) {
		boolean isValid = false;
		if (version != null && !"".equals(version)) {
			// StringTokenizer treats each character of delimiter as a separator and skips empty
			// tokens, so "1..2.3" counts as three tokens.
			StringTokenizer tokenizer = new StringTokenizer(version, delimiter);
			int tokenCount = tokenizer.countTokens();
			// Fewer than three or more than five segments is rejected.
			if (tokenCount < RELEASE_SEGMENTS_MAINT || tokenCount > RELEASE_SEGMENTS_EFIX) {
				/**
				 * Incorrect delimiter or incorrect form of the release string.
				 * Expected is the value with maintenance or patch and may have efix version.
				 */
				isValid = false;
			} else {
				while (tokenizer.hasMoreElements()) {
					String nextToken = tokenizer.nextToken();
					try {
						Integer.parseInt(nextToken);
						// Valid only if every segment parses; a single non-numeric segment resets
						// the result to false and stops the scan.
						isValid = true;
					} catch (NumberFormatException e) {
						isValid = false;
						break;
					}
				}
			}
		}
		return isValid;
	}


}
