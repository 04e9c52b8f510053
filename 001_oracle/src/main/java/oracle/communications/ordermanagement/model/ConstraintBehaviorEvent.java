package oracle.communications.ordermanagement.model;

import com.metasolv.oms.orderModel.x2002.x06.x25.SeverityType;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;

/**
 * An event describing the result of a behavior evaluation, passed to listeners.
 */
public class ConstraintBehaviorEvent extends EventObject
{
  /**
   * Fixed serialization id; the messages fields must hold serializable collections for an event to
   * serialize.
   */
  private static final long serialVersionUID = 7449880890799398064L;
  
  private final int line;
  private final int column;
  private final SeverityType.Enum severity;
  private final Collection<String> messages;
  private final Collection<String> messagesWithoutLocation;
  
  protected ConstraintBehaviorEvent(Object source, int line, int col, SeverityType.Enum severity, Collection<String> messages, Collection<String> messagesWithoutLocation)
  {
    super (source);
    this.line = line;
    this.column = col;
    this.severity = severity;
    // The collections are wrapped, not copied, so later changes the caller makes to its lists
    // still show through these views.
    this.messages = Collections.unmodifiableCollection(messages);
    this.messagesWithoutLocation = Collections.unmodifiableCollection(messagesWithoutLocation);
  }

  public Collection<String> getMessages() { return messages; }

  public SeverityType.Enum getSeverity() { return severity; }
  
  public int getLine() { return line; }

  public int getColumn() { return column; }
  
  /**
   * Get the messages associated with this event, but without the location information.
   * 
   * @return Unmodifiable Collection of messages without location.
   */
  public Collection<String> getMessagesWithoutLocation()
  {
    return messagesWithoutLocation;
  }
}
