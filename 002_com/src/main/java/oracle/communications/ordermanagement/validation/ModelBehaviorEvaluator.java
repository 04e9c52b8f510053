/*
 * Checks an XML object against its XMLBeans schema and against constraint behaviors declared in
 * schema annotations under osm:modelBehavior/osm:schemaConstraint. Each constraint's conditions
 * are XQuery expressions, run on every element whose schema type carries that constraint. Each
 * schema error and each failed constraint becomes a ConstraintBehaviorEvent: it is stored in
 * events, counted by severity and passed to every registered listener. Each evaluation clears
 * events and counts first, and the result is false when any ERROR or CRITICAL event was fired.
 * Schema types and their behaviors are cached in two static maps keyed by type system and by
 * schema type.
 */
package oracle.communications.ordermanagement.validation;

import com.metasolv.oms.orderModel.x2002.x06.x25.SeverityType;
import com.metasolv.oms.orderModel.x2002.x06.x25.SeverityType.Enum;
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

public class ModelBehaviorEvaluator {
	private final static Log LOG = LogFactory.getLog(ModelBehaviorEvaluator.class);

	/**
	 * Run against each appinfo element of a schema annotation; only matches that are
	 * AbstractBehaviorType instances are kept as behaviors.
	 */
	private static final String XQ_GET_CONSTRAINTS = "declare namespace osm='http://xmlns.oracle.com/communications/ordermanagement/model'; osm:modelBehavior/osm:schemaConstraint";
	/**
	 * Selects every descendant element of the evaluated object, so constraints are checked on each
	 * element of the tree and not only on the root.
	 */
	private static final String XQ_GET_ALL_ELEMENTS = "$this//*";

	private final SchemaTypeSystem typeSystem;

	/**
	 * Number of events fired per severity in the current evaluation; seeded with zero for every
	 * severity at the start of each call and read by the tolerance checks.
	 */
	private final Map<Enum, Integer> constraintResultCountBySeverity = new HashMap<Enum, Integer>();

	/**
	 * Holds only the events of the most recent evaluation, because each evaluation clears it
	 * first.
	 */
	private final Collection<ConstraintBehaviorEvent> events = new ArrayList<ConstraintBehaviorEvent>();

	/**
	 * A copy-on-write set: notification loops over a snapshot, and adding the same listener twice
	 * still notifies it once.
	 */
	private final Collection<BehaviorEvaluationListener> listeners = new CopyOnWriteArraySet<BehaviorEvaluationListener>();

	/**
	 * Filled lazily by getAllSchemaTypes and never cleared in this class.
	 */
	private final static Map<SchemaTypeSystem, List<SchemaType>> THREAD_LOCAL_SCHEMA_TYPES_FOR_TYPE_SYSTEM = new ThreadLocalMap<SchemaTypeSystem, List<SchemaType>>();

	/**
	 * Filled lazily by getBehaviorFromType; each entry already includes the behaviors inherited
	 * from base types.
	 */
	private final static Map<SchemaType, Collection<AbstractBehaviorType>> THREAD_LOCAL_BEHAVIORS_FOR_SCHEMA_TYPE = new ThreadLocalMap<SchemaType, Collection<AbstractBehaviorType>>();

	public ModelBehaviorEvaluator(SchemaTypeSystem typeSystem) {
		this.typeSystem = typeSystem;

	}

	public boolean evaluateBehavior(XmlObject xmlObject) throws BehaviorEvaluationException {
		// An empty tolerance map never stops evaluation early, so the result comes only from
		// hasConstraintErrors.
		Map<Enum, Integer> tolerance = Collections.emptyMap();
		return evaluateBehavior(xmlObject, tolerance, true, true);
	}

	public boolean evaluateBehavior(XmlObject xmlObject, boolean validateSchema, boolean runValidationRules)
			throws BehaviorEvaluationException {
		Map<Enum, Integer> tolerance = Collections.emptyMap();
		return evaluateBehavior(xmlObject, tolerance, validateSchema, runValidationRules);
	}

