// Stand-in for the application server's application context: the deployed application's id and
// its application deployment descriptor.
package weblogic.application;

public interface ApplicationContext {

  String getApplicationId();

  ApplicationDescriptor getApplicationDD();
}
