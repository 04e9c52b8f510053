package oracle.communications.ordermanagement.model.workgroup;

import java.io.Serializable;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.joda.time.LocalDate;

/**
 * Serializable value holding a holiday name and date; both setters reject null.
 */
public class RegionalHolidayImpl
    implements RegionalHoliday, Serializable
{

    //--- Class Data Members ------------------------------------------------------------------------------------

    private static final long serialVersionUID = 739433341654420936L;


    //--- Instance Data Members ---------------------------------------------------------------------------------

    private String name;
    private LocalDate date;

    /**
     * Cached toString text; transient so a deserialized copy rebuilds it on first use. It is not
     * cleared by the setters, so text built before a later set shows the old values.
     */
    private transient String toString;
    private transient int hashCode;


    //--- Constructors ------------------------------------------------------------------------------------------

    /** Default constructor. */
    public RegionalHolidayImpl() { }

    /**
     * Construct a new regional holiday with the given field values.
     *
     * @param name the holiday name.
     * @param date the holiday date.
     *
     * @throws NullPointerException if any input argument is null.
     */
    public RegionalHolidayImpl(String name, LocalDate date)
    {
        // Going through the setters applies their null checks to the constructor arguments as
        // well.
        setName(name);
        setDate(date);
    }


    //--- Interface RegionalHoliday Methods ---------------------------------------------------------------------

    @Override
    public void setName(String name)
    {
        Validate.notNull(name, "Regional holiday name is null.");
        this.name = name;
    }

    @Override
    public String getName() { return name; }


    @Override
    public void setDate(LocalDate date)
    {
        Validate.notNull(date, "Regional holiday date is null.");
        this.date = date;
    }

    @Override
    public LocalDate getDate() { return date; }


    //--- Override Methods --------------------------------------------------------------------------------------

    @Override
    public String toString()
    {
        // Built lazily on first call and reused afterwards.
        if (toString == null)
            toString = new ToStringBuilder(this)
                .append("name", name)
                .append("date", date)
                .toString();
        return toString;
    }


}
