package oracle.communications.ordermanagement.scheduler;

/**
 * Return a generic timer.
 */
public interface GenericTimerProvider {

    /**
     * Return a generic timer reference.
     */
    GenericTimer getGenericTimer();

}
