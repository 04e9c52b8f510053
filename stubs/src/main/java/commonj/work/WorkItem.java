// Stand-in for the commonj work API's WorkItem: the handle of scheduled work, giving its status
// (a WorkEvent type) and, once completed, the Work itself.
package commonj.work;

public interface WorkItem {

  int getStatus();

  Work getResult() throws WorkException;
}
