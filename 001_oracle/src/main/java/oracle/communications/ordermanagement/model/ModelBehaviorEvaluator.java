package oracle.communications.ordermanagement.model;

import com.metasolv.oms.orderModel.x2002.x06.x25.SeverityType;
import com.brivanex.oms.view.rule.ViewRuleContext;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractBehaviorType;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionType;
import com.oracle.xmlns.communications.ordermanagement.model.ConstraintBehaviorType;
import com.oracle.xmlns.communications.ordermanagement.model.I18NMessageType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelType;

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

import oracle.communications.ordermanagement.orchestration.generation.XQueryExpressionFactory;
import oracle.communications.ordermanagement.rule.impl.BaseXMLRuleContext;
import oracle.communications.ordermanagement.rule.impl.XQueryExpression;
import oracle.communications.ordermanagement.util.ThreadLocalMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.SystemUtils;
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
 * Evaluates {@link AbstractBehaviorType} on an orchestration model.
 * 
 * <p>
 * When behavior is evaluated, any of the supplied {@link BehaviorEvaluationListener} instances will
 * be notified of the results.
 * </p>
 */
public class ModelBehaviorEvaluator
{
  private static final Log LOG = LogFactory.getLog(ModelBehaviorEvaluator.class);
  
  /**
   * Prefix for every query string below, binding the osm prefix to the orchestration model
   * namespace; the trailing line separator keeps the prolog apart from the path.
   */
  public static final String OSM_XQUERY_NAMESPACE_DECLARATION = "declare namespace osm='" + OrchestrationModelType.type.getName().getNamespaceURI() + "'" + ";" + SystemUtils.LINE_SEPARATOR;

  /**
   * XQuery to select the schema constraint behavior elements.
   */
  private static final String XQ_GET_CONSTRAINTS = OSM_XQUERY_NAMESPACE_DECLARATION + "osm:modelBehavior/osm:schemaConstraint";
  /**
   * Selects every descendant element of the context item, not the root itself, so behavior on the
   * root's own type is never evaluated.
   */
  private static final String XQ_GET_ALL_ELEMENTS = OSM_XQUERY_NAMESPACE_DECLARATION + "$this//*";
  
  // Contains the list of supplied type definitions
  private final SchemaTypeSystem typeSystem;
  
  // Contains the list of current results from validation.  Each time validation is kicked off this is cleared
  private final Map<SeverityType.Enum, Integer> constraintResultCountBySeverity = new HashMap<SeverityType.Enum, Integer>();
  
  /**
   * Holds only the events of the latest evaluation; cleared at the start of each run, so the
   * evaluator is not usable by concurrent runs.
   */
  private final Collection<ConstraintBehaviorEvent> events = new ArrayList<ConstraintBehaviorEvent>();
  
  // All the event listeners
  private final Collection<BehaviorEvaluationListener> listeners = new CopyOnWriteArraySet<BehaviorEvaluationListener>();
  
  /**
   * Caches are per thread and keyed by type system or schema type, so each thread builds its own
   * lists once and later reads reuse them without locking.
   */
  private static final Map<SchemaTypeSystem, List<SchemaType>> THREAD_LOCAL_SCHEMA_TYPES_FOR_TYPE_SYSTEM
    = new ThreadLocalMap<SchemaTypeSystem, List<SchemaType>>();
  private static final Map<SchemaType, Collection<AbstractBehaviorType>> THREAD_LOCAL_BEHAVIORS_FOR_SCHEMA_TYPE
    = new ThreadLocalMap<SchemaType, Collection<AbstractBehaviorType>>();
  
  /**
   * Constructor for a new instance.
   * 
   * @param typeSystem The {@link org.apache.xmlbeans.SchemaTypeSystem} containing the schema definitions that support the documents to validate. 
   */
  public ModelBehaviorEvaluator(SchemaTypeSystem typeSystem)
  {
    this.typeSystem = typeSystem;
  }

