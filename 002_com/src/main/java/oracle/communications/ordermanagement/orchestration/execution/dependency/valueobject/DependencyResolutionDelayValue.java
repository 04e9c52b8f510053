package oracle.communications.ordermanagement.orchestration.execution.dependency.valueobject;

import java.io.Serializable;

import org.apache.xmlbeans.GDuration;

/**
 * Value describing when a dependency may resolve, either as an absolute ready time or as a
 * duration, tagged by its Type.
 */
public interface DependencyResolutionDelayValue extends Cloneable, Serializable {

    public enum Type {
        IMMEDIATE,
        UNTIL_DATE,
        PENDING_DURATION,
        RESOLVED_DURATION
    };

    /**
     * @return EPOX time of the return value.
     */
    public long getReadyTimeMillis();

    /**
     * @return the duration value
     */
    public GDuration getDuration();

    /**
     * @return the type
     */
    public Type getType();

}
