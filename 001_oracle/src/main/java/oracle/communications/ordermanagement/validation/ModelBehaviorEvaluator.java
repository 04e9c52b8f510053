package oracle.communications.ordermanagement.validation;

import com.metasolv.oms.orderModel.x2002.x06.x25.SeverityType;
import com.brivanex.oms.view.rule.ViewRuleContext;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractBehaviorType;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionType;
import com.oracle.xmlns.communications.ordermanagement.model.ConstraintBehaviorType;
import com.oracle.xmlns.communications.ordermanagement.model.I18NMessageType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArraySet;

import oracle.communications.ordermanagement.rule.XQueryExpressionFactory;
import oracle.communications.ordermanagement.rule.impl.BaseXMLRuleContext;
import oracle.communications.ordermanagement.rule.impl.XQueryExpression;
import oracle.communications.ordermanagement.util.ThreadLocalMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.SchemaAnnotation;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlLineNumber;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlValidationError;

/**
 * This utility evaluates the constraints defined on the schema types of an {@link XmlObject}.
 * It also evaluates against the defined schema.
 */
public class ModelBehaviorEvaluator {
  /**
   * The Apache Commons Logger for this class.
   */
  private static final Log LOG = LogFactory.getLog( ModelBehaviorEvaluator.class );

  /**
   * If checking the constraints, this query is used to find all of the constraints on the object.
   */
  private static final String XQ_GET_CONSTRAINTS =
      "declare namespace osm='http://xmlns.oracle.com/communications/ordermanagement/model'; osm:modelBehavior/osm:schemaConstraint";


  /**
   * If checking constraint, this query selects ALL the elements in an object.
   */
  private static final String XQ_GET_ALL_ELEMENTS = "$this//*";

  /**
   * In the construction of this class a reference to the {@link SchemaTypeSystem} is given. This shows what types
   * to use when determining behavior and initiating schema validation. This field holds onto it for reuse into the
   * future.
   */
  private final SchemaTypeSystem typeSystem;

  /**
   * Used to keep the resulting count of Constraint Results for each {@link SeverityType.Enum}. As the defined tolerance
   * is used to determine whether or not to pass the the evaluation of the constraints this field is used by the various
   * methods of this class to do so.
   */
  private final Map<SeverityType.Enum, Integer> constraintResultCountBySeverity =
      new HashMap<SeverityType.Enum, Integer>();

  /**
   * Used to keep the list of events for each run.
   */
  private final Collection<ConstraintBehaviorEvent> events =
      new ArrayList<ConstraintBehaviorEvent>();

  /**
   * Used to keep the list of listeners that should be notifed each time an event is fired.
   */
  private final Collection<BehaviorEvaluationListener> listeners =
      new CopyOnWriteArraySet<BehaviorEvaluationListener>();


  /**
   * A map keyed off of the {@link SchemaTypeSystem} that is used to store all of the {@link SchemaType} to be checked
   * for constraints.
   */
  private static final Map<SchemaTypeSystem, List<SchemaType>> THREAD_LOCAL_SCHEMA_TYPES_FOR_TYPE_SYSTEM =
      new ThreadLocalMap<SchemaTypeSystem, List<SchemaType>>();

  /**
   * A map keyed off of the {@link SchemaType} that caches the found {@link AbstractBehaviorType}.
   */
  private static final Map<SchemaType, Collection<AbstractBehaviorType>> THREAD_LOCAL_BEHAVIORS_FOR_SCHEMA_TYPE =
      new ThreadLocalMap<SchemaType, Collection<AbstractBehaviorType>>();


  // ----------------------------
  // Constructors
  // ----------------------------
  /**
   * Public Constructor. To construct this class there are a few required fields. The main one is the
   * {@link SchemaTypeSystem}. It is required to know where the constraints and other types are we are evaluating
   * against. The javadoc on this field has a little more explanation.
   *
   * @param typeSystem
   *          The {@link SchemaTypeSystem} holding the types that will be used to retrieve behavior as well as schema
   *          type validation. This should be the SchemaTypeSystem where the {@link EntityType} was generated from.
   * @see #typeSystem
   */
  public ModelBehaviorEvaluator( final SchemaTypeSystem typeSystem ) {
    super();
    // -- Some required fields
    this.typeSystem = typeSystem;
  }


