// Stand-in for the application server's timer MBean: the JMX timer service
// (javax.management.timer.Timer) that the pollers instantiate by class name through the server's
// MBean server.
package weblogic.management.timer;

public class Timer extends javax.management.timer.Timer {
}