  /**
   * Evaluate the constraint behavior on the supplied document.
   * 
   * @param xmlObject The object representing the document to check.
   * 
   * @return If the validation passed.
   * @throws BehaviorEvaluationException Thrown if there was an error evaluating the behavior.
   */
  public boolean evaluateBehavior(XmlObject xmlObject)
    throws BehaviorEvaluationException
  {
    // An empty tolerance never stops evaluation early; the result then depends only on ERROR and
    // CRITICAL counts.
    Map<SeverityType.Enum, Integer> tolerance = Collections.emptyMap();
    return evaluateBehavior(xmlObject, tolerance, true, true);
  }
  
  /**
   * Evaluate the constraint behavior on the supplied object.
   * 
   * @param xmlObject The object representing the document to check.
   * @param validateSchema True if the xmlObject should be validated against the schema, false if it should not.
   * @param runValidationRules True if the validation rules on the document's types should be
   *         executed, false if they should not.
   *         
   * @return If the validation passed.
   * @throws BehaviorEvaluationException Thrown if there was an error evaluating the behavior.
   */
  public boolean evaluateBehavior(XmlObject xmlObject, boolean validateSchema, boolean runValidationRules)
    throws BehaviorEvaluationException

  {
    Map<SeverityType.Enum, Integer> tolerance = Collections.emptyMap();
    return evaluateBehavior(xmlObject, tolerance, validateSchema, runValidationRules);
  }

  /**
   * Add an event listener.
   * 
   * @param listener The event listener to add.
   */
  public void addEventListener(BehaviorEvaluationListener listener)
  {
    listeners.add(listener);
  }
  
  /**
   * Remove an event listener.
   * 
   * @param listener The event listener to remove.
   */
  public void removeEventListener(BehaviorEvaluationListener listener)
  {
    listeners.remove(listener);
  }
  
  public Collection<ConstraintBehaviorEvent> getEvents()
  {
    return Collections.unmodifiableCollection(events);
  }
  
  private void clearEvents()
  {
    events.clear();
  }

  /**
   * Fire an constraint event to listeners.
   * 
   * @param event The event to fire.
   */
  private void fireConstraintEvent(ConstraintBehaviorEvent event)
  {
    incConstraintCount(event.getSeverity());
    events.add(event);
    
    for (BehaviorEvaluationListener currentListener : listeners)
    {
      currentListener.constraintBehaviorEvaluated(event);
    }
  }

