/*
 * Reads a PAR archive from a zip stream and serves its parts as listed in META-INF/manifest.xml,
 * which is parsed on first use and cached. Component accessors walk the components in manifest
 * order and pick the first, or all, of one type. They resolve each location with normalizePath and
 * getEntry, then parse it to DOM, return an open stream or wrap it as a nested PARFile.
 * Construction computes an MD5 checksum, which parses and caches the manifest as a side effect.
 * getBuiltPluginAsStream rebuilds the plugin once per instance, and removePluginFile acts only
 * after that.
 */
package com.brivanex.oms.cartridgemgmt.PAR;

import com.metasolv.oms.orderModel.x2002.x06.x25.CartridgeManifestType;
import com.metasolv.oms.orderModel.x2002.x06.x25.CompositeCartridgeManifestType;
import com.metasolv.oms.orderModel.x2002.x06.x25.ModelDocument;
import com.brivanex.oms.metadatahandler.model.CartridgeDTO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarInputStream;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.communications.ordermanagement.util.PAR.JarUtil;
import oracle.communications.platform.cartridgemanagement.common.ManifestAttributeType;
import oracle.communications.platform.cartridgemanagement.common.ManifestHelper;
import oracle.communications.sce.cartridgemanagement.ws.sdk.AttachmentDAO;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PARFile extends StreamZipFile
{

	Log LOG = LogFactory.getLog(PARFile.class);
	private static String MANIFEST_PATH = "META-INF/manifest.xml";
	/**
	 * Standard JCA algorithm names are case-insensitive, so "md5" resolves to MD5 and yields a
	 * 16-byte digest.
	 */
	private static final String CHECKSUM_ALGORITHM = "md5";
	/**
	 * Key in cartridgeManifestMap under which the full bundle manifest text is stored.
	 */
	private static final String COMPLETE_MANIFEST = "manifest";

	private transient com.brivanex.oms.cartridgemgmt.PAR.Manifest manifest;
	/**
	 * Set once the plugin jar has been rebuilt. It switches getBuiltPluginAsStream to the
	 * already-built result and enables removePluginFile.
	 */
	private transient boolean isPluginRebuilt = false;
	private transient String buiildID = null;
	/**
	 * XMLBeans load options that strip comments and whitespace, trim text buffers and skip
	 * synchronization.
	 */
	public static final XmlOptions XMLBEAN_PARSE_OPTIONS = new XmlOptions().setLoadStripComments().setLoadTrimTextBuffer().setLoadStripWhitespace().setUnsynchronized()
			.setLoadReplaceDocumentElement(null);
	private boolean solnCartridge = false;
	private String checkSum = null;
	/**
	 * Stays the immutable empty map unless addManifestProperty runs. That happens only in the
	 * AttachmentDAO constructor and for nested cartridges in getReferencedCartridgesAsPar.
	 */
	private transient Map<String, String> cartridgeManifestMap = Collections.emptyMap();

	public PARFile(final AttachmentDAO parFileDAO) throws IOException
	{
		// The archive is read from the DAO's data source stream, while addManifestProperty works
		// on the DAO's binary content as a byte array.
		super(new ZipInputStream(parFileDAO.getDataSource().getInputStream()));
		setCheckSum();
		addManifestProperty(parFileDAO.getBinaryContent());
	}

	public PARFile(final InputStream in) throws IOException
	{
		super(new ZipInputStream(in));
		// Leaves cartridgeManifestMap empty; getReferencedCartridgesAsPar calls
		// addManifestProperty itself after using this constructor.
		setCheckSum();
	}

	public Manifest getManifest() throws IOException, SAXException
	{
		// Parses only on the first call. Later callers share the same object, including any
		// removal getSystemConfigurationAsDocument makes from its component set.
		if (manifest == null)
			manifest = ManifestBuilder.parse(getManifestDoc());
		return manifest;
	}

	private void addManifestProperty(final byte[] parByte) throws IOException
	{
		// Replaced before reading, so a failure below leaves a modifiable map holding whatever
		// entries were added before the exception.
		cartridgeManifestMap = new HashMap<String, String>();
		String completeManifest;
		try
		{
			completeManifest = ManifestHelper.getManifestString(parByte);
			cartridgeManifestMap.put(COMPLETE_MANIFEST, completeManifest);
			final Map<String, String> localMap = ManifestHelper.getManifestMap(completeManifest);
			final String copyrightFilename = localMap.get(ManifestAttributeType.BUNDLE_COPYRIGHT.getAttributeType());
			final String licenseFilename = localMap.get(ManifestAttributeType.BUNDLE_LICENSE.getAttributeType());
			final String vendor = localMap.get(ManifestAttributeType.BUNDLE_VENDOR.getAttributeType());
			// Stored even when the attribute is absent, so the map can hold a null vendor.
			cartridgeManifestMap.put(ManifestAttributeType.BUNDLE_VENDOR.getAttributeType(), vendor);
			if (copyrightFilename != null)
			{
				final String copyright = ManifestHelper.readFileFromJarBytes(parByte, copyrightFilename);
				cartridgeManifestMap.put(ManifestAttributeType.BUNDLE_COPYRIGHT.getAttributeType(), copyright);
			}
			if (licenseFilename != null)
			{
				final String license = ManifestHelper.readFileFromJarBytes(parByte, licenseFilename);
				cartridgeManifestMap.put(ManifestAttributeType.BUNDLE_LICENSE.getAttributeType(), license);
			}
		}
		catch (final Exception exception)
		{
			// Any failure, including a missing manifest, is only logged, so the caller still gets
			// a PARFile with a partially filled map.
			LOG.error("Error during the reading of the binary contents of par file. The manifest file does not exist. " + exception.getMessage());
		}
	}

	public Map<String, String> getCartridgeManifestMap()
	{
		return cartridgeManifestMap;
	}

	public Document getModelAsDocument() throws IOException, SAXException
	{
		InputStream in = null;
		try
		{
			// Only the first MODEL component is parsed; further ones are ignored, and null is
			// returned when none is listed.
			for (final ManifestComponent component : getManifest().getComponents())
			{
				if (!component.getType().equals(ManifestComponent.Type.MODEL))
					continue;

				final String location = component.getLocation();
				final String normalized = normalizePath(location);
				// A location listed in the manifest but absent from the archive is an error, not a
				// skipped component.
				final StreamZipEntry entry = getEntry(normalized);
				if (entry == null)
					throw new IOException("The cartridge model file specified in manifest.xml at path '" + location + "' does not exist.");
				in = entry.getInputStream();
				// A non-null resolver lets the model pull in other archive entries and turns on
				// XInclude in parseDocument. The stream is closed in finally after parsing.
				return parseDocument(in, new PARFileEntityResolver(this));
			}
			return null;
		}
		finally
		{
			if (in != null)
				in.close();
		}
	}

	public Document getSystemConfigurationAsDocument() throws IOException, SAXException
	{
		InputStream in = null;
		// This is the cached manifest's own set, shared with every other accessor.
		final Set<ManifestComponent> sysConfigComponents = getManifest().getComponents();
		try
		{
			for (final ManifestComponent component : sysConfigComponents)
			{
				if (!component.getType().equals(ManifestComponent.Type.SYSTEM_CONFIGURATION))
					continue;

				final String location = component.getLocation();
				final String normalized = normalizePath(location);
				final StreamZipEntry entry = getEntry(normalized);
				if (entry == null)
					throw new IOException("The system configuration file specified in manifest.xml at path '" + location + "' does not exist.");
				in = entry.getInputStream();
				final Document sysConfigDocs = parseDocument(in, new PARFileEntityResolver(this));
				// Removing from the shared set hides this component from later lookups and from
				// the other accessors, so a second call returns null. The loop returns right away,
				// so iteration does not continue past the change.
				sysConfigComponents.remove(component);
				return sysConfigDocs;
			}
			return null;
		}
		finally
		{
			if (in != null)
				in.close();
		}
	}

	public Document getUserWorkgroupsAsDocument() throws IOException, SAXException
	{
		InputStream in = null;
		try
		{
			// Parses only the first USER_WORKGROUP component, or returns null if none is listed.
			for (final ManifestComponent component : getManifest().getComponents())
			{
				if (!component.getType().equals(ManifestComponent.Type.USER_WORKGROUP))
					continue;

				final String location = component.getLocation();
				final String normalized = normalizePath(location);
				final StreamZipEntry entry = getEntry(normalized);
				if (entry == null)
					throw new IOException("The cartridge model file specified in manifest.xml at path '" + location + "' does not exist.");
				in = entry.getInputStream();
				return parseDocument(in, new PARFileEntityResolver(this));
			}
			return null;
		}
		finally
		{
			if (in != null)
				in.close();
		}
	}

	public InputStream getPluginAsStream() throws IOException, SAXException
	{
		for (final ManifestComponent component : getManifest().getComponents())
		{
			if (!component.getType().equals(ManifestComponent.Type.PLUGIN))
				continue;

			final String location = component.getLocation();
			final String normalized = normalizePath(location);
			final StreamZipEntry entry = getEntry(normalized);
			if (entry == null)
				throw new IOException("The cartridge plugin file specified in manifest.xml at path '" + location + "' does not exist.");
			// Returned open; the caller owns the stream and must close it.
			return entry.getInputStream();
		}
		return null;
	}

	public InputStream getReferencedCartridgeAsStream() throws IOException, SAXException
	{
		for (final ManifestComponent component : getManifest().getComponents())
		{
			if (!component.getType().equals(ManifestComponent.Type.REFERENCED_CARTRIDGE))
				continue;

			final String location = component.getLocation();
			final String normalized = normalizePath(location);
			final StreamZipEntry entry = getEntry(normalized);
			if (entry == null)
				throw new IOException("The Referenced Cartridge file specified in manifest.xml at path '" + location + "' does not exist.");
			// Only the first REFERENCED_CARTRIDGE component is returned;
			// getReferencedCartridgesAsStream returns all of them.
			return entry.getInputStream();
		}
		return null;
	}
	
	public List<InputStream> getReferencedCartridgesAsStream() throws IOException, SAXException
	{
		final List<InputStream> streamList = new ArrayList<InputStream>();
		
		for (final ManifestComponent component : getManifest().getComponents())
		{
			if (!component.getType().equals(ManifestComponent.Type.REFERENCED_CARTRIDGE))
				continue;

			final String location = component.getLocation();
			final String normalized = normalizePath(location);
			final StreamZipEntry entry = getEntry(normalized);
			if (entry == null)
				throw new IOException("The Referenced Cartridge file specified in manifest.xml at path '" + location + "' does not exist.");
			// Each stream is returned open, in manifest order, for the caller to close.
			streamList.add(entry.getInputStream());
		}
		return streamList;
	}
	
	public Collection<CartridgeDTO> getReferencedCartridges() throws IOException, SAXException
	{
	  // Each nested PARFile parses its own manifest; its Identification name serves as the
	  // namespace, paired with its version.
	  final List<PARFile> parFiles = getReferencedCartridgesAsPar();
	  final Collection<CartridgeDTO> refCartridges = new ArrayList<CartridgeDTO>(parFiles.size());
	  for (final PARFile par : parFiles)
	  {
	    final ManifestIdentification manifestId = par.getManifest().getIdentification();
	    final String namespace = manifestId.getName();
	    final String version = manifestId.getVersion();
	    refCartridges.add(new CartridgeDTO(namespace, version));
	  }
	  return refCartridges;
	}
	
	public List<PARFile> getReferencedCartridgesAsPar() throws IOException, SAXException
	{
	  final List<PARFile> parFiles = new ArrayList<PARFile>();
	  for (final ManifestComponent component : getManifest().getComponents())
    {
      if (!component.getType().equals(ManifestComponent.Type.REFERENCED_CARTRIDGE))
      {
        continue;
      }

      final String location = component.getLocation();
      final String normalized = normalizePath(location);
      final StreamZipEntry entry = getEntry(normalized);
      if (entry == null)
      {
        throw new IOException("The Referenced Cartridge file specified in manifest.xml at path '" + location
            + "' does not exist.");	        
      }
      final InputStream inputStream = entry.getInputStream();
      try
      {
        // Reads the inner archive and computes its checksum from this stream before the finally
        // block closes it.
        final PARFile parFile = new PARFile(inputStream);
        parFile.addManifestProperty(entry.getData());
        parFiles.add(parFile);
      }
      finally
      {
        IOUtils.closeQuietly(inputStream);
      }
    }
    return parFiles;
	}
	
	public InputStream getBuiltPluginAsStream(final String sessionID, final Map<String, String> properties) throws Exception
	{
		final StreamZipEntry pluginEntry = getPluginEntry();
		// The first call on an instance runs search-and-replace with properties over the plugin
		// jar and marks it rebuilt. Later calls fetch the result JarUtil already produced for the
		// session ID and entry name. Requires a PLUGIN component, since pluginEntry is used
		// without a null check.
		if (!isPluginRebuilt())
		{
			setPluginRebuilt(true);
			return JarUtil.jarSearchAndReplace(properties, new JarInputStream(pluginEntry.getInputStream()), pluginEntry.getName(), sessionID);
		}
		return JarUtil.getPluginInputStream(sessionID, pluginEntry.getName());
	}

	public void removePluginFile(final String sessionID, final String pluginName) throws IOException
	{
		// Does nothing until getBuiltPluginAsStream has rebuilt the plugin on this instance.
		if (isPluginRebuilt())
		{
			JarUtil.removePluginFile(sessionID, pluginName);
		}
	}

	public StreamZipEntry getPluginEntry() throws IOException, SAXException
	{
		for (final ManifestComponent component : getManifest().getComponents())
		{
			if (!component.getType().equals(ManifestComponent.Type.PLUGIN))
				continue;

			final String location = component.getLocation();
			final String normalized = normalizePath(location);
			final StreamZipEntry entry = getEntry(normalized);
			if (entry == null)
				throw new IOException("The cartridge plugin file specified in manifest.xml at path '" + location + "' does not exist.");
			return entry;
		}
		return null;
	}

	/**
	 * General form of the typed lookups: the first component of manifestType, an IOException if
	 * its entry is missing, or null if the type is not listed.
	 */
	public StreamZipEntry getEntry(final ManifestComponent.Type manifestType) throws IOException, SAXException
	{
		for (final ManifestComponent component : getManifest().getComponents())
		{
			if (!component.getType().equals(manifestType))
				continue;

			final String location = component.getLocation();
			final String normalized = normalizePath(location);
			final StreamZipEntry entry = getEntry(normalized);
			if (entry == null)
				throw new IOException("The PARfile entry specified in manifest.xml at path '" + location + "' does not exist.");
			return entry;
		}
		return null;
	}

	public StreamZipEntry getEntry(final URI systemID)
	{
		// Only the URI path is used, dropping scheme, query and fragment, with no normalizePath
		// step. For example, "file:/schemas/a.xsd" is looked up as "/schemas/a.xsd".
		final String sysIDFilePart = systemID.getPath();
		return getEntry(sysIDFilePart);
	}

	private Document getManifestDoc() throws IOException, SAXException
	{
		// The path is used as is, and a null resolver disables external entities, external DTDs
		// and XInclude. If getEntry returns null, the dereference throws NullPointerException.
		return parseDocument(getEntry(MANIFEST_PATH).getInputStream(), null);
	}

  private static Document parseDocument(final InputStream stream, final EntityResolver entityResolver)
      throws SAXException, IOException
	{
    // A fresh Xerces factory is made per call, so features set here never carry over between
    // documents.
    final DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();
		try
		{
			// Xerces-specific features; an unsupported one raises ParserConfigurationException,
			// which is rethrown unchecked. Turning off base-URI fixup keeps xml:base attributes
			// from being added to included content.
			factory.setFeature("http://apache.org/xml/features/xinclude/fixup-base-uris", false);
			factory.setFeature("http://apache.org/xml/features/validation/identity-constraint-checking", false);
			factory.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", false);
			// without a resolver nothing outside the document is loaded
			if (entityResolver == null)
			{
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
		}
    catch (final ParserConfigurationException x)
		{
      throw new RuntimeException(x.getMessage(), x);
    }
		
		factory.setNamespaceAware(true);
		// Non-validating, so DTDs and schemas are not checked, though entities may still be
		// resolved through the supplied resolver.
		factory.setValidating(false);

		// XIncludes are only processed when an entity resolver is supplied
		if (entityResolver != null)
		{
			factory.setXIncludeAware(true);
		}

    final DocumentBuilder builder;
    try
    {
      builder = factory.newDocumentBuilder();
    }
    catch (ParserConfigurationException e)
    {
      throw new RuntimeException("Unexpected ParserConfigurationException.", e);
    }

    if (entityResolver != null)
    {
      // Wraps the resolver so every entity lookup goes through it and never falls back to the
      // parser's own fetching.
      builder.setEntityResolver(resolveOnlyWith(entityResolver));
    }

    return builder.parse(stream);
  }

  private static EntityResolver resolveOnlyWith(final EntityResolver entityResolver)
  {
    return new EntityResolver()
    {
      public InputSource resolveEntity(final String publicId, final String systemId) throws SAXException, IOException
      {
        final InputSource source = entityResolver.resolveEntity(publicId, systemId);
        // A null from the delegate would make the parser open the system ID itself. An empty
        // source instead makes an unresolved entity expand to nothing.
        return source != null ? source : new InputSource(new StringReader(""));
      }
    };
  }

	private boolean isPluginRebuilt()
	{
		return isPluginRebuilt;
	}

	private void setPluginRebuilt(final boolean isPluginRebuilt)
	{
		this.isPluginRebuilt = isPluginRebuilt;
	}

	public String getBuiildID() throws IOException, SAXException
	{
		// Reads the build ID from the manifest on every call and overwrites the field, so a value
		// set through setBuiildID is replaced on the next get.
		final String buildID = getManifest().getIdentification().getBuildID();
		setBuiildID(buildID);
		return buiildID;
	}

	public void setBuiildID(final String buiildID)
	{
		this.buiildID = buiildID;
	}

	public CartridgeManifestType getCartridgeManifest() throws IOException, SAXException, Exception
	{
		CartridgeManifestType ctManifest = null;
		ModelDocument model = null;
		try
		{
			final XmlOptions options = new XmlOptions();
			options.setLoadReplaceDocumentElement(null);
			// Converts the model DOM to an XMLBeans ModelDocument. The first cartridge's manifest
			// is returned, and a composite manifest marks this archive as a solution cartridge.
			model = ModelDocument.Factory.parse(getModelAsDocument());
			ctManifest = model.getModel().getCartridgeArray(0).getManifest();
			if (ctManifest instanceof CompositeCartridgeManifestType)
			{
				setSolnCartridge(true);
			}
		}
		catch (final Exception e)
		{
			throw e;
		}

		return ctManifest;
	}

	public boolean isSolnCartridge()
	{
		return solnCartridge;
	}

	public void setSolnCartridge(final boolean solnCartridge)
	{
		this.solnCartridge = solnCartridge;
	}

	private void setCheckSum()
	{
		try
		{
			if (null == checkSum)
			{
				checkSum = calculateCheckSum();
			}
		}
		catch (final Exception e)
		{
			// Any failure, such as a missing manifest or component entry, leaves the checksum null
			// instead of failing construction.
			checkSum = null;
		}
	}

	public String getCheckSum()
	{
		return checkSum;
	}

	private String calculateCheckSum() throws NoSuchAlgorithmException, IOException, SAXException, AssertionFailureException
	{
		final MessageDigest digest = MessageDigest.getInstance(CHECKSUM_ALGORITHM);

		final StreamZipEntry manifestEntry = getEntry(MANIFEST_PATH);
		if (null == manifestEntry) { throw new AssertionFailureException("The manifest not found at path  " + MANIFEST_PATH); }

		// The stream is opened only to confirm the entry is readable and is closed at once; the
		// hashed bytes come from getData.
		final InputStream is = manifestEntry.getInputStream();
		if (null == is) { throw new AssertionFailureException("Cannot retrieve InputStream from the manifest at path  " + MANIFEST_PATH); }

		IOUtils.closeQuietly(is);
		// Manifest bytes go first, then each component's bytes in manifest order, so reordering
		// components changes the checksum.
		addContentToCheckSum(digest, manifestEntry.getData());

		for (final ManifestComponent component : getManifest().getComponents())
		{
			// data of referenced cartridge will not be included in the checksum
			if (ManifestComponent.Type.REFERENCED_CARTRIDGE.equals(component.getType()))
			{
        continue;
			}

			final String location = component.getLocation();
			final String normalized = normalizePath(location);
			final StreamZipEntry entry = getEntry(normalized);
			if (entry == null) { throw new IOException("The manifest component file specified in manifest.xml at path '" + location + "' does not exist."); }

			final InputStream componentStream = entry.getInputStream();
			if (null == componentStream)
				throw new AssertionFailureException("Cannot retrieve InputStream from the manifest component " + component.toString() + " at path  " + location);
			IOUtils.closeQuietly(componentStream);
			addContentToCheckSum(digest, entry.getData());
		}

		final byte[] digestHash = digest.digest();
		// Hex.encodeHex gives two lowercase digits per byte, so the 16-byte MD5 digest becomes a
		// 32-character string.
		return new String(Hex.encodeHex(digestHash));
	}

	private void addContentToCheckSum(final MessageDigest digest, final byte[] input) throws IOException
	{
		digest.update(input);
	}

	/**
	 * Checked exception raised only by calculateCheckSum; setCheckSum swallows it along with any
	 * other failure.
	 */
	protected static class AssertionFailureException extends Exception
	{
		private static final long serialVersionUID = -932013258844462187L;

		public AssertionFailureException(final String message)
		{
			super(message);
		}
	}

	public void removeTempDir(final String sessionID)
	{
		final File tmpDir = new File(JarUtil.getTempDirPath(sessionID));
		if (tmpDir.exists() && tmpDir.isDirectory())
		{
			// deleteQuietly removes the whole tree and reports failure by returning false rather
			// than throwing, so failure only logs a warning.
			final boolean isDeleted = FileUtils.deleteQuietly(tmpDir);
			if (!isDeleted)
			{
				LOG.warn("Could not delete temporary directory:" + tmpDir.getAbsolutePath());
			}
		}
	}
}// PARFile