	public void addEventListener(BehaviorEvaluationListener listener) {
		listeners.add(listener);
	}

	public void removeEventListener(BehaviorEvaluationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The returned view is read-only but live, so it shows the events of later evaluations too.
	 */
	public Collection<ConstraintBehaviorEvent> getEvents() {
		return Collections.unmodifiableCollection(events);
	}

	private void clearEvents() {
		events.clear();
	}

	private void fireConstraintEvent(ConstraintBehaviorEvent event) {
		incConstraintCount(event.getSeverity());

		events.add(event);

		for (BehaviorEvaluationListener listener : listeners) {
			listener.constraintBehaviorEvaluated(event);
		}
	}

	private boolean evaluateBehavior(XmlObject xmlObject, Map<Enum, Integer> constraintResultTolerance,
			boolean validateSchema, boolean runValidationRules) throws BehaviorEvaluationException {
		// Clearing events and counts first means both describe only this call; results of the
		// previous call are lost.
		clearEvents();
		resetConstraintResultCounts();

		// One context is shared by every condition and message-parameter XQuery evaluated in this
		// call.
		ViewRuleContext executionContext = new BaseXMLRuleContext();

		try {
			if (validateSchema) {
				validateSchema(xmlObject);
			}

			// On the schema-only path the result comes from the tolerance map and then from
			// hasConstraintErrors, so schema ERROR or CRITICAL events fail the evaluation.
			if (!runValidationRules) {
				if (isConstraintResultCountExceededTolerance(constraintResultTolerance)) {
					return false;
				}
				return !hasConstraintErrors();
			}

			XmlObject[] xmlObjects = xmlObject.selectPath(XQ_GET_ALL_ELEMENTS);

			// Rebuilt on every call, though the schema types and behaviors it uses come from the
			// static caches.
			Map<SchemaType, Collection<AbstractBehaviorType>> typesWithBehavior = findTypesWithBehavior();
			for (XmlObject element : xmlObjects) {
				// Lookup is by the element's exact schema type; behaviors of base types were
				// already merged into each entry.
				Collection<AbstractBehaviorType> constraints = typesWithBehavior.get(element.schemaType());
				if (CollectionUtils.isNotEmpty(constraints)) {
					for (AbstractBehaviorType behavior : constraints) {
						if (behavior instanceof ConstraintBehaviorType) {
							ConstraintBehaviorType constraint = (ConstraintBehaviorType) behavior;

							// A failed constraint adds one event with the constraint's own
							// severity, and the tolerance is checked after each failure so a limit
							// can stop evaluation early.
							if (!evaluateBehavior(executionContext, element, constraint)) {
								addConstraintMessages(executionContext, element, constraint);
								if (isConstraintResultCountExceededTolerance(constraintResultTolerance)) {
									return false;
								}
							}
						} else {
							LOG.warn("Unknown or unsupported behavior on type[" + element.schemaType().getName() + "]");
						}
					}
				}
			}
		} catch (Exception e) {
			// Failures from XQuery evaluation or message lookup are wrapped here; events fired
			// before the failure stay readable through getEvents.
			throw new BehaviorEvaluationException("Failed to evaluate behavior", e);
		}

		// Schema validation events count here too, so a schema error alone makes the result false.
		return !hasConstraintErrors();
	}

	private void validateSchema(XmlObject xmlObject) {
		XmlOptions validationOptions = new XmlOptions();

		Collection<XmlValidationError> errors = new ArrayList<XmlValidationError>();
		// XMLBeans collects errors into this list during validate; events are fired only after
		// validation finishes.
		validationOptions.setErrorListener(errors);

		xmlObject.validate(validationOptions);

		for (XmlValidationError error : errors) {
			fireConstraintEvent(xmlErrorToConstraintEvent(error, xmlObject));
		}
	}

	/**
	 * Convert an XmlValidationError into a ConstraintBehaviorEvent.
	 * 
	 * @param error
	 *            - The XmlValidationError
	 * @param xmlObject
	 *            - The XmlObject the error belongs to
	 * @return - A new ConstraintBehaviorEvent based on the XmlValidationError
	 */
	private ConstraintBehaviorEvent xmlErrorToConstraintEvent(XmlValidationError error, XmlObject xmlObject) {
		Enum severity;

		// INFO errors become VALID events and WARNING becomes WARNING; any other severity becomes
		// ERROR.
		switch (error.getSeverity()) {
		case XmlError.SEVERITY_WARNING:
			severity = SeverityType.WARNING;
			break;
		case XmlError.SEVERITY_INFO:
			severity = SeverityType.VALID;
			break;
		default:
			// XmlError.SEVERITY_ERROR
			severity = SeverityType.ERROR;
			break;
		}
		// add location information before the message from the XmlValidationError
		String message = getLocationAsString(error) + error.getMessage();

		return new ConstraintBehaviorEvent(xmlObject, error.getLine(), error.getColumn(), severity,
				Arrays.asList(new String[] { message }), Arrays.asList(new String[] { error.getMessage() }));
	}

	/**
	 * A null bookmark yields -1 for line, column and offset, which produces an empty prefix.
	 */
	private String getLocationAsString(XmlLineNumber lineBookmark) {
		int lineNo = -1;
		int colNo = -1;
		int offset = -1;
		if (lineBookmark != null) {
			lineNo = lineBookmark.getLine();
			colNo = lineBookmark.getColumn();
			offset = lineBookmark.getOffset();
		}
		return getLocationAsString(lineNo, colNo, offset);
	}

	/**
	 * Returns {line, column, offset}, each -1 when there is no bookmark; callers use only the
	 * first two entries.
	 */
	private int[] getLocation(XmlLineNumber lineBookmark) {
		int[] result = new int[3];
		if (lineBookmark != null) {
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

	private String getLocationAsString(XmlError error) {
		return getLocationAsString(error.getLine(), error.getColumn(), error.getOffset());
	}

	/**
	 * Negative parts are left blank: (12, 5, 340) gives "12/5/340: ", (12, 5, -1) gives "12/5: ",
	 * (-1, 5, -1) gives "/5: ", and all negative gives "".
	 */
	private String getLocationAsString(int line, int col, int offset) {
		String lineNo = line < 0 ? "" : "" + line;
		String colNo = col < 0 ? "" : "" + col;
		String offsetNo = offset < 0 ? "" : "" + offset;
		return (lineNo.length() == 0 && colNo.length() == 0 && offsetNo.length() == 0) ? ""
				: lineNo + "/" + colNo + ((offsetNo.length() == 0 ? "" : "/" + offsetNo) + ": ");
	}

	/**
	 * Conditions are AND-ed: the first false condition ends the loop, and a constraint with no
	 * conditions passes.
	 */
	private boolean evaluateBehavior(ViewRuleContext executionContext, XmlObject element,
			ConstraintBehaviorType constraint) throws Exception {
		boolean constraintPassed = true;

		// process each condition node
		// if one returns false -> the constraint fails, done with this constraint
		for (AbstractExpressionType conditionExpression : constraint.getConditionArray()) {

			XQueryExpression constraintXquery = XQueryExpressionFactory.getXQueryExpression(conditionExpression);

			constraintPassed = constraintXquery.evaluateBoolean(element.getDomNode(), executionContext);
			if (!constraintPassed) {
				break;
			}
		}

		return constraintPassed;
	}

	/**
	 * With an empty map the loop never runs and the result is true.
	 */
	private boolean isConstraintResultCountWithinTolerance(Map<Enum, Integer> tolerance) {
		boolean result = true;

		for (Enum severity : tolerance.keySet()) {
			Integer maxCount = tolerance.get(severity);

			result = isConstraintResultCountWithinTolerance(severity, maxCount);
		}

		return result;
	}

	/**
	 * True when at least one ERROR or CRITICAL event was fired; WARNING and VALID events never
	 * fail an evaluation.
	 */
	private boolean hasConstraintErrors() {
		return (!isConstraintResultCountWithinTolerance(SeverityType.ERROR, 0) || !isConstraintResultCountWithinTolerance(
				SeverityType.CRITICAL, 0));
	}

	/**
	 * A severity with no count is treated as zero; the check passes while count ≤ tolerance, e.g.
	 * 2 errors against tolerance 2 pass but 3 fail.
	 */
	private boolean isConstraintResultCountWithinTolerance(Enum severity, int tolerance) {
		Integer currentCount = constraintResultCountBySeverity.get(severity);

		boolean isCountWithinTolerance = true;

		if (currentCount != null) {
			if (currentCount > tolerance) {
				isCountWithinTolerance = false;
			}
		}

		return isCountWithinTolerance;
	}

	private boolean isConstraintResultCountExceededTolerance(Map<Enum, Integer> tolerance) {
		return !isConstraintResultCountWithinTolerance(tolerance);
	}

	private void resetConstraintResultCounts() {
		constraintResultCountBySeverity.clear();
		// Seeding every severity from 1 to the last enum int with zero lets incConstraintCount add
		// one without a null check.
		for (int counter = 1; counter <= SeverityType.Enum.table.lastInt(); counter++) {
			constraintResultCountBySeverity.put(SeverityType.Enum.forInt(counter), new Integer(0));
		}
	}

	private void addConstraintMessages(ViewRuleContext executionContext, XmlObject xmlObject,
			ConstraintBehaviorType constraint) throws Exception {
		Collection<String> messages = new ArrayList<String>();
		Collection<String> messagesWithoutLineNumbers = new ArrayList<String>();

		// A line bookmark exists only if the document was loaded with line numbers
		// (XmlOptions.setLoadLineNumbers); otherwise the message has no prefix and the location is
		// -1.
		XmlCursor cursor = xmlObject.newCursor();
		XmlLineNumber lineBookmark = (XmlLineNumber) cursor.getBookmark(XmlLineNumber.class);

		for (I18NMessageType messageDef : constraint.getMessageArray()) {
			// The bundle is resolved with the context's locale and the thread's context class
			// loader; a missing bundle or key throws and reaches the caller as a
			// BehaviorEvaluationException.
			ResourceBundle bundle = ResourceBundle.getBundle(messageDef.getMessageFormatRef().getResourceBundle(),
					executionContext.getLocale(), Thread.currentThread().getContextClassLoader());
			String messageFormat = bundle.getString(messageDef.getMessageFormatRef().getName());

			List<String> parameters = new ArrayList<String>();

			for (AbstractExpressionType paramExprDef : messageDef.getParameterValueArray()) {
				XQueryExpression paramExpr = XQueryExpressionFactory.getXQueryExpression(paramExprDef);
				// Each parameter expression is evaluated as a string on the failing element, in
				// order, filling placeholders {0}, {1} and so on.
				parameters.add(paramExpr.evaluateString(xmlObject.getDomNode(), executionContext));
			}

			String message = MessageFormat.format(messageFormat, parameters.toArray());

			messages.add(getLocationAsString(lineBookmark) + message);
			messagesWithoutLineNumbers.add(message);
		}

		int[] location = getLocation(lineBookmark);

		// One event per failed constraint, carrying one message per message definition; a
		// constraint with no message definitions yields empty lists.
		fireConstraintEvent(new ConstraintBehaviorEvent(xmlObject, location[0], location[1], constraint.getSeverity(),
				messages, messagesWithoutLineNumbers));

	}

	private void incConstraintCount(Enum severity) {
		// Relies on resetConstraintResultCounts having seeded this severity; an unseeded severity
		// would fail when the null count is unboxed.
		Integer currentCount = constraintResultCountBySeverity.get(severity);
		constraintResultCountBySeverity.put(severity, new Integer(currentCount + 1));
	}

	private SchemaTypeSystem getTypeSystem() {
		return typeSystem;
	}

	public Collection<SchemaType> getAllSchemaTypes() {
		// The returned list is the cached instance itself, shared by every later call for the same
		// type system.
		List<SchemaType> allSchemaTypes = THREAD_LOCAL_SCHEMA_TYPES_FOR_TYPE_SYSTEM.get(getTypeSystem());

		if (allSchemaTypes == null) {
			allSchemaTypes = new ArrayList<SchemaType>();
			// The list is stored in the cache before it is filled.
			THREAD_LOCAL_SCHEMA_TYPES_FOR_TYPE_SYSTEM.put(getTypeSystem(), allSchemaTypes);

			allSchemaTypes.addAll(Arrays.asList(getTypeSystem().documentTypes()));
			allSchemaTypes.addAll(Arrays.asList(getTypeSystem().attributeTypes()));
			allSchemaTypes.addAll(Arrays.asList(getTypeSystem().globalTypes()));

			// The size is read again on each pass, so anonymous types appended here are scanned in
			// turn, reaching nested anonymous types at any depth.
			for (int i = 0; i < allSchemaTypes.size(); i++) {
				SchemaType schemaType = allSchemaTypes.get(i);
				allSchemaTypes.addAll(Arrays.asList(schemaType.getAnonymousTypes()));
			}
		}

		return allSchemaTypes;
	}

	private Map<SchemaType, Collection<AbstractBehaviorType>> findTypesWithBehavior() {
		Map<SchemaType, Collection<AbstractBehaviorType>> typesWithConstraints = new HashMap<SchemaType, Collection<AbstractBehaviorType>>();

		for (SchemaType schemaType : getAllSchemaTypes()) {

			Collection<AbstractBehaviorType> constraints = getBehaviorFromType(schemaType);

			if (!CollectionUtils.isEmpty(constraints)) {
				typesWithConstraints.put(schemaType, constraints);
			}
		}

		return typesWithConstraints;
	}

	private static Collection<AbstractBehaviorType> getBehaviorFromType(SchemaType schemaType) {
		if (schemaType != null) {
			SchemaAnnotation annotation = schemaType.getAnnotation();

			// A cached entry is returned as is, so annotations are parsed once per schema type in
			// this map.
			Collection<AbstractBehaviorType> constraints = THREAD_LOCAL_BEHAVIORS_FOR_SCHEMA_TYPE.get(schemaType);

			if (constraints == null) {
				if (LOG.isDebugEnabled())
					LOG.debug("adding to THREAD_LOCAL_BEHAVIORS_FOR_SCHEMA_TYPE for type "
							+ schemaType.getShortJavaName());

				constraints = new ArrayList<AbstractBehaviorType>();
				// The empty list is cached before it is filled, and it is filled in place.
				THREAD_LOCAL_BEHAVIORS_FOR_SCHEMA_TYPE.put(schemaType, constraints);

				if (annotation != null) {
					XmlObject[] appInfoArray = null;

					int counter = 0;
					// Up to 10 attempts, each swallowing any Throwable; if all fail, appInfoArray
					// stays null and the type keeps only inherited behaviors, cached that way.
					while (counter < 10) {
						try {
							appInfoArray = annotation.getApplicationInformation();
						} catch (Throwable eatMe) {
							if (LOG.isDebugEnabled()) {
								LOG.debug("Trying to get annotation information - attempt[" + counter + "]", eatMe);
							}
							counter++;
							continue;
						}
						break;
					}

					if (appInfoArray != null) {
						for (XmlObject appInfo : appInfoArray) {
							if (appInfo != null) {
								XmlObject[] xmlObjects = appInfo.selectPath(XQ_GET_CONSTRAINTS);

								if (xmlObjects != null) {
									for (XmlObject appInfoNode : xmlObjects) {
										if (appInfoNode instanceof AbstractBehaviorType) {
											constraints.add((AbstractBehaviorType) appInfoNode);
										}
									}
								}
							}
						}
					}
				}

				// Recurses up the base-type chain, so a type's own behaviors come first, followed
				// by those of each ancestor.
				if (schemaType.getBaseType() != null) {
					constraints.addAll(getBehaviorFromType(schemaType.getBaseType()));
				}
			}

			return constraints;
		} else {
			// A null type, such as the base of a chain's last type, contributes an empty immutable
			// list.
			return Collections.emptyList();
		}
	}
}
