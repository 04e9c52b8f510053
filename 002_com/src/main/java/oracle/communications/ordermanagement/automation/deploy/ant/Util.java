/*
 * Helpers shared by the deploy Ant tasks: action-name constants and predicates, lookups that take
 * an explicit attribute value or fall back to a project property, and small builders for XML text.
 * The getProperty variants need the Project passed to the constructor; the static members do not.
 */
package oracle.communications.ordermanagement.automation.deploy.ant;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

public class Util {
	public static final String	ACTION_DEPLOY = "deploy";
	public static final String	ACTION_UNDEPLOY = "undeploy";
	public static final String	ACTION_ASSEMBLE = "assemble";
	public static final String	ACTION_ASSEMBLE_PREPARE = "assemble-prepare";
	public static final String	ACTION_ASSEMBLE_EJBC = "assemble-ejbc";
	public static final String	ACTION_ASSEMBLE_EAR = "assemble-ear";
	public static final String	ACTION_REGISTER = "register";
	public static final String	ACTION_UNREGISTER = "unregister";
	public static final String	ACTION_VALIDATE = "validate";
	public static final String ACTION_EXPORT = "export";
	public static final String    ACTION_MIGRATE = "migrate";
	
    Project project;
    
    public Util(Project project) {
        this.project = project;
    }
	
	/**
	 * These predicates call equals on the argument, so a null action throws NullPointerException,
	 * whereas isMigrate compares the other way round and returns false for null.
	 */
	public static boolean isDeploy(String action) {
		return action.equals(ACTION_DEPLOY);
	}
	
	public static boolean isUndeploy(String action) {
		return action.equals(ACTION_UNDEPLOY);
	}
	
	public static boolean isAssemble(String action) {
		return action.equals(ACTION_ASSEMBLE);
	}
	
	public static boolean isAssemblePrepare(String action) {
		return action.equals(ACTION_ASSEMBLE_PREPARE);
	}
	
	public static boolean isAssembleEJBC(String action) {
		return action.equals(ACTION_ASSEMBLE_EJBC);
	}
	
	public static boolean isAssembleEAR(String action) {
		return action.equals(ACTION_ASSEMBLE_EAR);
	}
	
	public static boolean isRegister(String action) {
		return action.equals(ACTION_REGISTER);
	}
	
	public static boolean isUnregister(String action) {
		return action.equals(ACTION_UNREGISTER);
	}
	
	public static boolean isValidate(String action) {
		return action.equals(ACTION_VALIDATE);
	}
	public static boolean isExport(String action) {
		return action.equals(ACTION_EXPORT);
	}

	public static boolean isMigrate(String action) {
	    return ACTION_MIGRATE.equals(action);
	}
	
	public void throwAttrException(String attribute) throws BuildException{
		throw new BuildException("The \"" + attribute + "\" attribute must be set");
	}
	
	/**
	 * Never throws: the explicit file wins, then the named project property, then defaultfile;
	 * e.g. file null, property unset and defaultfile build/out gives new File("build/out").
	 */
	public File getProperty(String name, File file, String defaultfile) throws BuildException{	
		if ((file = getProperty(name, file, false)) == null ) {		
			return new File(defaultfile);
		}
		return file;
	}
	
	public String getProperty(String name, String value, boolean mandatory) throws BuildException{
		// A non-null explicit value is returned unchanged without reading the property; only when
		// both are null does mandatory decide between returning null and throwing.
		String prop = value == null ?  project.getProperty(name) : value;
		if (prop == null && mandatory){
			throwAttrException(name);
		}
		return prop;
	}
	
	public String getProperty(String name, String value) throws BuildException{
		return getProperty(name, value, true);
	}
	
	public File getProperty(String name, File file, boolean mandatory) throws BuildException{	
		if (file == null) {
			String filename = project.getProperty(name);
			if (filename != null) {
				return(new File(filename));
			}
			else if (mandatory){ 
				throwAttrException(name);
			} 
		}
		return file;
	}
	
	public Path getProperty(String name, Path file, boolean mandatory) throws BuildException{	
		if (file == null) {
			String filename = project.getProperty(name);
			if (filename != null) {
				// The property text is handed to Ant's Path constructor, which splits it into path
				// elements.
				return(new Path(project, filename));
			}
			else if (mandatory){ 
				throwAttrException(name);
			} 
		}
		return file;
	}
	
	public String xmlnode(String name, Object val){
		// A null value gives an empty element, e.g. xmlnode("name", null) is <name></name>; val's
		// text is inserted unchanged.
		return "<" + name + ">" + (val == null ? "" : val.toString()) + "</" + name + ">";
	}
	
	public String xmlattr(String name, String val){
		// val is placed verbatim inside the tag, so passing the output of say(name, val) yields an
		// attribute: xmlattr("x", say("k", "v")) gives <x k="v"/>.
		return "<" + name + " " + val + "/>";
	}
	
	public String say(boolean val){
		return val ? "true" : "false";
	}
	
	public String say(String name, String val){
		return name + "=\"" + val + "\"";
	}
}
