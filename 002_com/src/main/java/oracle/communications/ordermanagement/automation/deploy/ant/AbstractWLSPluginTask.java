/*
 * Base for Ant tasks that act on enterprise archives deployed through a WebLogic admin server. It
 * holds the attributes Ant sets through the setters, validates them in checkAttributes, and
 * collects the archives to act on in scan. scan appends to the shared fileList, which subclasses
 * read. checkAttributes should run before scan, because only it confirms that eardir is a
 * directory. Inherited MatchingTask include and exclude patterns decide which files under eardir
 * are considered.
 */
package oracle.communications.ordermanagement.automation.deploy.ant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.util.FileUtils;

public abstract class AbstractWLSPluginTask extends MatchingTask
{

    /**
     * Messages go to Ant's logger at debug level, so they appear only when Ant runs with its debug
     * output enabled.
     */
    void debug( String msg )
    {
        log( msg, Project.MSG_DEBUG );
    }

    void warn( String msg )
    {
        log( "warning: " + msg, Project.MSG_WARN );
    }

    /**
     * Required: checkAttributes rejects a null value, but this class never interprets it.
     */
    private String action;

    /**
     * Both setAdminUrl and setUrl write this field, so whichever attribute Ant sets last wins, and
     * both getters return the same value.
     */
    private String url;

    private File earDir;

    private File earFile;

    private String name;

    private String username;

    private String password;

	/**
	 * scan fills this list with eardir matches first and then earfile. The list is never cleared
	 * here, so calling scan twice repeats every entry.
	 */
	protected List<File> fileList = new ArrayList<File>();

    public void setAction( String action )
    {
        this.action = action;
    }

    public String getAction()
    {
        return action;
    }

    public void setAdminUrl( String url )
    {
        this.url = url;
    }

    public String getAdminUrl()
    {
        return url;
    }

    public void setEarDir( File dir )
    {
        this.earDir = dir;
    }

    public File getEarDir()
    {
        // Requires eardir to have been set. A relative path resolves against the JVM working
        // directory, not the project base directory.
        return this.earDir.getAbsoluteFile();
    }

    public void setEarFile( File file )
    {
        this.earFile = file;
    }

    public File getEarFile()
    {
        return this.earFile.getAbsoluteFile();
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setUsername( String username )
    {
        this.username = username;
    }

    public String getUsername()
    {
        return username;
    }

    public void setPassword( String password )
    {
        this.password = password;
    }

    public String getPassword()
    {
        return password;
    }

    public void setUrl( String url )
    {
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }

    // =============================== files ===============================

    /**
     * Get the canonical path to a file, or the absolute path if an I/O exception
     * occurs in the process.
     */
    static String getFileName( File f )
    {
        try
        {
            // The canonical form resolves '.', '..' and links, which needs file system access and
            // can throw. The absolute path is a fallback that needs no access.
            return f.getCanonicalPath();
        }
        catch ( IOException ioE )
        {
            return f.getAbsolutePath();
        }
    }

    // =============================== validate ===============================

    protected void checkAttributes()
    throws BuildException
    {
        // Checks run in a fixed order and stop at the first failure, so each run reports only one
        // missing attribute.
        if ( action == null )
        {
            throw new BuildException( "'action' attribute value is required!", getLocation() );
        }

        if ( url == null )
        {
            // The message names adminurl, but a url set through either setter satisfies this
            // check.
            throw new BuildException( "'adminurl' attribute value is required!", getLocation() );
        }

        // -------------------- WebLogic --------------------

        if ( username == null )
        {
            throw new BuildException( "'username' attribute value is required!", getLocation() );
        }

        if ( password == null )
        {
            throw new BuildException( "'password' attribute value is required!", getLocation() );
        }

        // -------------------- ear, etc. --------------------

        if ( earDir != null && !earDir.isDirectory() )
        {
            // Both archive attributes are optional. A set eardir must be an existing directory,
            // because isDirectory is false for a missing path.
            throw new BuildException( "'eardir' attribute value '" + getFileName( earDir ) + "' is not a directory!", getLocation() );
        }

        if ( earFile != null )
        {
            // earfile only has to not be a directory; it need not exist yet. The suffix test
            // ignores case, so App.EAR passes while app.zip fails.
            if ( earFile.isDirectory() )
            {
                throw new BuildException( "'earfile' attribute value '" + getFileName( earFile ) + "' is a directory!", getLocation() );
            }

            if ( !earFile.getName().toLowerCase().endsWith( ".ear" ) )
            {
                throw new BuildException( "'" + getFileName( earFile ) + "' is not valid; file name must end in '.ear'", getLocation() );
            }
        }

    }

    // =============================== scan ===============================

    protected void scan()
    {
        if ( earDir != null )
        {
            FileUtils fileUtils = FileUtils.newFileUtils();
            // The scanner applies the task's include and exclude patterns under earDir and returns
            // relative paths, for example sub/App.EAR.
            DirectoryScanner ds = getDirectoryScanner( earDir );
            String[] files = ds.getIncludedFiles();
            for ( int i = 0; i < files.length; i++ )
            {
                // The lowercased copy is used only for the suffix test. The original case is kept
                // when resolving, so sub/App.EAR becomes earDir/sub/App.EAR.
                String file = files[i].toLowerCase();
                if ( file.endsWith( ".ear" ) )
                {
                    File f = fileUtils.resolveFile( earDir, files[i] );
                    fileList.add( f );
                }
            }
        }

        if ( earFile != null )
        {
            // earfile is added after all directory matches, with no existence check.
            fileList.add( earFile );
        }
    }

}