  // --------------------------------
  // PUBLIC - Methods
  // --------------------------------
  /**
   * Evaluate the passed in {@link XmlObject} for any defined behavior on the objects. It will also be validated for
   * conformance to the schema throughout the entire object.
   *
   * @param xmlObject
   *          The {@link XmlObject} to be evaluated. It can be of any depth. The behaviors and schema validation will be
   *          checked against all information inside the object.
   * @return A flag determining whether or not the evaluation of this Object found any issues.
   * @throws BehaviorEvaluationException
   *           Thrown when evaluation of the object fails for any reason. A message and stacktrace will detail why the
   *           failure occurred.
   */
  public boolean evaluateBehavior( final XmlObject xmlObject ) throws BehaviorEvaluationException {
    // The empty tolerance can never be exceeded, so an evaluation never stops early. The result
    // then comes only from hasConstraintErrors at the end, meaning false once any ERROR or
    // CRITICAL event has been fired.
    final Map<SeverityType.Enum, Integer> tolerance = Collections.emptyMap();
    return this.evaluateBehavior( xmlObject, tolerance, true, true );
  }

  /**
   * Evaluate the passed in {@link XmlObject} for any defined behavior on the objects. It will also be validated for
   * conformance to the schema throughout the entire object.
   *
   * @param xmlObject
   *          The {@link XmlObject} to be evaluated. It can be of any depth. The behaviors and schema validation will be
   *          checked against all information inside the object.
   * @param validateSchema
   *          Whether or not to run schema validation against the object.
   * @param runValidationRules
   *          Whether or not to run the validation rules for the model as well. These will run all the business rules,
   *          such as lineItem/lineItem must be unique etc.
   * @return A flag determining whether or not the evaluation of this Object found any issues.
   * @throws BehaviorEvaluationException
   *           Thrown when evaluation of the object fails for any reason. A message and stacktrace will detail why the
   *           failure occurred.
   */
  public boolean evaluateBehavior( final XmlObject xmlObject, final boolean validateSchema,
                                   final boolean runValidationRules ) throws BehaviorEvaluationException {
    final Map<SeverityType.Enum, Integer> tolerance = Collections.emptyMap();
    return this.evaluateBehavior( xmlObject, tolerance, validateSchema, runValidationRules );
  }

  /**
   * Add a listener to be signaled each time a {@link ConstraintBehaviorEvent} is fired during the evaluation of
   * behavior, including schema validation errors.
   *
   * @param behaviorEvaluationListener
   *          The listener to add to list to signal.
   * @see #removeEventListener(BehaviorEvaluationListener)
   */
  public void addEventListener( final BehaviorEvaluationListener behaviorEvaluationListener ) {
    this.listeners.add( behaviorEvaluationListener );
  }


  /**
   * Remove a listener that has been previously registered for notification.
   *
   * @param behaviorEvaluationListener
   *          The listener to remove.
   * @see #addEventListener(BehaviorEvaluationListener)
   */
  public void removeEventListener( final BehaviorEvaluationListener behaviorEvaluationListener ) {
    this.listeners.remove( behaviorEvaluationListener );
  }

  /**
   * Get the events that occurred during the last run of {@link #evaluateBehavior(XmlObject)}. For this to be valid a
   * call to {@link #evaluateBehavior(XmlObject)} must first be called.
   *
   * @return An unmodifiable {@link Collection} of events objects
   */
  public Collection<ConstraintBehaviorEvent> getEvents() {

    // This is a read-only view of the live list, not a copy. The next evaluateBehavior call clears
    // it, so callers that keep it will see it change.
    return Collections.unmodifiableCollection( this.events );
  }


  /**
   * Clear out all the events that are stored in class for the next run of {@link #evaluateBehavior(XmlObject)}.
   */
  private void clearEvents() {
    this.events.clear();
  }


  /**
   * Fire the passed in event
   *
   * @param constraintEvent
   *          The event to fire
   */
  private void fireConstraintEvent( final ConstraintBehaviorEvent constraintEvent ) {
    // Increment the count for the error
    this.incConstraintCount( constraintEvent.getSeverity() );
    // Store off the event
    this.events.add( constraintEvent );
    // Notify the listeners of the event
    for ( final BehaviorEvaluationListener listener : this.listeners ) {
      // The listener set is copy-on-write, so listeners added or removed during this loop do not
      // change this iteration. An exception thrown by a listener propagates up through
      // evaluateBehavior.
      listener.constraintBehaviorEvaluated( constraintEvent );
    }
  }

