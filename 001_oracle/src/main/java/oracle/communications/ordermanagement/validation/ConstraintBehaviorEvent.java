package oracle.communications.ordermanagement.validation;

import com.metasolv.oms.orderModel.x2002.x06.x25.SeverityType;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;

public class ConstraintBehaviorEvent extends EventObject {
    private static final long serialVersionUID = 7449880890799398064L;

    private final int line;
    private final int column;
    private final SeverityType.Enum severity;
    private final Collection<String> messages;
    private final Collection<String> messagesWithoutLocation;


 /**
  * Protected, so only subclasses and this package create events. The two collections are wrapped,
  * not copied, so later changes by the caller still show through.
  */
 protected ConstraintBehaviorEvent(Object source, int line, int column, SeverityType.Enum severity, Collection<String> messages, Collection<String> messagesWithoutLocation) {
     super(source);
     this.line = line;
     this.column = column;
     this.severity = severity;
     // A null collection here throws NullPointerException from unmodifiableCollection.
     this.messages = Collections.unmodifiableCollection(messages);
     this.messagesWithoutLocation = Collections.unmodifiableCollection(messagesWithoutLocation);
 }

 /**
  * Returns a unmodifiable collection of messages indicating the result of checking constraints with cartridges.
  *
  * @return an unmodifiable collection of Strings.
  */
 public Collection<String> getMessages() {
     return messages;
 }

 public SeverityType.Enum getSeverity() {
     return severity;
 }

 public int getLine() {
     return line;
 }

 public int getColumn() {
     return column;
 }

 /**
  * Returns an unmodifiable collection of messages indicating the result of checking constraints with cartridges,
  * without the location information.
  *
  * @return an unmodifiable collection of Strings.
  */
 public Collection<String> getMessagesWithoutLocation() {
     return messagesWithoutLocation;
 }

}
