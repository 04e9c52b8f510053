package oracle.communications.ordermanagement.model.workgroup;

import java.io.Serializable;

import oracle.communications.ordermanagement.model.NameSupport;

import org.apache.commons.lang3.Validate;

/**
 * Mutable entity state is an implementation class for an {@link oracle.communications.ordermanagement.model.order.IDEntity}.
 *
 */
public class MutableEntityState implements Serializable {
    /**
     * Class serial UUID
     */
    private static final long serialVersionUID = -6553245838682943532L;
    /**
     * Support for name object.
     */
    private final NameSupport nameSupport = new NameSupport();
    /**
     * ID
     */
    private long id;
    /**
     * Mnemonic.
     */
    private String mnemonic;
    /**
     * Description.
     */
    private String description;
    /**
     * Documentation.
     */
    private String documentation;

    /**
     * Set the entity id.
     *
     * @param id The entity id.
     */
    public void setID(final long id) {
        this.id = id;
    }

    /**
     * Get the entity id.
     *
     * @return The entity id.
     */
    public long getID() {
        return id;
    }

    /**
     * Set the mnemonic.
     *
     * @param mnemonic Entity mnemonic to set.
     * @throws NullPointerException If mnemonic is null.
     * @throws IllegalArgumentException If mnemonic is too long, too short or contains invalid characters.
     */
    public void setMnemonic(final String mnemonic) throws NullPointerException, IllegalArgumentException {
        // The value is validated again only when it changes, while null always reaches validation
        // and is rejected there.
        if ((mnemonic == null) || !mnemonic.equals(this.mnemonic)) {
            validateMnemonic(mnemonic);
            this.mnemonic = mnemonic;
        }
    }

    /**
     * Get the mnemonic.
     *
     * @return The mnemonic.
     */
    public String getMnemonic() {
        return mnemonic;
    }

    /**
     * Set the entity description.
     *
     * @param description The entity description to set.
     * @throws NullPointerException If description is null.
     * @throws IllegalArgumentException If description is too long, or too short.
     */
    public void setDescription(final String description) throws NullPointerException, IllegalArgumentException {
        validateDescription(description);
        this.description = description;
    }

    /**
     * Get the entity description.
     *
     * @return The entity description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set the documentation.
     *
     * @param documentation Documentation to set.
     */
    public void setDocumentation(final String documentation) {
        this.documentation = documentation;
    }

    /**
     * Get the documentation.
     *
     * @return The documentation.
     */
    public String getDocumentation() {
        return documentation;
    }

    // Private methods.

    /**
     * Validate the mnemonic by checking length and characters.
     *
     * @param mnemonic Mnemonic to validate.
     * @throws NullPointerException If mnemonic is null.
     * @throws IllegalArgumentException If mnemonic is too long, too short or contains invalid characters.
     */
    private void validateMnemonic(final String mnemonic) {
        nameSupport.validateName(mnemonic);
    }

    /**
     * Validate the description by checking its length.
     *
     * @param description The description to validate.
     * @throws NullPointerException If description is null.
     * @throws IllegalArgumentException If description is too long, or too short.
     */
    private void validateDescription(final String description) throws NullPointerException, IllegalArgumentException {
        Validate.notNull(description, "Entity description is null.");
        // Accepted lengths run from 1 to 254 characters inclusive, so an empty description throws.
        final int maxLength = 254;
        int length = description.length();

        // For example, a 255-character description throws IllegalArgumentException and leaves the
        // previous value unchanged.
        if ((length < 1) || (length > maxLength)) {
            throw new IllegalArgumentException(
                    "Length of description '" + description + "' " + length + " outside range 1 - "
                            + maxLength + ".");
        }
    }

}