  // --------------------------------
  // PRIVATE - Methods
  // --------------------------------
  /**
   * Evaluate the passed in {@link XmlObject} for any defined behavior on the objects. It will also be validated for
   * conformance to the schema throughout the entire object.
   *
   * @param xmlObject
   *          The {@link XmlObject} to be evaluated. It can be of any depth. The behaviors and schema validation will be
   *          checked against all information inside the object.
   * @param constraintResultTolerance
   *          The {@link Map} of {@link SeverityType.Enum} to integer. The integer represents the count of allowed
   *          constraint results of that severity type. So if our map where [{@link SeverityType#ERROR}:0, {@link
   *          SeverityType#WARNING}:2] then the evaluation would return false as soon as the first event of {@link
   *          SeverityType#ERROR} is found, and {@link SeverityType#WARNING} would be allowed 2 times.
   * @param validateSchema
   *          Whether or not to run schema validation against the object.
   * @param runValidationRules
   *          Whether or not to run the validation rules for the model as well. These will run all the business rules,
   *          such as lineItem/lineItem must be unique etc.
   * @return A flag determining whether or not the evaluation of this Object found any issues.
   * @throws BehaviorEvaluationException
   *           Thrown when evaluation of the object fails for any reason. A message and stacktrace will detail why the
   *           failure occurred.
   */
  private boolean evaluateBehavior( final XmlObject xmlObject,
                                    final Map<SeverityType.Enum, Integer> constraintResultTolerance,
                                    final boolean validateSchema, final boolean runValidationRules )
                                                                                                    throws BehaviorEvaluationException {
    // Clear off any previous events
    this.clearEvents();

    // Reset the count per severity
    this.resetConstraintResultCounts();

    // Create the context used to evaluate the behavior
    final ViewRuleContext executionContext = new BaseXMLRuleContext();
    try {
      // -------------------------------
      // STEP 1 - Validate Schema
      // -------------------------------
      if ( validateSchema ) {
        this.validateSchema( xmlObject );
      }

      // If not running the validation rules then we can just return whatever the results are now.
      if ( !runValidationRules ) {
        // When rules are skipped, this result comes from the tolerance map and then from
        // hasConstraintErrors, so schema validation ERROR or CRITICAL events fail the run.
        if ( this.isConstraintResultCountExceededTolerance( constraintResultTolerance ) ) {
          return false;
        } else {
          return !this.hasConstraintErrors();
        }
      }

      // -------------------------------
      // STEP 2 - Execute Model behavior
      // -------------------------------
      // -- First find all the model bindings to be checked
      final XmlObject[] xmlObjects = xmlObject.selectPath( ModelBehaviorEvaluator.XQ_GET_ALL_ELEMENTS );
      final Map<SchemaType, Collection<AbstractBehaviorType>> typesWithBehavior = this.findTypesWithBehavior();

      for ( final XmlObject element : xmlObjects ) {
        final Collection<AbstractBehaviorType> constraints =
            typesWithBehavior.get( element.schemaType() );
        if ( CollectionUtils.isNotEmpty( constraints ) ) {
          // Run through all the found constraints, and exit as soon as the tolerance is exceeded.
          for ( final AbstractBehaviorType behavior : constraints ) {
            if ( behavior instanceof ConstraintBehaviorType ) {
              final ConstraintBehaviorType constraint = (ConstraintBehaviorType) behavior;
              // Conditions are XQuery expressions evaluated against the element's DOM node. The
              // first false condition fails the constraint and stops the remaining conditions.
              if ( !this.evaluateBehavior( executionContext, element, constraint ) ) {
                this.addConstraintMessages( executionContext, element, constraint );
                // Tolerance is checked only after a failed constraint adds its event, so one event
                // past the limit is always recorded before returning. The events already gathered
                // stay available through getEvents.
                if ( this.isConstraintResultCountExceededTolerance( constraintResultTolerance ) ) {
                  return false;
                }
              }
            } else {
              // Not sure what to do about this yet, but this will not work.
              ModelBehaviorEvaluator.LOG.warn( "Unknown or unsupported behavior on type["
                                               + element.schemaType().getName() + "]" );
            }
          }
        }
      }

    } catch ( final Exception e ) {
      // Any failure from selectPath, XQuery evaluation, resource bundle lookup or message
      // formatting is wrapped here. Events and counts recorded before the failure remain in the
      // fields until the next run clears them.
      throw new BehaviorEvaluationException( "Failed to evaluate behavior", e );
    }

    // Reaching here means the tolerance was never exceeded. Errors and criticals still fail the
    // run regardless of tolerance. Warnings and VALID events alone never do.
    return !this.hasConstraintErrors();
  }


