// Stand-in for the application server's work manager as seen from its execute threads: the name
// the work manager was configured with.
package weblogic.work;

public interface WorkManager {

  String getName();
}
