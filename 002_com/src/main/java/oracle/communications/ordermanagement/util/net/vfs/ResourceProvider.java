package oracle.communications.ordermanagement.util.net.vfs;

import java.net.URL;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.res.ResourceFileProvider;
import org.apache.commons.vfs2.provider.res.ResourceFileSystemConfigBuilder;

/**
 * Java scheme provider based on ClassLoader resources. 
 * Allows URLs of the form res:<resource_name> <resource_name> is the name
 * of a resource that should be located using the ClassLoader which loaded
 * this class. For example this might have the form com/example/Resource.txt
 *
 * <p>This is an extension of the Apache res: provider that, on Windows, resolves
 * the resource through ClassLoader.getResource() and adds a "file:" prefix to
 * the resource file where it is missing.
 * 
 * @see org.apache.commons.vfs2.provider.res.ResourceFileProvider
 */
public class ResourceProvider extends ResourceFileProvider
{
  
  /**
   * Locates a file object, by absolute URI.
   *
   * @param baseFile The FileObject to resolve against.
   * @param uri The URI of the file to locate.
   * @param fileSystemOptions The FileSystemOptions.
   */
  @Override
  public FileObject findFile(final FileObject baseFile, final String uri,
                             final FileSystemOptions fileSystemOptions)
    throws FileSystemException
    
  {
    // Only Windows takes the custom path; every other platform uses the stock resource provider
    // unchanged.
    if (SystemUtils.IS_OS_WINDOWS) {
      final StringBuilder buf = new StringBuilder(80);
      // extractScheme strips the scheme into nothing useful here; the buffer receives the
      // remainder, which is the resource name.
      UriParser.extractScheme(uri, buf);
      final String resourceName = buf.toString();

      ClassLoader cl = ResourceFileSystemConfigBuilder.getInstance()
                                                      .getClassLoader(fileSystemOptions);
      // Falls back to this provider's own loader when the options name no class loader.
      if (cl == null) {
          cl = getClass().getClassLoader();
      }
  
      final URL url = cl.getResource(resourceName);
      // A missing resource is reported as a badly formed URI, the same error the stock provider
      // uses.
      if (url == null) {
          throw new FileSystemException("vfs.provider.url/badly-formed-uri.error", uri);
      }
      String file=url.getFile();
      String externalForm;
      // Paths already starting with "file:" or "/" resolve as they are; only bare drive-style
      // paths need the prefix.
      if (file.startsWith("file:") || file.startsWith("/")) {
        externalForm=url.toExternalForm();
      }
      else {
        try
        {
          // add a "file:" prefix
          URL tempUrl=new URL(url.getProtocol(), url.getHost(), url.getPort(), "file:/"+file);
          externalForm=tempUrl.toExternalForm();
        }
        catch (Exception x) {
          throw new FileSystemException("vfs.provider.url/badly-formed-uri.error", uri);
        }
      }
      // Resolution is delegated to the manager, so the returned object belongs to whatever
      // provider handles the rebuilt URL.
      return getContext().getFileSystemManager().resolveFile(externalForm);
    }
    else {
      return super.findFile(baseFile,uri,fileSystemOptions);
    }
  }
}