  /**
   * The passed in object is validated against the defined schema and each issue is fired as an event so that it can
   * be handled.
   *
   * @param xmlObject
   *          The object to schema validate.
   */
  private void validateSchema( final XmlObject xmlObject ) {

    final XmlOptions validationOptions = new XmlOptions();

    final Collection<XmlValidationError> errors = new ArrayList<XmlValidationError>();

    // /create our own error listener array of errors
    validationOptions.setErrorListener( errors );

    xmlObject.validate( validationOptions );

    for ( final XmlValidationError error : errors ) {
      // Fire the event
      this.fireConstraintEvent( ModelBehaviorEvaluator.this.xmlErrorToConstraintEvent( error,
          xmlObject ) );
    }
  }

  /**
   * Convert the passed in {@link XmlError} into a {@link ConstraintBehaviorEvent}
   *
   * @param error
   *          The error to convert
   * @param xmlObject
   *          The object that the error was found on. This can be null, but it most cases it will have a value.
   * @return The {@link ConstraintBehaviorEvent} from the error
   */
  private ConstraintBehaviorEvent xmlErrorToConstraintEvent( final XmlValidationError error,
                                                             final XmlObject xmlObject ) {
    // Convert the severity
    SeverityType.Enum severity = null;
    // Unrecognised XmlBeans severities count as ERROR. INFO maps to VALID, which
    // hasConstraintErrors does not count as a failure.
    switch ( error.getSeverity() ) {
      case XmlError.SEVERITY_ERROR:
        severity = SeverityType.ERROR;
        break;
      case XmlError.SEVERITY_WARNING:
        severity = SeverityType.WARNING;
        break;
      case XmlError.SEVERITY_INFO:
        severity = SeverityType.VALID;
        break;
      default:
        severity = SeverityType.ERROR;
    }

    // The messages list carries the location prefix, while the second list holds the bare XmlBeans
    // message.
    final String message = this.getLocationAsString( error ) + error.getMessage();

    // Create the event
    return new ConstraintBehaviorEvent( xmlObject, error.getLine(), error.getColumn(), severity,
        Arrays.asList( new String[] { message } ),
        Arrays.asList( new String[] { error.getMessage() } ) );
  }

  /**
   * Helper method to get the passed in location as a {@link String}. The {@link String} will include the Line, Column
   * and Offset information if it is known.
   *
   * @param lineBookmark
   *          The location to convert to a {@link String}
   * @return the Line, Column and Offset information of the passed in object.
   */
  private String getLocationAsString( final XmlLineNumber lineBookmark ) {
    int lineNo;
    int colNo;
    int offset;
    if ( lineBookmark != null ) {
      lineNo = lineBookmark.getLine();
      colNo = lineBookmark.getColumn();
      offset = lineBookmark.getOffset();
    } else {
      lineNo = -1;
      colNo = -1;
      offset = -1;
    }
    return this.getLocationAsString( lineNo, colNo, offset );
  }

  /**
   * Set the first 3 indicies of 3 index array with the location information of the passed in object.
   *
   * @param lineBookmark
   *          The location to convert to a 3 indexed array of integers. The order is Line, Column and Offset.
   * @return A 3 index array of integers representing the Line, Column and Offset of the passed in location.
   */
  private int[] getLocation( final XmlLineNumber lineBookmark ) {
    final int[] result = new int[3];
    if ( lineBookmark != null ) {
      result[0] = lineBookmark.getLine();
      result[1] = lineBookmark.getColumn();
      result[2] = lineBookmark.getOffset();
    } else {
      result[0] = -1;
      result[1] = -1;
      result[2] = -1;
    }
    return result;
  }