  /**
   * Evaluate the constraint behavior on the supplied object.
   * 
   * @param xmlObject The object representing the document to check.
   * @param constraintResultTolerance The allowed level of constraint results of any particular severity that are acceptable.  If the
   *                                  tolerance is exceeded, validation will stop and false will be returned.  An empty map means
   *                                  evaluation is never stopped early.
   * @param validateSchema True if the schema should be rules validated; else, false if validation should be skipped.
   * @param runValidationRules True if the doument rules should be run, false if only schema validation should occur.
   *        
   * @return If the validation passed.
   * @throws BehaviorEvaluationException Thrown if there was an error evaluating the behavior.
   */
  private boolean evaluateBehavior(XmlObject xmlObject, Map<SeverityType.Enum, Integer> constraintResultTolerance, boolean validateSchema, boolean runValidationRules)
    throws BehaviorEvaluationException
  {
    // Both must be reset before anything fires, or counts and events from an earlier run would
    // leak into this result.
    clearEvents();
    resetConstraintResultCounts();
    
    ViewRuleContext executionContext = new BaseXMLRuleContext();
    
    try
    {
      if(validateSchema)
      {
        validateSchema(xmlObject);
      }
      
      // Without rules only schema results are checked against the tolerance and then for ERROR
      // and CRITICAL counts, so schema errors fail the evaluation.
      if(!runValidationRules)
      {
        //Skip running validation rules
        if(isConstraintResultCountExceededTolerance(constraintResultTolerance))
        {
          return false;
        }
        
        return !hasConstraintErrors();
      }
      
      // Get all the elements of the document
      XmlObject[] xmlObjects = xmlObject.selectPath(XQ_GET_ALL_ELEMENTS);
      // Built per call, but the schema types and behaviors behind it come from the per-thread
      // caches.
      Map<SchemaType, Collection<AbstractBehaviorType>> typesWithBehavior = findTypesWithBehavior();
      for (XmlObject element : xmlObjects)
      {
        // See if this value's type is in our type collection
        Collection<AbstractBehaviorType> constraints = typesWithBehavior.get(element.schemaType());
        
        if (CollectionUtils.isNotEmpty(constraints))
        {
          for (AbstractBehaviorType behavior : constraints)
          {
            if (behavior instanceof ConstraintBehaviorType)
            {
              ConstraintBehaviorType constraint = (ConstraintBehaviorType)behavior;
              // A failed constraint raises its event before the tolerance check, so the event that
              // crosses the limit is still reported to listeners.
              if (!evaluateBehavior(executionContext, element, constraint))
              {
                addConstraintMessages(executionContext, element, constraint);
                if(isConstraintResultCountExceededTolerance(constraintResultTolerance))
                {
                  return false;
                }
              }
            }
            else
            {
              LOG.warn("Unknown or unsupported behavior on type["+element.schemaType().getName()+"]");
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      // Any failure, including an XQuery or resource bundle problem, discards the partial result;
      // events fired so far stay readable via getEvents.
      throw new BehaviorEvaluationException("Failed to evaluate behavior", e);
    }

    // Reached after all elements are checked; passes only when no ERROR or CRITICAL result was
    // counted, whatever the warnings.
    return !hasConstraintErrors();
  }
  
  private void validateSchema(XmlObject xmlObject)
  {
    XmlOptions validationOptions = new XmlOptions();
    Collection<XmlValidationError> errors = new ArrayList<XmlValidationError>();
    validationOptions.setErrorListener(errors); 
    
    // Validate against the schema
    xmlObject.validate(validationOptions);
    for (XmlValidationError error : errors)
    {
      fireConstraintEvent(xmlErrorToConstraintEvent(error, xmlObject));
    }
  }
  
  /**
   * Convert an {@link org.apache.xmlbeans.XmlError} instance into a {@link ConstraintBehaviorEvent} instance.
   * 
   * @param xmlValidationError The {@link org.apache.xmlbeans.XmlValidationError} to convert.
   * @param xmlObject The validated object, used as the event source.
   * 
   * @return A {@link ConstraintBehaviorEvent} from the {@link org.apache.xmlbeans.XmlError}.
   */
  private ConstraintBehaviorEvent xmlErrorToConstraintEvent(XmlValidationError xmlValidationError, XmlObject xmlObject)
  {
    SeverityType.Enum severity;
    // Unknown severities count as ERROR so they fail the evaluation; INFO maps to VALID and so
    // never fails it.
    switch (xmlValidationError.getSeverity())
    {
    case XmlError.SEVERITY_ERROR:
    {
      severity = SeverityType.ERROR;
      break;
    }
    case XmlError.SEVERITY_WARNING:
    {
      severity = SeverityType.WARNING;
      break;
    }
    case XmlError.SEVERITY_INFO:
    {
      severity = SeverityType.VALID;
      break;
    }
    default:
    {
      severity = SeverityType.ERROR;
      break;
    }
    }
    
    // Example: line 3, column 7, no offset gives "3/7: " before the message.
    String message = getLocationAsString(xmlValidationError) + xmlValidationError.getMessage();
    return new ConstraintBehaviorEvent(xmlObject, xmlValidationError.getLine(), xmlValidationError.getColumn(), severity, Arrays.asList(new String[] {message}), Arrays.asList(new String[] {xmlValidationError.getMessage()}));
  }
  
  private String getLocationAsString(XmlLineNumber lineBookmark)
  {
    int lineNo = -1;
    int colNo = -1;
    int offset = -1;
    
    if (lineBookmark != null)
    {
      lineNo = lineBookmark.getLine();
      colNo = lineBookmark.getColumn();
      offset = lineBookmark.getOffset();
    }
    
    return getLocationAsString(lineNo, colNo, offset);
  }
  
  private int[] getLocation(XmlLineNumber lineBookmark)
  {
    // Order is line, column, offset; all -1 when no bookmark, which the location formatting treats
    // as absent.
    int[] result = new int[3];
    if (lineBookmark != null) 
    {
      result[0] = lineBookmark.getLine();
      result[1] = lineBookmark.getColumn();
      result[2] = lineBookmark.getOffset();
    }
    else
    {
      result[0] = -1;
      result[1] = -1;
      result[2] = -1;
    }
    return result;
  }

  private String getLocationAsString(XmlError error)
  {
    return getLocationAsString(error.getLine(), error.getColumn(), error.getOffset());
  }
  
  private String getLocationAsString(int line, int col, int offset)
  {
    String lineNo = line < 0 ? "" : "" + line;
    String colNo = col < 0 ? "" : "" + col;
    String offsetNo = offset < 0 ? "" : "" + offset;

    // Negative parts become empty. Example: line 5, column -1, offset 20 gives "5//20: "; all
    // negative gives "".
    return (lineNo.length() == 0 && colNo.length() == 0 && offsetNo.length() == 0) ? "" : lineNo + "/" + colNo + (offsetNo.length() == 0 ? "" : "/" + offsetNo) + ": ";
  }
  
  /**
   * Evaluate each condition expression of the supplied constraint against the supplied element.
   * 
   * @param executionContext The context in which the expressions are evaluated.
   * @param element The element to evaluate against.
   * @param constraint The {@link ConstraintBehaviorType} constraint.
   * 
   * @return If the element passed the evaluation.
   * @throws Exception Thrown if there was an error during the evaluation.
   */
  private boolean evaluateBehavior(ViewRuleContext executionContext, XmlObject element, ConstraintBehaviorType constraint) throws Exception
  {
    boolean constraintPassed = true;
    // Conditions are ANDed and short-circuit at the first false; a constraint with no conditions
    // always passes.
    for (AbstractExpressionType conditionExpression : constraint.getConditionList())
    {
      XQueryExpression constraintXquery = XQueryExpressionFactory.getXQueryExpression(conditionExpression);
      constraintPassed = constraintXquery.evaluateBoolean(element.getDomNode(), executionContext);
      if (!constraintPassed) // All conditions must pass for the constraint to be valid
      {
        break;
      }
    }
    
    return constraintPassed;
  }
  
  private boolean isConstraintResultCountWithinTolerance(Map<SeverityType.Enum, Integer> tolerance)
  {
    boolean result = true;
    // Only the last key's check is kept, so an earlier severity over its limit is masked when the
    // last one is within it; map order decides which is last.
    for (SeverityType.Enum severity : tolerance.keySet())
    {
      Integer maxCount = tolerance.get(severity);
      
      result = isConstraintResultCountWithinTolerance(severity, maxCount);
    }
    return result;
  }
  
  private boolean hasConstraintErrors()
  {
    return !isConstraintResultCountWithinTolerance(SeverityType.ERROR, 0) ||
           !isConstraintResultCountWithinTolerance(SeverityType.CRITICAL, 0);
  }
  
  private boolean isConstraintResultCountWithinTolerance(SeverityType.Enum severity, int maxCount)
  {
    Integer currentCount = constraintResultCountBySeverity.get(severity);
    boolean isCountWithinTolerance = true;
    if (currentCount != null)
    {
      // Strictly greater, so a limit of 0 allows none and a limit of 2 allows two results.
      if (currentCount > maxCount)
      {
        isCountWithinTolerance = false;
      }
    }
    return isCountWithinTolerance;
  }

  private boolean isConstraintResultCountExceededTolerance(Map<SeverityType.Enum, Integer> tolerance)
  {
    return !isConstraintResultCountWithinTolerance(tolerance);
  }
  
  /**
   * Reset the count of the constraint results by severity.
   */
  private void resetConstraintResultCounts()
  {
    constraintResultCountBySeverity.clear();
    // Seeds every severity with 0 so incConstraintCount never unboxes a null; this depends on the
    // enum's int codes running from 1 to lastInt without gaps.
    for (int counter = 1; counter <= SeverityType.Enum.table.lastInt(); counter ++)
    {
      constraintResultCountBySeverity.put(SeverityType.Enum.forInt(counter), new Integer(0));
    }
  }
  
  /**
   * Evaluate the constraint messages for a single constraint.
   * 
   * @param executionContext The context in which the message parameters are evaluated.
   * @param xmlObject The element that failed the constraint.
   * @param constraint The constraint used for validation.
   * 
   * @throws Exception Thrown if an exception is thrown while evaluating the messages for the constraint.
   */
  private void addConstraintMessages(ViewRuleContext executionContext, XmlObject xmlObject, ConstraintBehaviorType constraint) throws Exception
  {
    Collection<String> messages = new ArrayList<String>();
    Collection<String> messagesWithoutLineNumbers = new ArrayList<String>();
    XmlCursor cursor = xmlObject.newCursor();
    // The bookmark is present only when the document was parsed with line numbers; otherwise it is
    // null and the location is left blank or -1.
    XmlLineNumber lineBookmark = (XmlLineNumber)cursor.getBookmark(XmlLineNumber.class);
    
    for (I18NMessageType messageDef : constraint.getMessageList())
    {
      // The bundle is resolved with the context class loader and the context locale, so message
      // text follows the caller's thread setup.
      ResourceBundle bundle = ResourceBundle.getBundle(messageDef.getMessageFormatRef().getResourceBundle(), executionContext.getLocale(), Thread.currentThread().getContextClassLoader());
      String messageFormat = bundle.getString(messageDef.getMessageFormatRef().getName());
      List<String> parameters = new ArrayList<String>();
      for (AbstractExpressionType paramExprDef : messageDef.getParameterValueList())
      {
        XQueryExpression paramExpr = XQueryExpressionFactory.getXQueryExpression(paramExprDef);
        parameters.add(paramExpr.evaluateString(xmlObject.getDomNode(), executionContext));
      }
      // Parameters fill placeholders by position: {0} takes the first parameter expression's
      // value.
      String message = MessageFormat.format(messageFormat, parameters.toArray());
      messages.add(getLocationAsString(lineBookmark) + message);
      messagesWithoutLineNumbers.add(message);
    }
    int[] location = getLocation(lineBookmark);
    // An event is fired even when the constraint declares no messages, so it still counts toward
    // the severity totals.
    fireConstraintEvent(new ConstraintBehaviorEvent(xmlObject, location[0], location[1], constraint.getSeverity(), messages, messagesWithoutLineNumbers));
  }
  
  /**
   * Increase the constraint count for the specified severity.
   * 
   * @param severity The severity type whose constraint count should be incremented.
   */
  private void incConstraintCount(SeverityType.Enum severity)
  {
    Integer currentCount = constraintResultCountBySeverity.get(severity);
    // Throws on a severity not seeded by resetConstraintResultCounts, because the stored count
    // would be null.
    constraintResultCountBySeverity.put(severity, new Integer(currentCount + 1));
  }
  
  /**
   * Get the type system for this evaluator.
   * 
   * @return The type system for this evaluator.
   */
  private SchemaTypeSystem getTypeSystem()
  {
    return typeSystem;
  }

  /**
   * Get all the schema types from the type system.
   * 
   * @return A collection of all of the schema types found in the supplied type system.
   */
  public Collection<SchemaType> getAllSchemaTypes()
  {
    List<SchemaType> allSchemaTypes = THREAD_LOCAL_SCHEMA_TYPES_FOR_TYPE_SYSTEM.get(getTypeSystem());
    if (allSchemaTypes == null)
    {
      allSchemaTypes = new ArrayList<SchemaType>();
      // Put in the cache before it is filled, so the same list object is returned by later calls
      // on this thread.
      THREAD_LOCAL_SCHEMA_TYPES_FOR_TYPE_SYSTEM.put(getTypeSystem(), allSchemaTypes);
      allSchemaTypes.addAll(Arrays.asList(getTypeSystem().documentTypes()));
      allSchemaTypes.addAll(Arrays.asList(getTypeSystem().attributeTypes()));
      allSchemaTypes.addAll(Arrays.asList(getTypeSystem().globalTypes()));
      // Walk the list and get all of the anonymous types for each one of the types
      for (int i = 0; i < allSchemaTypes.size(); i ++)
      {
        SchemaType schemaType = allSchemaTypes.get(i);
        allSchemaTypes.addAll(Arrays.asList(schemaType.getAnonymousTypes()));
      }
    }
    
    return allSchemaTypes;
  }
  
  /**
   * Find all of the types that have constraints on them.
   * 
   * @return A key is a type in the incoming object, the value is all of the constraints that are declared in the application info
   *         of the type.
   */
  private Map<SchemaType, Collection<AbstractBehaviorType>> findTypesWithBehavior()
  {
    Map<SchemaType, Collection<AbstractBehaviorType>> typesWithConstraints = new HashMap<SchemaType, Collection<AbstractBehaviorType>>();
    for (SchemaType schemaType : getAllSchemaTypes())
    {
      Collection<AbstractBehaviorType> constraints = getBehaviorFromType(schemaType);
      if (!CollectionUtils.isEmpty(constraints))
      {
        typesWithConstraints.put(schemaType, constraints);
      }
    }
    return typesWithConstraints;
  }

  /**
   * Extract all the schema constraints from the annotations of the supplied SchemaType element.
   * 
   * @param schemaType The SchemaType element on which the annotations are sought.
   * 
   * @return The collection of all schema contraints found in the supplied SchemaType element.
   */
  private static Collection<AbstractBehaviorType> getBehaviorFromType(SchemaType schemaType)
  {
    if (schemaType != null)
    {
      SchemaAnnotation annotation = schemaType.getAnnotation();
        
      Collection<AbstractBehaviorType> constraints = THREAD_LOCAL_BEHAVIORS_FOR_SCHEMA_TYPE.get(schemaType); 
      if (constraints == null)
      {
        if(LOG.isDebugEnabled())
        {
          LOG.debug("adding to THREAD_LOCAL_BEHAVIORS_FOR_SCHEMA_TYPE for type " + schemaType.getShortJavaName());
        }
        
        constraints = new ArrayList<AbstractBehaviorType>();
        // Cached before the base types are walked, so a type met again during the recursion gets
        // the partly filled list instead of recursing forever.
        THREAD_LOCAL_BEHAVIORS_FOR_SCHEMA_TYPE.put(schemaType, constraints);
        
        if (annotation != null)
        {
          XmlObject[] appInfoArray = null;
          int counter = 0;
          // Reading the application information is tried up to 10 times and every Throwable is
          // swallowed; if all attempts fail the type simply gets no behaviors of its own.
          while(counter < 10)  //attempts 0 to 9
          {
              try{
                appInfoArray  = annotation.getApplicationInformation();
                //no throw so break
                break;
              }catch(Throwable eatMe){
                  if(LOG.isDebugEnabled())
                  {
                      LOG.debug("Trying to get annotation information - attempt["+counter+"]",eatMe);
                  }
              }
              counter++;
          }
          if(appInfoArray != null)
          {
            for (XmlObject appInfo : appInfoArray)
            {
              if (appInfo != null)
              {
                XmlObject[] xmlObjects = appInfo.selectPath(XQ_GET_CONSTRAINTS);
                if (xmlObjects != null)
                {
                  for (XmlObject appInfoNode : xmlObjects)
                  {
                    if (appInfoNode instanceof AbstractBehaviorType)
                    {
                      constraints.add((AbstractBehaviorType)appInfoNode);
                    }
                  }
                }
              }
            }
          }
        }
        // Super types should be checked too
        if (schemaType.getBaseType() != null)
        {
          // Behaviors of the base chain are appended after the type's own, so an element is
          // checked against its type's and every ancestor's constraints.
          constraints.addAll(getBehaviorFromType(schemaType.getBaseType()));
        }
      }
      return constraints;
    }
    return Collections.emptyList();
  }
}
