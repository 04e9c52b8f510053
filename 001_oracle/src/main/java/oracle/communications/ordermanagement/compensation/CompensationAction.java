package oracle.communications.ordermanagement.compensation;

/**
 * Definition of possible compensation actions that could be applied to action that can't be commited
 *
 */
public interface CompensationAction {}