  /**
   * Take the Line position, column position and offset and returns as a {@link String} on the form of [line]/[column]/[offset]
   * @param error The {@link XmlError} to extract the Line, Column, and Offset
   * @return A {@link String} formatted to have the Line, Column, and Offset information of an XML document
   */
  private String getLocationAsString( final XmlError error ) {
    return this.getLocationAsString( error.getLine(), error.getColumn(), error.getOffset() );
  }

  /**
   * Take the line position, column position and offset and returns as a {@link String} on the form of [line]/[column]/[offset]
   * @param line The line number the error was found or -1
   * @param col The column  number the error was found or -1
   * @param offset  The offset number within the column the error was found or -1
   * @return A {@link String} formatted to have the Line, Column, and Offset information of an XML document or empty
   * if all the arguments are -1.
   */
  private String getLocationAsString( final int line, final int col, final int offset ) {
    final String lineNo = line < 0 ? "" : "" + line;
    final String colNo = col < 0 ? "" : "" + col;
    final String offsetNo = offset < 0 ? "" : "" + offset;
    // Worked examples: (12,5,40) gives "12/5/40: ", (12,5,-1) gives "12/5: ", and all three at -1
    // give "". Only a negative offset drops its part. A negative line or column leaves an empty
    // slot, as in "/5: ".
    final String location =
        lineNo.length() == 0 && colNo.length() == 0 && offsetNo.length() == 0 ? "" : lineNo
                                                                                     + "/"
                                                                                     + colNo
                                                                                     + ( offsetNo.length() == 0 ? "" : "/"
                                                                                                                       + offsetNo )
                                                                                     + ": ";
    return location;
  }


  /**
   * The passed in constraint must be evaluated against the passed in {@link ViewRuleContext}.
   *
   * @param executionContext
   *          the context that will be used to evaluate the constraints.
   * @param element
   *          The object that is holding the constraint.
   * @param constraint
   *          The {@link ConstraintBehaviorType}
   * @return True if the constraints where met. False otherwise
   * @throws Exception
   *           Thrown if anything went sideways. See message and stacktrace.
   */
  private boolean evaluateBehavior( final ViewRuleContext executionContext, final XmlObject element,
                                    final ConstraintBehaviorType constraint ) throws Exception {
    // A constraint with no conditions starts as passed and so never produces a message.
    boolean constraintPassed = true;
    // -- Evaluate condition elements
    for ( final AbstractExpressionType conditionExpression : constraint.getConditionArray() ) {
      // Get the XQuery version
      final XQueryExpression constraintXquery =
          XQueryExpressionFactory.getXQueryExpression( conditionExpression );
      constraintPassed = constraintXquery.evaluateBoolean( element.getDomNode(), executionContext );
      if ( !constraintPassed ) {
        break;
      }
    }
    return constraintPassed;
  }


  /**
   * Check the count of {@link SeverityType.Enum} occurrences against the tolerance defined in the passed in
   * {@link Map}. Each entry is checked and the result of the last entry checked is returned.
   *
   * @param tolerance
   *          The {@link Map} of {@link SeverityType.Enum} to {@link Integer}. The {@link Integer} holds the number of
   *          results of that severity that are allowed. So if the passed in map was [{@link SeverityType#ERROR}:0]
   *          then it would return true if none of the {@link ConstraintBehaviorEvent} that have been fired are of type
   *          {@link SeverityType#ERROR}.
   * @return True if the count of the checked severity type is within the level defined in the passed in {@link Map}.
   *         False otherwise
   */
  private boolean isConstraintResultCountWithinTolerance( final Map<SeverityType.Enum, Integer> tolerance ) {
    boolean result = true;
    // Each pass overwrites result, so only the last severity the map's iteration happens to visit
    // decides the outcome. A failure on an earlier key is lost. HashMap order is not defined, so
    // with several keys the answer can change between runs.
    for ( final SeverityType.Enum severity : tolerance.keySet() ) {
      final Integer maxCount = tolerance.get( severity );
      // A key mapped to a null Integer throws here when it is unboxed. An empty map skips the loop
      // and returns true, so an empty tolerance is never exceeded.
      result = this.isConstraintResultCountWithinTolerance( severity, maxCount.intValue() );
    }
    return result;
  }


