/*
 * Callback that a RefreshListenerRegistry invokes, with no arguments and no result, when a refresh
 * is triggered.
 */
package oracle.communications.ordermanagement.listener;

public interface RefreshListener {


	void refresh();

}
