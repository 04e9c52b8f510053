// Stand-in for the commonj timer API's TimerManager. The project only names the type (an
// interface method returns one); no member of it is called.
package commonj.timers;

public interface TimerManager {
}