  /**
   * Check whether any {@link ConstraintBehaviorEvent} of {@link SeverityType#ERROR} or {@link SeverityType#CRITICAL}
   * has been stored up to this point.
   *
   * @return True if any critical or error events are found.
   * @see #isConstraintResultCountWithinTolerance(java.util.Map)
   */
  private boolean hasConstraintErrors() {
    return !this.isConstraintResultCountWithinTolerance(
        SeverityType.ERROR, 0 ) || !this.isConstraintResultCountWithinTolerance( SeverityType.CRITICAL, 0 );
  }


  /**
   * This checks the count of {@link ConstraintBehaviorEvent} that have been stored in the {@link
   * #constraintResultCountBySeverity} with the tolerance defined by the passed in {@link SeverityType.Enum} and count.
   *
   * @param severity
   *          The {@link SeverityType.Enum} we are looking to see if we are within the allowable tolerance of results
   *          returned.
   * @param tolerance
   *          The number of {@link ConstraintBehaviorEvent} allowed of the passed in {@link SeverityType.Enum}. The
   *          method will return true if the number found for the passed in {@link SeverityType.Enum} is less then or
   *          equal to the number passed in.
   * @return True if the number of {@link ConstraintBehaviorEvent} is less then or equal to the passed tolerance.
   */
  private boolean isConstraintResultCountWithinTolerance( final SeverityType.Enum severity, final int tolerance ) {
    final Integer currentCount = this.constraintResultCountBySeverity.get( severity );
    boolean isCountWithinTolerance = true;
    if ( ( currentCount != null ) && ( currentCount.intValue() > tolerance ) ) {
      isCountWithinTolerance = false;
    }
    return isCountWithinTolerance;
  }

  /**
   * Checks whether the count of occurrences of the {@link SeverityType.Enum} in the passed in {@link Map} exceeds the
   * value associated with it.
   *
   * @param tolerance
   *          The {@link Map} of {@link SeverityType.Enum} to {@link Integer}. The {@link Integer} holds the number of
   *          results of that severity that are allowed.
   * @return True if the count is greater then the value associated with it in the passed in {@link Map}
   * @see #isConstraintResultCountWithinTolerance(java.util.Map)
   */
  private boolean isConstraintResultCountExceededTolerance( final Map<SeverityType.Enum, Integer> tolerance ) {
    return !this.isConstraintResultCountWithinTolerance( tolerance );
  }

  /**
   * Set the count of each {@link SeverityType.Enum} in the {@link #constraintResultCountBySeverity} field back to
   * zero.
   */
  private void resetConstraintResultCounts() {
    // Initialize to zero
    this.constraintResultCountBySeverity.clear();
    // SeverityType.Enum values are numbered from 1, so this loop seeds a zero count for every
    // severity from 1 up to the last one in the table. incConstraintCount depends on that entry
    // being present, since it unboxes the stored count without checking for null.
    for ( int counter = 1; counter <= SeverityType.Enum.table.lastInt(); counter++ ) {
      this.constraintResultCountBySeverity.put( SeverityType.Enum.forInt( counter ), new Integer( 0 ) );
    }

  }
  /**
   * Builds the constraint messages for the failed constraint and fires them as a {@link ConstraintBehaviorEvent}.
   *
   * @param executionContext
   *          Holds objects that may be required by the Model rules at execution time.
   * @param xmlObject
   *          the object that is to be evaluated.
   * @param constraint
   *          The {@link ConstraintBehaviorType}
   * @throws Exception
   *           Thrown if anything went sideways. See message and stacktrace.
   */
  private void addConstraintMessages( final ViewRuleContext executionContext, final XmlObject xmlObject,
                                      final ConstraintBehaviorType constraint ) throws Exception {
    // -- Run the constraint to get back the message parameters
    final Collection<String> messages = new ArrayList<String>();
    final Collection<String> messagesWithoutLineNumbers = new ArrayList<String>();
    final XmlCursor cursor = xmlObject.newCursor();
    // A null bookmark, meaning line numbers were not recorded when parsing, yields a location of
    // -1/-1/-1 and no prefix on the message.
    final XmlLineNumber lineBookmark = (XmlLineNumber) cursor.getBookmark( XmlLineNumber.class );

    for ( final I18NMessageType messageDef : constraint.getMessageArray() ) {
      // Get the locale bundle
      final ResourceBundle bundle = ResourceBundle.getBundle( messageDef.getMessageFormatRef()
                                                                        .getResourceBundle(),
          executionContext.getLocale(), Thread.currentThread().getContextClassLoader() );
      final String messageFormat = bundle.getString( messageDef.getMessageFormatRef().getName() );
      final List<String> parameters = new ArrayList<String>();
      for ( final AbstractExpressionType paramExprDef : messageDef.getParameterValueArray() ) {
        // Get the XQuery expression
        final XQueryExpression paramExpr = XQueryExpressionFactory.getXQueryExpression( paramExprDef );
        parameters.add( paramExpr.evaluateString( xmlObject.getDomNode(), executionContext ) );
      }
      // Parameters fill the placeholders in order, so {0} is the first parameterValue expression.
      // MessageFormat quoting rules apply to the bundle text.
      final String message = MessageFormat.format( messageFormat, parameters.toArray() );
      // Prefix the location to the message
      messages.add( this.getLocationAsString( lineBookmark ) + message );
      messagesWithoutLineNumbers.add( message );
    }
    final int[] location = this.getLocation( lineBookmark );
    // Only the line and column are passed on, not the offset. A constraint with several message
    // definitions still fires one event, counted once.
    this.fireConstraintEvent( new ConstraintBehaviorEvent( xmlObject, location[0], location[1],
        constraint.getSeverity(), messages, messagesWithoutLineNumbers ) );
  }


