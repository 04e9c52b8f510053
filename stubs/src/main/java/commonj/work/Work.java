// Stand-in for the commonj work API's Work: a task a work manager runs.
package commonj.work;

public interface Work extends Runnable {

  boolean isDaemon();

  void release();
}
