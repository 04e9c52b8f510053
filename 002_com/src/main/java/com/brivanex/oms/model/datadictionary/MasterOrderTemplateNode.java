package com.brivanex.oms.model.datadictionary;

import java.util.Collection;

import org.jaxen.XPath;

/** Order Hierarchy. */
public interface MasterOrderTemplateNode extends DataType {

    /** Master Order Template Node Type Code. Use enum Type instead.*/
    @Deprecated
    String ROOT_NODE_TYPECODE = "T";
    /** Master Order Template Node Type Code. Use enum Type instead. */
    @Deprecated
    String VALUE_NODE_TYPECODE = "V";
    /** Master Order Template Node Type Code. Use enum Type instead. */
    @Deprecated
    String GROUP_NODE_TYPECODE = "G";

    /** Master Order Template Node Type. Use enum Type instead.*/
    @Deprecated
    int ROOT_NODE_TYPE = 0;
    /** Master Order Template Node Type. Use enum Type instead. */
    @Deprecated
    int VALUE_NODE_TYPE = 1;
    /** Master Order Template Node Type. Use enum Type instead. */
    @Deprecated
    int GROUP_NODE_TYPE = 2;

    /** Enumeration of possible Master Order Template Node Types. */
    enum Type {

        /** Master Order Template Entry Node type. */
        ROOT(ROOT_NODE_TYPECODE),
        /** Master Order Template Entry Node type. */
        VALUE(VALUE_NODE_TYPECODE),
        /** Master Order Template Entry Node type. */
        GROUP(GROUP_NODE_TYPECODE),
        /** Master Order Template Entry Node type. */
        REFERENCE("R"),
        /** Master Order Template Entry Node type. */
        COMPLEX_TYPE("C");

        /**
         * One-letter code that matches the ORDER_NODE_TYPE and PARENT_NODE_TYPE column values.
         */
        private final String typeCode;

        /**
         * Default Ctor.
         *
         * @param typeCode The enumeration type code.
         */
        Type(final String typeCode) {
            this.typeCode = typeCode;
        }

        /**
         * This method returns the type code associated with this enumeration instance.
         *
         * @return   The type code associated with this enumeration.
         */
        public String getTypeCode() {
            return typeCode;
        }

        /**
         * This method returns the integer value of the type.
         *
         * @return the integer type representation.
         * @see #ordinal()
         * @deprecated Use more flexible String constants instead.
         */
        @Deprecated
        public int getIntValue() {
            // Depends on declaration order: ROOT=0, VALUE=1, GROUP=2, matching the deprecated int
            // constants. Reordering the constants changes these values.
            return this.ordinal();
        }

        /**
         * This method returns the Node Type by its integer value.
         *
         * @param intVal The Master Order Template Node integer type.
         * @return The Master Order Template Node Type, or null if the value is out of range.
         * @deprecated Use {@link #valueOfTypeCode(String)} instead.
         */
        @Deprecated
        public static Type valueOfInt(final int intVal) {
            try {
                // A negative index also throws ArrayIndexOutOfBoundsException, so negative values
                // return null as well.
                return values()[intVal];
            } catch (final ArrayIndexOutOfBoundsException e) {
                return null;
            }
        }

        /**
         * This method returns the Node Type by type code.
         *
         * @param typeCode The Master Order Template Node type code.
         * @return The Master Order Template Node Type.
         */
        public static Type valueOfTypeCode(final String typeCode) {
            // Fails fast on null instead of falling through to the invalid-code exception.
            if (typeCode == null) {
                throw new NullPointerException("Master Order Template node type code is null.");
            }
            for (final Type type : values()) {
                // Matching is exact and case-sensitive, so "t" is not ROOT.
                if (typeCode.equals(type.getTypeCode())) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Master Order Template node type code '" + typeCode + "' is invalid.");
        }
    }

    /**
     * This method returns the parent of this order node.
     *
     * @return The parent Master Order Template Node or null if the node is root.
     */
    MasterOrderTemplateNode getMotParent();

    /**
     * This method returns the collection of children of the order node.
     *
     * @return The collection the children.
     */
    Collection<MasterOrderTemplateNode> getMotChildrenDef();

