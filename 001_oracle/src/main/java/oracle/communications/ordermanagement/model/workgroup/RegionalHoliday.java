package oracle.communications.ordermanagement.model.workgroup;

import org.joda.time.LocalDate;

/**
 * Interface for regional holiday objects, which define holidays that apply to
 * a particular region.
 */
public interface RegionalHoliday
{
    /**
     * Defines the regional holiday name.
     */
    void setName(String name);

    /**
     * Retrieve the regional holiday name.
     *
     * @return the name.
     */
    String getName();

    /**
     * Define the regional holiday date.
     *
     * @param date the date.
     *
     * @throws NullPointerException if date is {@code null}.
     */
    void setDate(LocalDate date);

    /**
     * Retrieve the regional holiday date.
     *
     * @return the date.
     */
    LocalDate getDate();
}
