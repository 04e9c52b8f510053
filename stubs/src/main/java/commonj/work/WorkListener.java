// Stand-in for the commonj work API's WorkListener: told as a work item is accepted, rejected,
// started and completed.
package commonj.work;

public interface WorkListener {

  void workAccepted(WorkEvent workEvent);

  void workRejected(WorkEvent workEvent);

  void workStarted(WorkEvent workEvent);

  void workCompleted(WorkEvent workEvent);
}