  /**
   * Increment the count of {@link SeverityType.Enum} within the {@link #constraintResultCountBySeverity} {@link Map}
   *
   * @param severity
   *          The {@link SeverityType.Enum} that count is to be incremented.
   */
  private void incConstraintCount( final SeverityType.Enum severity ) {

    // This assumes resetConstraintResultCounts has already run for this evaluation. A severity it
    // did not seed, including a null severity from a constraint, gives a null count here and the
    // unboxing throws.
    final Integer currentCount = this.constraintResultCountBySeverity.get( severity );
    // Hopefully it is initialized properly to start with.
    this.constraintResultCountBySeverity.put( severity, new Integer( currentCount.intValue() + 1 ) );
  }


  private SchemaTypeSystem getTypeSystem() {
    return this.typeSystem;
  }


  /**
   * Build a list of all the {@link SchemaType} for the {@link SchemaTypeSystem} that this class is bound to. To
   * improve performance the results of this method are cached per thread. Beware by the time this method is called
   * the {@link #typeSystem} field of this class must be filled.
   *
   * @return a {@link List} of all the {@link SchemaType} defined in the {@link SchemaTypeSystem} this class has been
   *         bound to.
   * @see #getTypeSystem()
   * @see #typeSystem
   */
  public Collection<SchemaType> getAllSchemaTypes() {
    List<SchemaType> allSchemaTypes =
        ModelBehaviorEvaluator.THREAD_LOCAL_SCHEMA_TYPES_FOR_TYPE_SYSTEM.get( this.getTypeSystem() );
    if ( allSchemaTypes == null ) {
      allSchemaTypes = new ArrayList<SchemaType>();
      // The list goes into the per-thread cache before it is filled. An exception while filling
      // leaves a partial list that later calls on this thread will reuse.
      ModelBehaviorEvaluator.THREAD_LOCAL_SCHEMA_TYPES_FOR_TYPE_SYSTEM.put( this.getTypeSystem(), allSchemaTypes );
      allSchemaTypes.addAll( Arrays.asList( this.getTypeSystem().documentTypes() ) );
      allSchemaTypes.addAll( Arrays.asList( this.getTypeSystem().attributeTypes() ) );
      allSchemaTypes.addAll( Arrays.asList( this.getTypeSystem().globalTypes() ) );
      // The size is re-read on every pass, so anonymous types appended here are scanned as well.
      // This walks nested anonymous types to any depth.
      for ( int i = 0; i < allSchemaTypes.size(); i++ ) {
        final SchemaType schemaType = allSchemaTypes.get( i );
        allSchemaTypes.addAll( Arrays.asList( schemaType.getAnonymousTypes() ) );
      }
    }
    return allSchemaTypes;
  }

