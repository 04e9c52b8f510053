package oracle.communications.ordermanagement.orchestration.generation.impl;

import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.CreationTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.orchestration.generation.ComponentParameterSupport;

import org.apache.commons.lang3.Validate;

/**
 * This class looks for defined components supported by an Order Definition.  It makes a number of assumptions:
 * <ul>
 *  <li>Only the first creation task.</li>
 *  <li>Only the first OrderViewTemplate.</li>
 *  <li>Assumes components are found under ControlData/Functions/</li>
 * </ul>
 * The component path can be changed with {@link #setComponentPath(MnemonicPath)}.
 *
 */
public class ComponentParameterSupportImpl implements ComponentParameterSupport {

    /**
     * Finds which parameter fields each component supports, read from the creation view of
     * the order definition at construction and again when the component path is set.
     */
    private final OrderTypeNSource orderDefinition;
    private final MetaData metadata;
    private final Map<String, Set<String>> supportedFields = new HashMap<String, Set<String>>();
    /**
     * Defaults to ControlData/Functions under the root view node.
     */
    private MnemonicPath componentPath = new MnemonicPath("ControlData").append("Functions");

    /**
     * Create the ComponentParameterSupportImpl object for the given Order Definition.
     * @param orderDefinition the current order definition.
     * @param metadata used to get the ViewTemplate.
     */
    public ComponentParameterSupportImpl(OrderTypeNSource orderDefinition, final MetaData metadata) {
        // Both arguments are required, and Validate throws NullPointerException on null.
        Validate.notNull(orderDefinition, "Order definition is null.");
        Validate.notNull(metadata, "Metadata is null.");
        this.orderDefinition = orderDefinition;
        this.metadata = metadata;
        // Runs with the default componentPath, because the lookup happens here.
        this.init();
    }

    /**
     * The supported fields are read again with the new path. A null path is ignored.
     */
    public void setComponentPath(MnemonicPath path) {
        if (path != null) {
            this.componentPath = path;
            supportedFields.clear();
            init();
        }
    }

    @Override
    public boolean isSupported(String componentName, String paramName) {
        // A component that is unknown or has no fields reports every parameter as unsupported.
        Set<String> supported = supportedFields.get(componentName);
        return supported != null && supported.contains(paramName);
    }

    private void init() {
        CreationTask creationTask = (CreationTask) orderDefinition.getCreationTask();
        List<ViewTemplate> creationViews;
        if (creationTask != null) {
            creationViews = creationTask.getViews(orderDefinition);
        } else {
            creationViews = null;
        }
        ViewTemplate creationView;
        if (creationViews != null) {
            // Only the first view is used. An empty list throws IndexOutOfBoundsException.
            creationView = creationViews.get(0);
        } else {
            creationView = null;
        }
        OrderType orderType = orderDefinition.getOrderType();
        OrderSource orderSource = orderDefinition.getOrderSource();

        OrderViewTemplate creationViewTemplate;
        // A missing order type, source or view leaves the map empty, and then nothing is
        // supported.
        if (orderType != null && orderSource != null && creationView != null) {
            creationViewTemplate = metadata.getOrderViewTemplate(creationView, orderType, orderSource);
        } else {
            creationViewTemplate = null;
        }

        ViewNode componentViewNode;
        if (creationViewTemplate != null) {
            componentViewNode = creationViewTemplate.getRootViewNode().findDescendant(componentPath);
        } else {
            componentViewNode = null;
        }
        if (componentViewNode != null) {
            // each child is a component; its children are the supported parameter fields
            for (ViewNode component : componentViewNode.getChildren()) {
                String componentName = component.getMnemonic();
                Set<String> fieldSet = new HashSet<String>();
                for (ViewNode field : component.getChildren()) {
                    fieldSet.add(field.getMnemonic());
                }
                // Components with no child fields are left out, so they count the same as unknown
                // ones.
                if (!fieldSet.isEmpty()) {
                    supportedFields.put(componentName, fieldSet);
                }
            }
        }
    }
}
