package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.order.CreateNodeSQLData;
import com.brivanex.oms.handler.order.OrderUpdater;
import com.brivanex.oms.handler.order.UpdateNodeSQLData;
import com.brivanex.oms.handler.util.FieldPath;
import com.brivanex.oms.jsp.xmlapi.UpdateOrderProcessor;
import com.brivanex.oms.model.datadictionary.DataFormat;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.VisualDataInstance;
import com.brivanex.oms.request.NodeChangeData;
import com.brivanex.oms.request.OrderNodeModification;
import com.brivanex.oms.request.OrderNodeUpdate;
import com.brivanex.oms.view.visitor.ViewWalker;
import com.brivanex.oms.view.visitor.base.DefaultViewWalker;
import com.brivanex.oms.view.visitor.base.XmlStringViewVisitor;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.orchestration.execution.AttributeMappingContext;
import oracle.communications.ordermanagement.orchestration.execution.MappingContext;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.orchestration.execution.TransformedOrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.OrderTransformationManager;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.text.StrTokenizer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class PropagationProcessorImpl {
  private static Log LOG = LogFactory.getLog(PropagationProcessorImpl.class);

  private final Context context;

  // Input to the process; we get these from the context.
  private final Set<DataInstance> updatedDataInstances;

  // Outputs from the process.  These need to be accessible to the
  // caller after processing completes.
  private final Collection<UpdateNodeSQLData> updateSqlData;
  private final Collection<CreateNodeSQLData> createSqlData;

  // Internals.
  private final Map<MultiKey, String> allChangedData;
  private final Map<DataInstance, Set<ResolvedAttributeMapping>> resolvedMappingsBySource;
  private final Map<DataInstance, Set<ResolvedAttributeMapping>> resolvedMappingsByTarget;
  private final Set<DataInstance> transformedAttrInstances;
  private final Set<DataInstance> sourceAttrInstances;
  private final OrderTransformationManager otm;

  /**
   * Throws IllegalArgumentException on a null context. One instance accumulates state for a single
   * propagateUpdates run.
   */
  public PropagationProcessorImpl(Context context) {
    updatedDataInstances = new HashSet<>();
    updateSqlData = new ArrayList<>();
    createSqlData = new ArrayList<>();
    allChangedData = new HashMap<>();
    resolvedMappingsBySource = new HashMap<>();
    resolvedMappingsByTarget = new HashMap<>();
    transformedAttrInstances = new HashSet<>();
    sourceAttrInstances = new HashSet<>();
    otm = OrderTransformationManager.makeInstance();

    if (context != null) {
      this.context = context;
    } else {
      throw new IllegalArgumentException("Context is null.");
    }
  }

  /**
   * The order matters: the changed instances must be loaded before the mappings are resolved and
   * indexed, and processUpdates needs both.
   */
  public void propagateUpdates()
    throws OMSException, TransformationException {
    // Process the list of changed data instances.
    loadUpdatedDataInstances();

    // Now that we know the set of changed data instances, load any
    // attribute-level data instances involved in propagation.
    loadAttributeDataInstances();

    // Forward/reverse-propagate updated data instances if they are
    // included in the list of nodes identified for forward/reverse
    // propagation.
    processUpdates();
  }

  /**
   * Provides access to update SQL data.  Users of this class can
   * access have access to these data upon completion of propagation.
   */
  public Collection<UpdateNodeSQLData> getUpdateNodesList() {
    return Collections.unmodifiableCollection(updateSqlData);
  }

  /**
   * Provides access to create SQL data.  Users of this class can
   * access have access to these data upon completion of propagation.
   */
  public Collection<CreateNodeSQLData> getCreateNodesList() {
    return Collections.unmodifiableCollection(createSqlData);
  }

  /**
   * Populates updatedDataInstances with the set of data instances to which
   * changes were made by the order API request.
   *
   * @throws OMSException
   */
  private void loadUpdatedDataInstances() throws OMSException {
    for (OrderNodeModification nodeMod :
         context.getOrderModifications()) {
      // Updates to primitive types show up as OrderNodeUpdates with
      // appropriate NodeChangeData entries.  Updates are the only
      // OrderNodeModification subtype of interest for this processor.
      if (nodeMod instanceof OrderNodeUpdate) {
        OrderNodeUpdate update = (OrderNodeUpdate) nodeMod;

        // Find parent DataInstance identified by top-level
        // OrderNodeUpdate path.
        DataInstance updateDataInstance =
          context.getRootInstance().findChild(new FieldPath(update.getNodePath()));

        if (updateDataInstance != null) {
          for (NodeChangeData change : update.getNodeChangeList()) {
            // Find primitive type child identified by fields of
            // NodeChangeData instance (relative mnemonic path/index).
            DataInstance changeDataInstance =
              findSingleChild(updateDataInstance,
                              change.getMnemonic(),
                              change.getComplexTypeNamespace(),
                              change.getComplexTypeName(),
                              change.getIndex());

            if (changeDataInstance != null) {
              updatedDataInstances.add(changeDataInstance);
              // The key is node ID plus index, so two changes to the same instance within one
              // request keep only the last value.
              allChangedData.put(createDataChangeKey(changeDataInstance),
                                 createDataChangeValue(change.getOldValue(),
                                                       change.getValue()));
              if (LOG.isDebugEnabled()) {
                LOG.debug("Loading changed data instance " + changeDataInstance);
              }
            } else {
              LOG.error("Data instance identified by " +
                createPath(change.getMnemonic(),
                  change.getComplexTypeNamespace(), change.getComplexTypeName(),
                  change.getIndex()) +
                " doesn't exist under data instance hierarchy " + toLogRepresentation(updateDataInstance));
            }
          }
        } else {
          LOG.error("Changed data instance at path '" + update.getNodePath() +
                    "' doesn't exist under data instance hierarchy " + toLogRepresentation(context.getRootInstance()));
        }
      }
    }
  }

  /**
   * An index of -1 means "no index" and returns the first match, with a warning if there are
   * several. Any other index selects that exact child. If nothing matches, the result is null.
   */
  private DataInstance findSingleChild(DataInstance parent,
                                       String childMnemonic,
                                       String childCdtNamespace,
                                       String childCdtType,
                                       long childIndex) {
    DataInstance child;

    if (childIndex != -1L) {
      child =
        parent.findChild(childMnemonic,
                         childCdtType,
                         childCdtNamespace,
                         childIndex);
    } else {
      Collection<DataInstance> children =
        parent.findChildren(childMnemonic,
                            childCdtType,
                            childCdtNamespace);

      if (!children.isEmpty()) {
        child = children.iterator().next();
        int size = children.size();
        if (size > 1 && LOG.isWarnEnabled()) {
          LOG.warn("Expected single data instance, found " + size + "; using '" +
                   child + "'.  Child mnemonic path=" +
                   createPath(childMnemonic, childCdtNamespace, childCdtType,
                              childIndex) + "; hierarchy=" +
                   toLogRepresentation(parent));
        }
      } else {
        child = null;
      }
    }

    return child;
  }

  /**
   * Resolves every attribute mapping of the plan to concrete source and target instances and
   * indexes them both ways. Source items that cannot be found are skipped after logging, while a
   * missing transformed item or target attribute throws IllegalArgumentException.
   */
  private void loadAttributeDataInstances() {
    final DataInstance rootInstance = context.getRootInstance();

    for (TransformedOrderItem item : context.getPlan().getTransformedOrderItems()) {
      for (MappingContext mappingContext : item.getMappingContexts()) {
        Set<AttributeMappingContext> attrContexts =
          mappingContext.getAttributeMappingContexts();

        // Skip any mapping context that has no per-attribute information.
        if (!attrContexts.isEmpty()) {
          // Assume the absence of a source order item is a legal case
          // and no error is raised.
          OrderItem sourceItem = mappingContext.getSource();
          // getSource() is dereferenced without a null check, so a mapping context whose source is
          // absent throws a NullPointerException here.
          long sourceNodeIndex = sourceItem.getNodeIndex();
          DataInstance sourceItemInstance =
            findOptionalInstance(sourceNodeIndex, rootInstance);

          // A missing source item is only logged.
          if (sourceItemInstance != null) {
            // Assume the transformed order item owns the source
            // mapping context.
            TransformedOrderItem transformedItem =
              mappingContext.getTarget();

            // Locate the transformed order item node instance.
            //
            // Missing transformed order item node instances are
            // reported.
            DataInstance transformedItemInstance =
              findInstance(transformedItem.getNodeIndex(),
                           rootInstance);

            for (AttributeMappingContext attrContext : attrContexts) {
              // Go fetch the source attribute (if it exists).
              String sourceAttrPath =
                attrContext.getSourceAttributePath();
              DataInstance sourceAttrInstance =
                findOptionalInstance(sourceAttrPath,
                                     sourceItemInstance);

              // Need to find the transformed attribute data instance.
              // It may be indexed and may request that data instance
              // be created.
              DataInstance transformedAttrInstance;

              String transformedAttrPath =
                attrContext.getTargetAttributePath();

              // Multi-instance targets sit under a dynamic-parameter node, whose first path token
              // is that node's name. The right repeated instance is chosen by matching the key
              // path value instead of taking the first child.
              if (attrContext.isMultiInstance()) {
                // Split out the dynamic parameter node name by
                // splitting off the front item.
                StrTokenizer pathTokenizer =
                  new StrTokenizer(transformedAttrPath, '/').setIgnoreEmptyTokens(true);
                String dynParamNode = pathTokenizer.nextToken();

                // Need to be able to find the parent target attribute
                // path used by the dynamic parameter framework so
                // that we find the right attribute instance.

                // To do that, we have to find the portion of the
                // source target attribute path that isn't equal to
                // the instance key path.

                // Complete the key path by including the dynamic
                // parameter node name.
                String fullKeyPath = normalize(StringUtils.join(new String [] {dynParamNode, attrContext.getInstanceKeyPath()}, '/'));

                // Determine what portion of the target attribute path
                // relative to the source item is *different* from the
                // key path.
                String relativeKeyPath =
                  StringUtils.difference(transformedAttrPath, fullKeyPath);

                // The relative key path is a suffix of the target
                // attribute path.  By isolating the portion of the
                // target attribute path that is difference from key
                // path, we are left with the portion of the target
                // attribute path from the direct parent of the
                // attribute instance to the source item.
                String candidatePath =
                  normalize(StringUtils.substringBefore(fullKeyPath, relativeKeyPath));

                // If we got this far, we have a valid path to the
                // possible candidates for the key instance.  Find all
                // the candidates wherever they might be located under
                // source item node instance.
                Set<DataInstance> candidates =
                  findInstances(candidatePath, transformedItemInstance);

                // Now, find the one instance in the set of
                // candidates that is the actual key instance.
                DataInstance keyInstance =
                  findInstance(relativeKeyPath,
                               attrContext.getInstanceKeyValue(),
                               candidates);

                // Given the key instance, find the descendent
                // attribute instance on which we want to operate as
                // given by the target attribute path.
                String relativeAttrPath =
                  normalize(StringUtils.substringAfter(transformedAttrPath, candidatePath));
                // Resolves the attribute relative to the chosen key instance, which confines the
                // lookup to that instance's branch.
                transformedAttrInstance =
                  findRequiredInstance(relativeAttrPath, keyInstance);
              } else {
                transformedAttrInstance =
                  findRequiredInstance(transformedAttrPath, transformedItemInstance);
              }

              // Debug.
              if (LOG.isDebugEnabled()) {
                if (sourceAttrInstance != null) {
                  LOG.debug("Identified source item '" +
                            toLogRepresentation(sourceAttrInstance) +
                            "' and transformed item attribute '" +
                            toLogRepresentation(transformedAttrInstance) +
                            "' propagation data instances.");
                } else {
                  LOG.debug("Identified transformed item attribute '" +
                            toLogRepresentation(transformedAttrInstance) +
                            "' propagation data instance, but source item attribute propagation data instance identified by path '" +
                            sourceAttrPath + "' does not exist and will be created as necessary.");
                }
              }

              ResolvedAttributeMapping resolvedAttrMapping =
                new ResolvedAttributeMapping(sourceItemInstance,
                                             sourceAttrInstance,
                                             transformedAttrInstance,
                                             mappingContext,
                                             attrContext);

              // Do not cache volatile mappings.
              if (sourceAttrInstance != null) {
                cacheSourceAttrInstance(sourceAttrInstance);
                addResolvedMappingBySource(sourceAttrInstance, resolvedAttrMapping);
              }

              cacheTransformedAttrInstance(transformedAttrInstance);
              addResolvedMappingByTarget(transformedAttrInstance, resolvedAttrMapping);
            }
          } else {
            if (LOG.isDebugEnabled()) {
              LOG.debug(String.format("Cannot find data instance with index '%s', name '%s' under hierarchy: %s",
                                      sourceNodeIndex, sourceItem.getName(),
                                      toLogRepresentation(rootInstance)));
            } else if (LOG.isInfoEnabled()) {
              LOG.info(String.format("Cannot find data instance with index '%s', name '%s'",
                                     sourceNodeIndex, sourceItem.getName()));
            }
          }
              
        }
      }
    }
  }

  /**
   * Caches transformed attribute instance to speed processing.
   *
   * @param transformed transformed attribute instance to cache
   */
  private void cacheTransformedAttrInstance(DataInstance transformed) {
    transformedAttrInstances.add(transformed);
  }

  /**
   * Caches source attribute instance to speed processing.
   * @param source source attribute instance to cache
   */
  private void cacheSourceAttrInstance(DataInstance source) {
    sourceAttrInstances.add(source);
  }

  private void addResolvedMappingBySource(DataInstance dataInstance,
                                          ResolvedAttributeMapping resolvedMapping) {
    Set<ResolvedAttributeMapping> resolvedMappings =
      resolvedMappingsBySource.get(dataInstance);

    if (resolvedMappings == null) {
      resolvedMappings = new HashSet<>();
      resolvedMappingsBySource.put(dataInstance, resolvedMappings);
    }

    resolvedMappings.add(resolvedMapping);
  }

  private void addResolvedMappingByTarget(DataInstance dataInstance,
                                          ResolvedAttributeMapping resolvedMapping) {
    Set<ResolvedAttributeMapping> resolvedMappings =
      resolvedMappingsByTarget.get(dataInstance);

    if (resolvedMappings == null) {
      resolvedMappings = new HashSet<>();
      resolvedMappingsByTarget.put(dataInstance, resolvedMappings);
    }

    resolvedMappings.add(resolvedMapping);
  }

  private Collection<ResolvedAttributeMapping> getResolvedSourceMappings(DataInstance source) {
    Collection<ResolvedAttributeMapping> resolved =
      resolvedMappingsBySource.get(source);
    if (resolved != null) {
      return resolved;
    } else {
      return Collections.emptyList();
    }
  }

  private Collection<ResolvedAttributeMapping> getResolvedTargetMappings(DataInstance target) {
    Collection<ResolvedAttributeMapping> resolved =
      resolvedMappingsByTarget.get(target);
    if (resolved != null) {
      return resolved;
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Attempts to normalize the specified path so that it contains no
   * empty tokens.
   * @param path path to collapse
   * @return String containing collapsed path
   */
  private static String normalize(String path) {
    StrTokenizer tokenizer =
      new StrTokenizer(path, '/').setIgnoreEmptyTokens(true);
    String [] tokens = tokenizer.getTokenArray();

    return StringUtils.join(tokens, '/');
  }

  /**
   * Each changed instance may be both a source and a target, so it can propagate forward and in
   * reverse in the same pass. Duplicate protection in addDataUpdate keeps the results from
   * overwriting each other.
   */
  private void processUpdates() throws TransformationException {
    for (DataInstance changedInstance : updatedDataInstances) {
      if (isSource(changedInstance)) {
        propagateChangedSource(changedInstance);
      }

      if (isTarget(changedInstance)) {
        propagateChangedTarget(changedInstance);
      }
    }
  }

  /**
   * A changed instance propagates forward only if it was resolved as a mapping source and its node
   * ID appears in the context's forward propagation IDs.
   */
  private boolean isSource(DataInstance dataInstance) {
    boolean isSource =
      sourceAttrInstances.contains(dataInstance) &&
      context.getForwardPropagationNodeIds().contains(dataInstance.getNodeID());

    if (LOG.isDebugEnabled()) {
      LOG.debug("Data instance '" + toLogRepresentation(dataInstance) + "' " + (isSource ? "is" : "is not") + " identified as a propagation source.");
    }

    return isSource;
  }

  /**
   * This is the reverse counterpart to isSource. Targets are checked against the reverse
   * propagation node IDs.
   */
  private boolean isTarget(DataInstance dataInstance) {
    boolean isTarget =
      transformedAttrInstances.contains(dataInstance) &&
      context.getReversePropagationNodeIds().contains(dataInstance.getNodeID());

    if (LOG.isDebugEnabled()) {
      LOG.debug("Data instance '" + toLogRepresentation(dataInstance) + "' " + (isTarget ? "is" : "is not") + " identified as a propagation target.");
    }

    return isTarget;
  }

  /**
   * Forward-maps the instance's current value through every mapping that uses it as a source and
   * queues updates on the mapped targets.
   */
  private void propagateChangedSource(DataInstance sourceInstance)
    throws TransformationException {
    // Forward propagate the source value and cache it.
    String sourceValue = getValue(sourceInstance);

    for (ResolvedAttributeMapping mapping : getResolvedSourceMappings(sourceInstance)) {
      // Go forward-transform the source value and find the
      // transformed data instance into which it should be placed.
      MappingContext mappingContext = mapping.getMappingContext();
      String ruleName = mappingContext.getMappingRuleName().toString();
      AttributeMappingContext attrContext = mapping.getAttrContext();
      String ruleItemName = attrContext.getMappingRuleItemName();

      String newTransformedValue =
        otm.forwardMapAttributeValue(context.getCartridgeId(),
                                     ruleName, ruleItemName, sourceValue);

      // Update the identified transformed data instance; also cache
      // the change.
      DataInstance transformedInstance =
        mapping.getTargetAttrInstance();
      if (LOG.isDebugEnabled()) {
        String oldTransformedValue =
          getValue(transformedInstance);
        LOG.debug("Source order item instance " + toLogRepresentation(sourceInstance) + " value '" + sourceValue +
                  "' propagated to transformed data instance " +
                  toLogRepresentation(transformedInstance) + ": old value='" + oldTransformedValue + "'; new value='" + newTransformedValue + "'.");
      }

      addDataUpdate(transformedInstance, newTransformedValue);
    }
  }

  /**
   * Reverse-maps the value into every mapped source. An existing source attribute is updated, and
   * a missing one produces a create request built from the source item path.
   */
  private void propagateChangedTarget(DataInstance transformedInstance)
    throws TransformationException {
    // Reverse propagate the transformed value and cache it.
    String transformedValue = getValue(transformedInstance);

    for (ResolvedAttributeMapping mapping : getResolvedTargetMappings(transformedInstance)) {
      // Go reverse transform the transformed value to its source value.
      MappingContext mappingContext = mapping.getMappingContext();
      String ruleName = mappingContext.getMappingRuleName().toString();
      AttributeMappingContext attrContext = mapping.getAttrContext();
      String ruleItemName = attrContext.getMappingRuleItemName();

      String newSourceValue =
        otm.reverseMapAttributeValue(context.getCartridgeId(),
                                     ruleName, ruleItemName, transformedValue);

      // Need to decide whether to update an existing source attribute
      // or add a new one to the model.
      DataInstance sourceAttrInstance =
        mapping.getSourceAttrInstance();

      if (sourceAttrInstance != null) {
        if (LOG.isDebugEnabled()) {
          String oldSourceValue = getValue(sourceAttrInstance);
          LOG.debug("Transformed order item instance " + toLogRepresentation(transformedInstance) + " value '" + transformedValue +
                    "' propagated to source data instance " + toLogRepresentation(sourceAttrInstance) + ": old value='" + oldSourceValue + "'; new value='" + newSourceValue + "'.");
        }

        // The source attribute exists; just update before moving on.
        addDataUpdate(sourceAttrInstance, newSourceValue);
      } else {
        // If we got this far, we need to create a new attribute
        // instance and store its value.

        // Need to augment the path of the source item node instance
        // with the source attribute path to construct the full path
        // to the new data instance.

        // Find the source item's full name and path (i.e. the pathName
        // string found in an AddOrder request, such as /Order/Line[@index=0]).
        DataInstance sourceItemInstance = mapping.getSourceItemInstance();
        MnemonicPath sourceItemPath = sourceItemInstance.getMnemonicPathWithIndexes();
        MnemonicPath relativeAttrPath =
          MnemonicPath.buildFromString(mapping.getAttrContext().getSourceAttributePath());

        // Build the complete path by appending the source attribute
        // path relative to the source item.  We need to append the
        // entire source item path because the source attribute may
        // not even exist.
        String attrInstancePath = sourceItemPath.append(relativeAttrPath).toString();

        addCreateNodeSQLData(attrInstancePath, newSourceValue);
      }
    }
  }

  /**
   * Records one UPDATE for the instance unless the value is unchanged or the same node ID and
   * index was already changed, either by the incoming request or by an earlier propagation. This
   * guarantees at most one update per (node ID, index), and the first update recorded wins.
   */
  private void addDataUpdate(DataInstance dataInstance, String newValue) {
    String oldValue = getValue(dataInstance);

    //check old value and new value, if they are the same, skip update
    if (StringUtils.equals(oldValue, newValue)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Old value '" + oldValue + "' = new value '" + newValue + "' for data instance " + toLogRepresentation(dataInstance) + "; skipping update.");
      }
      return;
    }
    
    //check if this attribute has been updated, if it was updated, skip this update
    String retainedUpdate =
        allChangedData.get(createDataChangeKey(dataInstance));

    // A second write to an already-changed node is dropped and only logged, so a request change
    // always takes precedence over a propagated value for the same node. Two mappings that target
    // one node keep whichever was processed first; the iteration order of the hash set decides
    // which that is.
    if (retainedUpdate != null) {
      String skippedUpdate = createDataChangeValue(oldValue, newValue);
      LOG.error("Duplicate data instance update detected, will be skipped. " +
                "Data instance=" + dataInstance.getMnemonicPathWithIndexes().toString() +
                "; skipped update=[" + skippedUpdate + "]" +
                "; retained update=[" + retainedUpdate + "]");
      return;
    }
        
    UpdateNodeSQLData sqlData =
      createUpdateNodeSQLData(dataInstance, oldValue, newValue);
    // Records the change so that later propagations hitting the same node ID and index are treated
    // as duplicates.
    allChangedData.put(createDataChangeKey(dataInstance),
                       createDataChangeValue(oldValue, newValue));
    updateSqlData.add(sqlData);
  }

  private void addCreateNodeSQLData(String attrInstancePath, String attrValue) {
    final String addRequestPattern = "<Add path=\"{0}\">{1}</Add>";
    String addPath = attrInstancePath;
    String addContent = StringEscapeUtils.escapeXml10(attrValue);

    // Walk the path backward to find the lowest common ancestor
    // between the given path and a path that identifies an
    // existing data instance.

    // Handle the trivial case of creation on the root node.  Logic
    // below fails when trying to determine if the parent path refers
    // to an existing data instance.
    String addXml = null;

    // A path of "/" never enters the loop, so the raw value itself becomes the request.
    if (addPath.equals("/")) {
      addXml = addContent;
    }

    // Each pass wraps the content in the current last path segment and then moves one level up.
    // The loop stops at the first ancestor that resolves through isExistingDataInstanceAtPath.
    while (!addPath.equals("/")) {
      String updateDataParentPath = getParentPath(addPath);
      String updateDataNodeName = addPath.substring(addPath.lastIndexOf('/') + 1);

      addContent = "<" + updateDataNodeName + ">" + addContent + "</" + updateDataNodeName + ">";

      if (isExistingDataInstanceAtPath(updateDataParentPath)) {
        Object[] obj = new Object[]{updateDataParentPath, addContent};
        addXml = MessageFormat.format(addRequestPattern, obj);
        break;
      }

      addPath = addPath.substring(0, addPath.lastIndexOf('/'));
    }

    // Reached when no ancestor below the root resolved, because the loop exits before it tests "/"
    // itself.
    if (addXml == null) {
      throw new IllegalArgumentException("Unable to create Add request for " + attrInstancePath + "=" + attrValue);
    }

    // Now create the node that will be used to perform the order API Add request.
    Node addNode;
    try {
      // The wrapped value is XML-escaped before insertion, so markup characters in it stay text.
      addNode = XMLHelper.parseText(addXml, false).getFirstChild();
    } catch (SAXException e) {
      throw new IllegalArgumentException("Cannot parse XML " + addXml);
    }

    // Now build the parameters that will cause the OrderUpdater to
    // execute the update to the data model.
    long orderId = context.getPlan().getPlanContext().getOrderID();
    // -1 is passed as the order history ID to createOrderNodeUpdate.
    long orderHistId = -1L;

    ViewTemplate masterViewTemplate = context.getMasterViewTemplate();

    long viewId = masterViewTemplate.getID();
    String viewMnemonic = masterViewTemplate.getMnemonic();

    UserInfo userInfo = context.getUserInfo();
    OrderNodeModification orderNodeMod =
      UpdateOrderProcessor.createOrderNodeUpdate(addNode, orderId, orderHistId,
                                                 viewId, viewMnemonic, userInfo);

    DataInstance rootDataInstance = context.getRootInstance();
    Collection<OrderNodeModification> orderModifications = context.getOrderModifications();
    boolean validate = false;
    TimeZone userTimeZone = userInfo.getPreferences().getTimeZone();
    XMLDataFormatFactory xmlDataFormatFactory = null;
    DataBaseFormatFactory databaseFormatFactory = null;

    // A separate updater is used here only to obtain the create-node SQL for the Add request. Its
    // format factories are null and validation is off; the local validate flag goes unused because
    // the literal false is passed instead.
    OrderUpdater updater =
      new OrderUpdater(orderId,
                       rootDataInstance,
                       orderModifications,
                       false,
                       userTimeZone,
                       xmlDataFormatFactory,
                       databaseFormatFactory);
    try {
      updater.processOrderNodeAdd(orderNodeMod);
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot create order node creation SQL for '" + addXml + "': " + e.getMessage());
    }

    // The updater's create-node rows are collected and exposed through getCreateNodesList.
    createSqlData.addAll(updater.getCreateNodesList());
  }

  /**
   * Returns the parent path of the path specified by the caller.
   *
   * @param path path for which to find parent path
   * @return parent path or <code>/</code> if not under root
   */
  private String getParentPath(String path) {
    // "/a/b" yields "/a", while "/a" and "a" yield "/" because a slash at index 0 or no slash at
    // all means the parent is the root.
    if (path.lastIndexOf('/') > 0) {
      return path.substring(0, path.lastIndexOf('/'));
    }

    return "/";
  }

  /**
   * Determines if the path provided by the caller represents an
   * existing data instance.
   *
   * @param path path to test
   * @return <code>true</code> if there is data instance at the path specified
   *  by the caller; <code>false</code> if there is no data instance at
   *  path specified by the caller
   */
  private boolean isExistingDataInstanceAtPath(String path) {
    boolean exists = false;

    try {
      exists = findDataInstance(path) != null;
    } catch (ParameterException e) {
      // swallow
    }

    return exists;
  }

  /**
   * Locates a data instance by following its relative path from the root
   * data instance registered with the processor instance.
   *
   * @param path path to follow to the data instance
   * @return DataInstance at the path specified by the caller
   * @throws ParameterException
   */
  private DataInstance findDataInstance(String path) throws ParameterException {
    FieldPath fieldPath = new FieldPath(path);

    // Find the path from the parent node.   In this case, the root node.
    return context.getRootInstance().findChild(fieldPath);
  }

  /**
   * Places the old and new values into the column group that matches the instance's storage type
   * and leaves the other groups at 0 or null.
   */
  private UpdateNodeSQLData createUpdateNodeSQLData(DataInstance dataInstance,
                                                    String oldValue,
                                                    String newValue) {
    long nodeId = dataInstance.getNodeID();
    long nodeIndex = dataInstance.getIndex();
    // "Y" marks secret visual fields; every other instance passes null.
    String isSecret =
      (dataInstance instanceof VisualDataInstance && ((VisualDataInstance) dataInstance).isSecretField()) ?
      "Y" : null;

    double oldNumVal = 0d;
    double newNumVal = 0d;
    String oldTextVal = null;
    String newTextVal = null;
    String oldClobVal = null;
    String newClobVal = null;

    // A text, numeric or CLOB storage type is required; any other type throws.
    if (dataInstance.isTextStorage()) {
      oldTextVal = oldValue;
      newTextVal = newValue;
    } else if (dataInstance.isNumericStorage()) {
      // For numeric storage, an unset old value is stored as 0; otherwise both values must parse as
      // doubles, and a null or non-numeric value makes Double.valueOf throw.
      oldNumVal = oldValue != null ? Double.valueOf(oldValue) : 0d;
      newNumVal = Double.valueOf(newValue);
    } else if (dataInstance.isClobStorage()) {
      oldClobVal = oldValue;
      newClobVal = newValue;
    } else {
      throw new IllegalArgumentException("Data type of data instance " + toLogRepresentation(dataInstance) + " is not in supported set (text, numeric, CLOB)");
    }

    // Debug.
    if (LOG.isDebugEnabled()) {
      LOG.debug("Updating data instance " + toLogRepresentation(dataInstance) +
                "; old value '" + oldValue + "' to new value '" + newValue +
                "'");
    }

    return new UpdateNodeSQLData(nodeId,
                                 nodeIndex,
                                 oldNumVal,
                                 newNumVal,
                                 oldTextVal,
                                 newTextVal,
                                 oldClobVal,
                                 newClobVal,
                                 isSecret,
                                 dataInstance);
  }

  /**
   * Given a key path and its expected value, finds the candidate whose
   * data instance at the key path has that value.  The provided path is
   * relative to each candidate.
   */
  private DataInstance findInstance(String keyPath,
                                    String keyValue,
                                    Collection<DataInstance> candidates) {
    // Need to tokenize path and convert into a collection that we can
    // use for traversal.
    StrTokenizer pathTokenizer =
      new StrTokenizer(keyPath, '/').setIgnoreEmptyTokens(true);
    @SuppressWarnings("unchecked")
    List<String> tokenList = pathTokenizer.getTokenList();

    // Find the candidate that has the key value we want.
    for (DataInstance candidate : candidates) {
      Queue<String> pathElements = new LinkedList<>(tokenList);

      // Find the data instance under the candidate that corresponds
      // to the specified path.
      DataInstance keyInstance = traverse(pathElements, candidate);

      // If the identified instance has the desired value, we've
      // found our match.
      String keyInstanceValue = getValue(keyInstance);
      if (StringUtils.equals(keyValue, keyInstanceValue)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Key data instance " + toLogRepresentation(keyInstance) +
                    " value '" + keyInstanceValue +
                    "' matches specified key value '" + keyValue +
                    "'.  Accepting candidate " + toLogRepresentation(candidate));
        }
        return candidate;
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Key data instance " + toLogRepresentation(keyInstance) +
                    " value '" + keyInstanceValue +
                    "' does not match specified key value '" + keyValue +
                    "'.  Rejecting candidate " + toLogRepresentation(candidate));
        }
      }
    }

    // Couldn't find the instance we wanted.  Give up.
    throw new IllegalArgumentException("No data instance with key path/value '" +
                                       keyPath + "=" + keyValue +
                                       "' found in candidate set: " + toLogRepresentation("Candidate", candidates));
  }

  /**
   * Finds a data instance in the data instance hierarchy rooted at
   * "base" whose node index is specified by the caller.
   *
   * @param index node index of the data instance being sought
   * @param base root of the data instance hierarchy to search
   * @return reference to the data instance matching the node index
   *   specified by the caller
   * @exception IllegalArgumentException if the data instance can't be
   *   found
   */
  private DataInstance findInstance(long index, DataInstance base) {
    DataInstance found = base.findSelfOrDescendent(index);
    if (found != null) {
      return found;
    }
    
    throw new IllegalArgumentException("Cannot find data instance with index '" +
                                       index + "' under hierarchy: " +
                                       toLogRepresentation(base));
  }

  /**
   * Returns null when no descendant has the index, unlike findInstance(long, DataInstance), which
   * throws.
   */
  private DataInstance findOptionalInstance(long index, DataInstance base) {
    return base.findSelfOrDescendent(index);
  }

  private DataInstance findOptionalInstance(String path,
                                            DataInstance base) {
    return findInstance(path, base);
  }

  private DataInstance findRequiredInstance(String path, DataInstance base) {
    DataInstance found = findInstance(path, base);
    if (found != null) {
      return found;
    }

    throw new IllegalArgumentException("Cannot find data instance at path '" +
                                       path + "' under hierarchy: " +
                                       toLogRepresentation(base));
  }

  /**
   * An empty or slash-only path resolves to base itself. Otherwise the result is the first match
   * in depth-first order, or null if there is none.
   */
  private DataInstance findInstance(String path, DataInstance base) {
    StrTokenizer pathTokenizer =
      new StrTokenizer(path, '/').setIgnoreEmptyTokens(true);
    @SuppressWarnings("unchecked")
    Queue<String> pathElements =
      new LinkedList<>(pathTokenizer.getTokenList());

    // Traverse the data instance hierarchy identified by the
    // path and locate the destination data instance.

    return traverse(pathElements, base);
  }

  private Set<DataInstance> findInstances(String path, DataInstance base) {
    StrTokenizer pathTokenizer =
      new StrTokenizer(path, '/').setIgnoreEmptyTokens(true);
    @SuppressWarnings("unchecked")
    Queue<String> pathElements =
      new LinkedList<>(pathTokenizer.getTokenList());

    // Traverse the data instance hierarchy identified by the
    // path and collect all matching data instances.

    Set<DataInstance> found = new HashSet<>();
    traverse(pathElements, base, found);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Traversing path '" + path + "' from base " + toLogRepresentation(base) + " found " + toLogRepresentation("Descendant", found));
    }

    return found;
  }

  /**
   * Depth-first search that backtracks across sibling children with the same name until a complete
   * path match is found.
   */
  private DataInstance traverse(Queue<String> pathElems, DataInstance current) {
    DataInstance instance = null;
    String instanceName = pathElems.poll();

    if (instanceName == null) {
      instance = current;
    } else {
      Collection<DataInstance> children = current.findChildren(instanceName);
      Iterator<DataInstance> i = children.iterator();
      while (instance == null && i.hasNext()) {
        DataInstance child = i.next();
        // Each child gets its own copy of the remaining path.
        instance = traverse(new LinkedList<>(pathElems), child);
      }
    }

    return instance;
  }

  private void traverse(Queue<String> pathElems, DataInstance current, Set<DataInstance> found) {
    String instanceName = pathElems.poll();

    // The current != null check never fires, because traverse is only ever called with base or an
    // existing child. Once the path is used up, the instance is collected.
    if (instanceName == null && current != null) {
      found.add(current);
    } else {
      Collection<DataInstance> children = current.findChildren(instanceName);
      Iterator<DataInstance> i = children.iterator();
      while (i.hasNext()) {
        DataInstance child = i.next();
        // Each child gets its own copy of the remaining path.
        traverse(new LinkedList<>(pathElems), child, found);
      }
    }
  }

  /**
   * Formats a value with its XML data format. A null instance or an instance without a value
   * yields null.
   */
  private String getValue(DataInstance dataInstance) {
    String value;
    DataValue dataValue = dataInstance != null ?
                          dataInstance.getDataValue() : null;
    if (dataValue != null) {
      int dataType = dataValue.getDataType().getType();
      DataFormat formatter = XMLDataFormatFactory.getDataFormat(dataType);
      value = formatter.format(dataValue);
    } else {
      value = null;
    }

    return value;
  }

  /**
   * An index of -1 is left out, matching the "no index" convention of findSingleChild.
   */
  private static String createPath(String mnemonic, String cdtNamespace,
                                   String cdtType, long index) {
    StringBuilder path =
      new StringBuilder(mnemonic).append("[@type='{").append(cdtNamespace).append("}").append(cdtType).append("']");

    if (index != -1L) {
      path.append("[@index='").append(index).append("']");
    }

    return path.toString();
  }

  private static MultiKey createDataChangeKey(DataInstance dataInstance) {
    return new MultiKey(dataInstance.getNodeID(), dataInstance.getIndex());
  }

  private static String createDataChangeValue(String oldValue, String newValue) {
    return "old value=" + oldValue + "; new value=" + newValue;
  }

  private static String toLogRepresentation(String prefix,
                                            Iterable<DataInstance> dataInstances) {
    if (dataInstances != null) {
      StringBuilder sb = new StringBuilder();
      XmlStringViewVisitor visitor = new XmlStringViewVisitor(sb, false);
      
      ViewWalker viewWalker = DefaultViewWalker.getInstance();
      int index = 1;
      for (DataInstance di : dataInstances) {
        sb.append(prefix + " " + index++ + ":");
        viewWalker.visitView(di, visitor);
        sb.append(System.lineSeparator());
      }

      return sb.toString();
    } else {
      return null;
    }
  }

  private static String toLogRepresentation(DataInstance di) {
    if (di != null) {
      XmlStringViewVisitor visitor = new XmlStringViewVisitor();
      DefaultViewWalker.getInstance().visitView(di, visitor);
      return visitor.toString();
    } else {
      return null;
    }
  }

  /**
   * Immutable pairing of one attribute mapping with the data instances it resolved to;
   * sourceAttrInstance is null when the source attribute did not exist at load time and must be
   * created by reverse propagation.
   */
  private static final class ResolvedAttributeMapping {
    private final DataInstance sourceItemInstance;
    private final DataInstance sourceAttrInstance;
    private final DataInstance targetAttrInstance;
    private final MappingContext mappingContext;
    private final AttributeMappingContext attrContext;
    private int hashCode;

    public ResolvedAttributeMapping(DataInstance sourceItemInstance,
                                    DataInstance sourceAttrInstance,
                                    DataInstance target,
                                    MappingContext mappingContext,
                                    AttributeMappingContext attrContext) {
      this.sourceItemInstance = sourceItemInstance;
      this.sourceAttrInstance = sourceAttrInstance;
      this.targetAttrInstance = target;
      this.mappingContext = mappingContext;
      this.attrContext = attrContext;
    }

    public DataInstance getSourceItemInstance() {
      return sourceItemInstance;
    }

    public DataInstance getSourceAttrInstance() {
      return sourceAttrInstance;
    }

    public DataInstance getTargetAttrInstance() {
      return targetAttrInstance;
    }

    public MappingContext getMappingContext() {
      return mappingContext;
    }

    public AttributeMappingContext getAttrContext() {
      return attrContext;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }

      if (!(o instanceof ResolvedAttributeMapping)) {
        return false;
      }

      ResolvedAttributeMapping other = (ResolvedAttributeMapping) o;
      // Equality covers all five fields so that two mappings that differ only in the attribute
      // context remain distinct entries in the per-source and per-target sets.
      return
        new EqualsBuilder().append(sourceItemInstance, other.sourceItemInstance).append(sourceAttrInstance, other.sourceAttrInstance).append(targetAttrInstance, other.targetAttrInstance).append(mappingContext, other.mappingContext).append(attrContext, other.attrContext).isEquals();
    }

    @Override
    public int hashCode() {
      // Lazily computes and memoizes the hash; every field is final, so the value cannot change
      // afterwards. A hash that is genuinely 0 is simply recomputed on each call.
      if (hashCode == 0) {
        hashCode =
          new HashCodeBuilder().append(sourceItemInstance).append(sourceAttrInstance).append(targetAttrInstance).append(mappingContext).append(attrContext).toHashCode();
      }

      return hashCode;
    }
  }

  public static interface Context {
    long getCartridgeId();

    DataInstance getRootInstance();

    OrchestrationPlan getPlan();

    Collection<OrderNodeModification> getOrderModifications();

    Collection<Long> getForwardPropagationNodeIds();

    Collection<Long> getReversePropagationNodeIds();

    ViewTemplate getMasterViewTemplate();

    UserInfo getUserInfo();
  }

  public final static class ContextBuilder {
    private long cartridgeId;
    private DataInstance rootInstance;
    private OrchestrationPlan plan;
    private Collection<OrderNodeModification> nodeMods;
    private Collection<Long> forwardIds;
    private Collection<Long> reverseIds;
    private ViewTemplate masterViewTemplate;
    private UserInfo userInfo;

    public ContextBuilder withCartridgeId(long cartridgeId) {
      this.cartridgeId = cartridgeId;
      return this;
    }

    public ContextBuilder withRootDataInstance(DataInstance rootInstance) {
      this.rootInstance = rootInstance;
      return this;
    }

    public ContextBuilder withOrchestrationPlan(OrchestrationPlan plan) {
      this.plan = plan;
      return this;
    }

    public ContextBuilder withOrderModifications(Collection<OrderNodeModification> nodeMods) {
      this.nodeMods = nodeMods;
      return this;
    }

    public ContextBuilder withForwardPropagationNodeIds(Collection<Long> forwardIds) {
      this.forwardIds = forwardIds;
      return this;
    }

    public ContextBuilder withReversePropagationNodeIds(Collection<Long> reverseIds) {
      this.reverseIds = reverseIds;
      return this;
    }
    
    public ContextBuilder withMasterViewTemplate(ViewTemplate masterViewTemplate) {
      this.masterViewTemplate = masterViewTemplate;
      return this;
    }

    public ContextBuilder withUserInfo(UserInfo userInfo) {
      this.userInfo = userInfo;
      return this;
    }

    /**
     * Root, plan and modifications are required. A missing forward or reverse ID collection is
     * treated as empty, so nothing propagates in that direction.
     */
    public Context createContext() throws IllegalArgumentException {
      if (rootInstance == null) {
        throw new IllegalArgumentException("Root data instance is null.");
      }

      if (plan == null) {
        throw new IllegalArgumentException("Orchestration plan is null.");
      }

      if (nodeMods == null) {
        throw new IllegalArgumentException("Order data modification collection is null.");
      }

      // The remaining parameters are not strictly required.
      return
        new Context() {
          @Override
          public long getCartridgeId() {
            return cartridgeId;
          }
          
          @Override
          public DataInstance getRootInstance() {
            return rootInstance;
          }

          @Override
          public OrchestrationPlan getPlan() {
            return plan;
          }

          @Override
          public Collection<OrderNodeModification> getOrderModifications() {
            if (nodeMods != null) {
              return nodeMods;
            } else {
              return Collections.emptyList();
            }
          }

          @Override
          public Collection<Long> getForwardPropagationNodeIds() {
            if (forwardIds != null) {
              return forwardIds;
            } else {
              return Collections.emptyList();
            }
          }
          

          @Override
          public Collection<Long> getReversePropagationNodeIds() {
            if (reverseIds != null) {
              return reverseIds;
            } else {
              return Collections.emptyList();
            }
          }

          @Override
          public ViewTemplate getMasterViewTemplate() {
            return masterViewTemplate;
          }

          @Override
          public UserInfo getUserInfo() {
            return userInfo;
          }
        };
    }
  }
}