  /**
   * Get all types that have {@link AbstractBehaviorType} annotations.
   *
   * @return A map keyed off the {@link SchemaType} with a {@link Collection} of {@link AbstractBehaviorType} as values.
   */
  private Map<SchemaType, Collection<AbstractBehaviorType>> findTypesWithBehavior() {
    // Types with no behavior are left out, so the evaluator's get returns null for them, which
    // isNotEmpty treats as nothing to run.
    final Map<SchemaType, Collection<AbstractBehaviorType>> typesWithConstraints =
        new HashMap<SchemaType, Collection<AbstractBehaviorType>>();
    // Get a list of all types defined in the Model
    for ( final SchemaType schemaType : this.getAllSchemaTypes() ) {
      // Get any constraints on the type.
      final Collection<AbstractBehaviorType> constraints =
          ModelBehaviorEvaluator.getBehaviorFromType( schemaType );
      if ( !CollectionUtils.isEmpty( constraints ) ) {
        typesWithConstraints.put( schemaType, constraints );
      }
    }
    return typesWithConstraints;
  }

  /**
   * Get the {@link AbstractBehaviorType} constraints from the passed in {@link SchemaType}, including those of its
   * base types.
   *
   * @param schemaType
   *          The {@link SchemaType} to extract the {@link AbstractBehaviorType} from. This value can be null.
   * @return A {@link Collection} of {@link AbstractBehaviorType} found on the passed in {@link SchemaType}. An empty
   *         collection if the passed in {@link SchemaType} is null.
   */
  private static Collection<AbstractBehaviorType> getBehaviorFromType( final SchemaType schemaType ) {
    // If null bail out
    if ( schemaType != null ) {
      final SchemaAnnotation annotation = schemaType.getAnnotation();
      Collection<AbstractBehaviorType> constraints =
          ModelBehaviorEvaluator.THREAD_LOCAL_BEHAVIORS_FOR_SCHEMA_TYPE.get( schemaType );
      if ( constraints == null ) {
        if ( ModelBehaviorEvaluator.LOG.isDebugEnabled() ) {
          ModelBehaviorEvaluator.LOG.debug( "adding to THREAD_LOCAL_BEHAVIORS_FOR_SCHEMA_TYPE for type " + schemaType.getShortJavaName() );
        }

        constraints = new ArrayList<AbstractBehaviorType>();
        // The collection is cached before it is filled, including before the recursive base-type
        // step. A later lookup of the same type on this thread returns whatever has been added by
        // then.
        ModelBehaviorEvaluator.THREAD_LOCAL_BEHAVIORS_FOR_SCHEMA_TYPE.put( schemaType, constraints );

        if ( annotation != null ) {
          XmlObject[] appInfoArray = null;
          int counter = 0;
          // Retry reading the application information up to 10 times, ignoring any failure
          while ( counter < 10 ) {
            try {
              appInfoArray = annotation.getApplicationInformation();
              break;
            } catch ( final Throwable eatMe ) {
              if ( ModelBehaviorEvaluator.LOG.isDebugEnabled() ) {
                ModelBehaviorEvaluator.LOG.debug( "Trying to get annotation information - attempt[" + counter + "]", eatMe );
              }
              counter++;
            }
          }
          if ( appInfoArray != null ) {
            for ( final XmlObject appInfo : appInfoArray ) {
              if ( appInfo != null ) {
                final XmlObject[] xmlObjects =
                    appInfo.selectPath( ModelBehaviorEvaluator.XQ_GET_CONSTRAINTS );
                if ( xmlObjects != null ) {
                  for ( final XmlObject appInfoNode : xmlObjects ) {
                    if ( appInfoNode instanceof AbstractBehaviorType ) {
                      constraints.add( (AbstractBehaviorType) appInfoNode );
                    }
                  }
                }
              }
            }
          }
        }
        // Add any base type constraints
        if ( schemaType.getBaseType() != null ) {
          // The base type's behavior is appended after the type's own, so when constraints run,
          // the derived type's constraints come first. The recursion stops at a null base type.
          constraints.addAll( ModelBehaviorEvaluator.getBehaviorFromType( schemaType.getBaseType() ) );
        }
      }


      return constraints;
    } else {
      // A null type gives an immutable empty list and nothing is cached.
      return Collections.emptyList();
    }
  }

}
