// Stand-in for the application server's view of an application's deployment descriptor
// (META-INF/application.xml): the display names given there.
package weblogic.application;

public interface ApplicationDescriptor {

  String[] getDisplayNames();
}