    /**
     * This method returns the child MasterOrderTemplateNode that corresponds to a
     * mnemonic or mnemonic path.
     *
     * @param mnemonicPath The mnemonic path.
     * @param cartridgeId The Cartridge to use for the lookup.
     *
     * @return The child MasterOrderTemplateNode that corresponds to the XPATH
     * string, can return null.
     */
    MasterOrderTemplateNode findMotDescendant(final MnemonicPath mnemonicPath, long cartridgeId);

    /**
     * This method returns the child MasterOrderTemplateNode that corresponds to a
     * mnemonic and type.
     *
     * @param mnemonic The mnemonic name.
     * @param typeName XSD type name.
     * @param typeNs XSD namespace.
     * @param cartridgeId The Cartridge to use for the lookup.
     *
     * @return The child MasterOrderTemplateNode that corresponds to that name & type,
     *         can return null.
     */
    MasterOrderTemplateNode findMotChild(
        final String mnemonic, final String typeName, final String typeNs, final long cartridgeId);

    /**
     * This method returns the child MasterOrderTemplateNode with a DataType definition,
     * that corresponds to a mnemonic (Note, parameter is mnemonic, not the name).
     *
     * @param mnemonic The mnemonic.
     * @param cartridgeId The Cartridge to use for the lookup.
     *
     * @return The child MasterOrderTemplateNode that corresponds to that mnemonic,
     *         can return null.
     */
    MasterOrderTemplateNode findMotChildDef(final String mnemonic, long cartridgeId);

    /**
     * This method returns the mnemonic path of the order node.
     *
     * @return The mnemonic path object.
     */
    MnemonicPath getMnemonicPath();

    /**
     * This method returns the ID of the Master Order Template Node.
     *
     * @return The ID of the Master Order Template Node.
     */
    long getNodeID();

    /**
     * This method returns the integer type of the Master Order Template Node.
     *
     * @return The integer type of the Master Order Template Node.
     * @deprecated Use {@link #getNodeTypeCode()} instead.
     */
    @Deprecated
    int getNodeType();

    /**
     * This method compares the node to the specified type.
     *
     * @param nodeType The type to compare against.
     *
     * @return True if the node type matches the specified type, false otherwise.
     */
    boolean isNodeType(Type nodeType);

    /**
     * This method compares the node to the specified type, given as an integer.
     *
     * @param nodeType The type to compare, as an integer.
     *
     * @return True if the node type matches the specified type, false otherwise.
     * @deprecated Use {@link #isNodeType(Type)} instead.
     */
    @Deprecated
    boolean isNodeType(int nodeType);

    /**
     * This method returns the type code of the Master Order Template node.
     *
     * @return The type code of the Master Order Template node.
     */
    String getNodeTypeCode();

    /**
     * This method returns the data type of the data dictionary entry.
     *
     * @return The data type of the data dictionary entry.
     */
    DataType getDataType();

    /**
     * Returns the referenced Master Order Template.
     *
     * @return The referenced Master Order Template node.
     */
    MasterOrderTemplateNode getReferencedMotNode();

    /**
     * This method returns the position index of this Master Order Template.
     *
     * @return the position of this node in relative to other siblings nodes.
     */
    int getPosition();

    /**
     * This method returns the keys associated with the node.
     *
     * @return The keys associated with the node.
     */
    Collection<XPath> getKeys();

    /**
     * This method returns the node path relative to the root node.
     *
     * @return The node path relative to the root node.
     */
    String getRelativePath();

    /**
     * Determines if the declared type for this node is a complexType.
     *
     * @return true if the node type is a complex type, false otherwise.
     */
    boolean isComplexType();

    /**
     * Determines if the declared type for this node is a complexType and this node is the root of the complexType.
     *
     * @return true if the node is the root of a complex type, false otherwise.
     */
    boolean isRootComplexType();

    /**
     * Determines if this node is a container of a complexType.
     *
     * @return true if the node is a complex type container, false otherwise.
     */
    boolean isComplexTypeContainer();

    /**
     * This method allows setting a child node.
     *
     * @param child The child node.
     */
    void addMotChild(MasterOrderTemplateNode child);

    /**
     * This method allows setting a parent node.
     *
     * @param parent The parent node.
     */
    void setMotParent(MasterOrderTemplateNode parent);
}
