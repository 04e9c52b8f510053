/*
 * A serializable value pair that names an order component by its specification and, optionally,
 * its ID. Either value may be null, and the has-methods report which ones are set.
 */
package oracle.communications.ordermanagement.handler.orchestration;

import java.io.Serializable;

public class OrderComponentReference implements Serializable  {

    private static final long serialVersionUID = 1L;
    private String orderCompSpec;
    private String orderCompId;

    public OrderComponentReference(String orderCompSpec) {
        // Leaves the ID null, so hasOrderComponentId returns false.
        this(orderCompSpec, null);
    }

    public OrderComponentReference(String orderCompSpec, String orderCompId) {
        this.orderCompSpec = orderCompSpec;
        this.orderCompId = orderCompId;
    }

    public String getOrderComponentSpec() {
        return this.orderCompSpec;
    }

    public String getOrderComponentId() {
        return this.orderCompId;
    }

    public boolean hasOrderComponentSpec() {
        return this.orderCompSpec != null;
    }

    public boolean hasOrderComponentId() {
        return this.orderCompId != null;
    }

}
