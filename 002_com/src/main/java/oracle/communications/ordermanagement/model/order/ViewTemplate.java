package oracle.communications.ordermanagement.model.order;

import oracle.communications.ordermanagement.model.MnemonicEntity;
import oracle.communications.ordermanagement.rule.XMLRule;

/**
 * An order view of a cartridge: the namespace its order data is shown in and the stylesheets that
 * render it. The stylesheet may also name a view rule class.
 */
public interface ViewTemplate extends MnemonicEntity {

    /**
     * The view an order document is built for.
     */
    public enum Type {
        /**
         * No fixed view: the view named by the order's context (task or history entry) is used.
         */
        DeriveViewFromContext(-1L);

        private final long id;

        /**
         * The constructor is private, so each constant's id is fixed where the constant is
         * declared.
         */
        private Type(long id) {
            this.id = id;
        }

        /**
         * @return ID of the view of this type
         */
        public long getId() {
            return id;
        }
    }

    /**
     * @return namespace URI of the order data elements in this view
     */
    public String getDataNamespace();

    /**
     * @return stylesheet of the view, or the class name of its view rule
     */
    public String getStylesheet();

    /**
     * @return stylesheet used to print the view
     */
    public String getPrintStylesheet();

    /**
     * @return a new view rule when the stylesheet names a rule class, else null
     */
    public XMLRule createViewRule();
}
