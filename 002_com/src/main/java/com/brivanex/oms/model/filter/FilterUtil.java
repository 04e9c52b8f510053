/*
 * Turns filter headers into the choices and filter types a query screen offers, and answers
 * whether a string consists only of wildcard characters. getValidHTMLOptionValues is the hub: it
 * chooses the source of options by header kind and fixed type, then passes the options through
 * removeFilterOption, removeDuplicatedOptions and removeOptionsWithNoPermissions as each case
 * requires. The WithNulls variants take that result and may add a blank " " option, and
 * getFilterTypeForHeader wraps the options in a lookup filter type. It uses a data-type filter
 * type when the header has no limited value set. Option data comes from the metadata held by
 * MetaDataManager and from what the UserInfo allows for the request source.
 */
package com.brivanex.oms.model.filter;

import com.brivanex.oms.model.Cartridge;
import com.brivanex.oms.model.CartridgeDependentValueComparator;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.FaultSourceType;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FixedHeaderDataType;
import com.brivanex.oms.model.order.TaskExecutionMode;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStateImpl;
import com.brivanex.oms.model.workgroup.UserName;
import com.brivanex.oms.util.I18NResources;
import com.brivanex.oms.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.DuplicatedValue;
import oracle.communications.ordermanagement.model.HTMLOptionValue;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.filter.FilterType;
import oracle.communications.ordermanagement.model.order.QueryCriterionHeader;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.workgroup.Workgroup;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract and made only of static helpers plus nested option classes, so it is used through the
 * class name and never instantiated.
 */
public abstract class FilterUtil extends oracle.communications.ordermanagement.model.filter.FilterUtil
{
    /**
     * This HTMLOptionValue represents "no value" in a dropdown.
     */
    public static final BasicHTMLOptionValue DISPLAY_NONE = new BasicHTMLOptionValue("none", "prefs.lookup.none");

    /**
     * Option values of the two boolean choices; their shown text comes from the boolean.no and
     * boolean.yes resource keys, not from these strings.
     */
    public static final String BOOLEAN_CHOICE_NO = "No";
    public static final String BOOLEAN_CHOICE_YES = "Yes";

    /**
     * Represents user selectable boolean values offered in dropdowns.
     */
    private static Set<BasicHTMLOptionValue> validBooleanValues = new HashSet<BasicHTMLOptionValue>();

    /**
     * Runs once at class load; every caller below copies validBooleanValues into a new HashSet, so
     * the shared set is not handed out.
     */
    static
    {
        validBooleanValues.add(new BasicHTMLOptionValue(BOOLEAN_CHOICE_NO, "boolean.no"));
        validBooleanValues.add(new BasicHTMLOptionValue(BOOLEAN_CHOICE_YES, "boolean.yes"));
    }

    /**
     * These <b>OMS</b> wildcards are currently supported.
     */
    private static char OMS_WILD_CARDS[] = { '*', '?' };
    /**
     * These <b>Oracle</b> wildcards are currently supported.
     */
    private static char ORACLE_WILD_CARDS[] = { '%', '_' };

    /**
     * Check to see if the char is an OMS wildcard
     *
     * @param checkChar -
     *            character
     * @return true if this is a wildcard char
     */
    public static final boolean isOMSWildcard(final char checkChar)
    {
        // Matches only '*' or '?'; for example 'a' scans both entries and returns false.
        return FilterUtil.isWildcardCharacter(checkChar, FilterUtil.OMS_WILD_CARDS);
    }

    /**
     * Check to see if the String contains only OMS wildcards
     *
     * @param checkString -
     *            string
     * @return true if String contains only OMS wildcard characters
     */
    public static final boolean isOMSWildcard(final String checkString)
    {
        // True only when every character is '*' or '?', e.g. "*?*" is true and "a*" is false; a
        // null string gives false.
        return FilterUtil.isWildcardString(checkString, FilterUtil.OMS_WILD_CARDS);
    }

    /**
     * Linear scan, which is cheap because each wildcard array holds only two characters.
     */
    private static final boolean isWildcardCharacter(final char checkCharacter, final char[] wildcards)
    {
        for (final char wildcard : wildcards)
        {
            if (wildcard == checkCharacter)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to commons-lang StringUtils.containsOnly, which returns false for a null string.
     */
    private static final boolean isWildcardString(final String checkString, final char[] wildcards)
    {
        return StringUtils.containsOnly(checkString, wildcards);
    }

    /**
     * Check to see if String matches the OMS "select all" wildcard '*' only
     *
     * @param checkString
     * @return true if String contains only '*' characters
     */
    public static final boolean isOMSAllWildcard(final String checkString)
    {
        // Narrower than isOMSWildcard: "***" is true, but "*?" is false because '?' is not in the
        // one-character set.
        return FilterUtil.isWildcardString(checkString, new char[] { '*' });
    }

    /**
     * Checks the SQL LIKE wildcards '%' and '_', which the OMS characters '*' and '?' correspond
     * to.
     */
    public static final boolean isOracleWildcard(final char character)
    {
        return FilterUtil.isWildcardCharacter(character, FilterUtil.ORACLE_WILD_CARDS);
    }

    /**
     * String form of the Oracle check: "%_" is true, "%a" is false.
     */
    public static boolean isOracleWildcard(final String checkString)
    {
        return FilterUtil.isWildcardString(checkString, FilterUtil.ORACLE_WILD_CARDS);
    }

    /**
     * Returns the selectable option values for the given header, limited to what the user may query.
     */
    @SuppressWarnings("unchecked")
    public static Collection<?> getValidHTMLOptionValues(final Header header, final UserInfo userInfo, final UserInfo.RequestSource source)
    {
        Set<?> returnSet = null;
        if (header == null)
        {
            // A missing header yields an empty set rather than an exception.
            return Collections.emptySet();
        }

            // Fixed headers take their options from metadata or from the user's permissions,
            // depending on the fixed type.
            if (header instanceof FixedHeader)
            {
                final FixedHeader head = (FixedHeader) header;
                // Fetched once here and shared by all the cases of the switch.
                final MetaData metaData = MetaDataManager.getMetaData();

                switch (head.getFixedType())
                {
                    // processes
                    case FixedHeaderDataType.PROCESS_DESCRIPTION:
                        // The steps are ordered: first the option whose value equals "-1",
                        // ignoring case, is dropped. Then options repeated across cartridge
                        // versions are collapsed, and last, only options whose cartridge the user
                        // may query from this source are kept.
                        returnSet = removeOptionsWithNoPermissions(userInfo,
                                removeDuplicatedOptions(removeFilterOption("-1", metaData.getProcesses().values())), source);
                        break;
                    // statuses
                    case FixedHeaderDataType.PROCESS_STATUS:
                        // Statuses go through the same de-duplication and permission steps, with
                        // no value removed first.
                        returnSet = removeOptionsWithNoPermissions(userInfo, removeDuplicatedOptions(metaData.getStatuses()), source);
                        break;
                    // order sources
                    case FixedHeaderDataType.ORDER_SOURCE:
                        // The user already narrows order sources for the request source, so only
                        // duplicates across cartridges are removed.
                        returnSet = removeDuplicatedOptions(userInfo.getQueryableOrderSources(source));
                        break;
                    // order types
                    case FixedHeaderDataType.ORDER_TYPE:
                        returnSet = removeDuplicatedOptions(userInfo.getQueryableOrderTypes(source));
                        break;
                    // states
                    case FixedHeaderDataType.TASK_STATE:
                        // Task states drop the option valued "0" before de-duplication and the
                        // permission check.
                        returnSet = removeOptionsWithNoPermissions(userInfo,
                                removeDuplicatedOptions(removeFilterOption("0", metaData.getStates())), source);
                        break;
                    // task options
                    case FixedHeaderDataType.TASK_DESCRIPTION:
                        // Task descriptions drop the option valued "n/a" before the same two
                        // steps.
                        returnSet = removeOptionsWithNoPermissions(userInfo,
                                removeDuplicatedOptions(removeFilterOption("n/a", metaData.getTaskOptions())), source);
                        break;
                    // workgroup users
                    case FixedHeaderDataType.USERNAME:
                        // With global query access every username is offered. Otherwise the users
                        // of each of the user's workgroups are merged, and the HashSet collapses
                        // users that are equal and appear in several workgroups.
                        if (userInfo.hasGlobalQueryAccess())
                        {
                            returnSet = metaData.getUsernames();
                        }
                        else
                        {
                            final Set<UserName> users = new HashSet<UserName>();
                            for (final Workgroup workgroup : userInfo.getWorkgroups())
                            {
                                users.addAll(metaData.getWorkgroupManager().getWorkgroupUsers(workgroup.getID()));
                            }
                            returnSet = users;
                        }
                        break;
                    // cartridge namespaces
                    case FixedHeaderDataType.NAMESPACE_DESCRIPTION:
                        // Namespaces drop "0" and then keep one cartridge per mnemonic, so a
                        // namespace with three versions appears once.
                        returnSet = removeDuplicatedNamespace(removeFilterOption("0", userInfo.getQueryableCartridges(source)));
                        break;
                    // cartridge versions
                    case FixedHeaderDataType.VERSION:
                        // Versions keep every queryable cartridge except the "0" entry, so all
                        // versions of a namespace are listed.
                        returnSet = removeFilterOption("0", userInfo.getQueryableCartridges(source));
                        break;
                    // order states; do not let the user filter against the no_state state
                    case FixedHeaderDataType.ORDER_STATE:
                        // Excludes the no-state entry by matching the string form of its numeric
                        // value against each option value.
                        returnSet = FilterUtil.removeFilterOption(String.valueOf(OrderState.Type.NO_STATE.value()), metaData.getOrderStates());
                        break;
                    // target order states
                    case FixedHeaderDataType.TARGET_ORDER_STATE:
                        // Unlike ORDER_STATE, this list keeps the no-state choice, but shows it
                        // through a localized label.
                        returnSet = getTargetOrderStateOptions();
                        break;
                    // task execution modes
                    case FixedHeaderDataType.TASK_EXECUTION_MODE:
                        // Copied into a new set so the final read-only wrapper does not expose the
                        // collection TaskExecutionMode returns.
                        returnSet = new HashSet(TaskExecutionMode.getExecutionModes());
                        break;
                    // workgroups
                    case FixedHeaderDataType.TASK_WORKGROUP:
                        if (userInfo.hasGlobalQueryAccess())
                        {
                            Set<Workgroup> workgroups = new HashSet<Workgroup>();
                            // Copies the values of the workgroup manager's map, so the result is
                            // independent of that map.
                            workgroups.addAll(metaData.getWorkgroupManager().getWorkgroups().values());
                            returnSet = workgroups;
                        }
                        else
                        {
                            returnSet = userInfo.getWorkgroups();
                        }
                        break;
                    // fault source types
                    case FixedHeaderDataType.SOURCE_TYPE:
                        returnSet = FaultSourceType.getSelectableOptions();
                        break;
                    // booleans
                    case FixedHeaderDataType.HAS_FAILURE:
                        // A fresh copy of the two Yes/No choices.
                        returnSet = new HashSet(validBooleanValues);
                        break;
                    default:
                        // Other fixed types have no fixed choices and get an empty set.
                        returnSet = Collections.EMPTY_SET;
                }
            }
            else if (header instanceof FlexibleHeader)
            {
                // Flexible headers offer choices only for the lookup and boolean types tested
                // below; any other type gets an empty set.
                final FlexibleHeader head = ((FlexibleHeader) header);

                // lookup type
                if (head.isType(5))
                {
                    returnSet = head.getLookups();
                }
                // boolean type
                else if (head.isType(10))
                {
                    returnSet = new HashSet(validBooleanValues);
                }
                else
                {
                    returnSet = Collections.EMPTY_SET;
                }
            }
            else if (header instanceof QueryCriterionHeader)
            {
                final QueryCriterionHeader queryCriterionHeader = (QueryCriterionHeader) header;
                // boolean type
                if (queryCriterionHeader.getDataType().getType() == DataType.BOOLEAN)
                {
                    returnSet = new HashSet(validBooleanValues);
                }
                else
                {
                    returnSet = new HashSet(queryCriterionHeader.getLookups(userInfo));
                }
            }
        // Callers receive a read-only view and cannot change the set they are handed.
        return Collections.unmodifiableSet(returnSet);
    }

    /**
     * Keeps one cartridge per mnemonic, preferring the default version, otherwise the newest one.
     */
    public static Set removeDuplicatedNamespace(final Set values)
    {
        // Builds the result as it goes: each incoming cartridge is checked against those kept so
        // far that share its mnemonic. Since && binds tighter than ||, the incoming one replaces a
        // kept one when it is the default version, or when it is newer and the kept one is not the
        // default. Example: A(ts 10, default) then A(ts 20) keeps A(ts 10), because the kept one
        // is the default; in reverse order, A(ts 20) is kept first and then replaced by the
        // default. If two defaults share a mnemonic, the later one wins.
        final Set parsedValues = new HashSet();
        CartridgeDef parsedValue = null;
        Iterator parsedIterator = null;
        boolean keep = true;

        for (final Iterator valueIterator = values.iterator(); valueIterator.hasNext(); )
        {
            keep = true;
            final CartridgeDef value = (CartridgeDef) valueIterator.next();

            for (parsedIterator = parsedValues.iterator(); parsedIterator.hasNext(); )
            {
                parsedValue = (CartridgeDef) parsedIterator.next();
                if (parsedValue.getMnemonic().equals(value.getMnemonic()))
                {
                    if (value.isDefaultVersion() || value.getTimeStamp().compareTo(parsedValue.getTimeStamp()) > 0 && !parsedValue.isDefaultVersion())
                    {
                        // Removing from the set being iterated is fine here only because the break
                        // right after stops any further use of parsedIterator.
                        parsedValues.remove(parsedValue);
                    }
                    else
                    {
                        // The kept cartridge wins, so the incoming one is not added.
                        keep = false;
                    }
                    break;
                }
            }

            if (keep)
            {
                parsedValues.add(value);
            }
        }
        return Collections.unmodifiableSet(parsedValues);
    }

    /**
     * Keeps an option only when its cartridge is among the user's queryable cartridges for this
     * source, default versions included, using that collection's contains (equals). Every element
     * must be a DuplicatedValue, or the cast fails.
     */
    @SuppressWarnings("unchecked")
    private static Set<DuplicatedValue> removeOptionsWithNoPermissions(final UserInfo userInfo, final Collection options, final UserInfo.RequestSource source)
    {
        final Collection visibleCartridges = userInfo.getQueryableCartridgesWithDefaults(source);
        final Set<DuplicatedValue> result = new HashSet<DuplicatedValue>();
        for (final Object object : options)
        {
            final DuplicatedValue option = (DuplicatedValue) object;
            if (visibleCartridges.contains(option.getCartridge()))
            {
                result.add(option);
            }
        }

        return result;
    }

    /**
     * The values are sorted with CartridgeDependentValueComparator, and each element is compared
     * with the one after it. An element is kept only if the next one differs in option mnemonic or
     * cartridge mnemonic, so within a run of equal pairs only the last in comparator order
     * survives. Example: sorted [X@A, X@A, Y@A] drops the first X@A and keeps the second X@A and
     * Y@A.
     */
    @SuppressWarnings("unchecked")
    public static Set<DuplicatedValue> removeDuplicatedOptions(final Collection values)
    {
        final Set<DuplicatedValue> sortedValues = new TreeSet<DuplicatedValue>(new CartridgeDependentValueComparator());
        final Set<DuplicatedValue> parsedValues = new HashSet<DuplicatedValue>();
        DuplicatedValue nextValue = null;
        // The TreeSet also drops elements the comparator ranks as equal, before the adjacent-pair
        // pass runs.
        sortedValues.addAll(values);
        final Object[] valuesA = sortedValues.toArray();

        for (int i = 0; i < valuesA.length; i++)
        {
            final DuplicatedValue currentValue = (DuplicatedValue) valuesA[i];

            // The last element has no successor and always ends its run, so it is always kept. An
            // empty input skips the loop and returns an empty set.
            if (i == valuesA.length - 1)
            {
                parsedValues.add(currentValue);
            }
            else
            {
                nextValue = (DuplicatedValue) valuesA[i + 1];
                final String mn1 = currentValue.getMnemonic();
                final String mn2 = nextValue.getMnemonic();
                final CartridgeDef c1 = currentValue.getCartridge();
                final CartridgeDef c2 = nextValue.getCartridge();
                if (!mn1.equals(mn2) || !c1.getMnemonic().equals(c2.getMnemonic()))
                {
                    parsedValues.add(currentValue);
                }
            }
        }
        return Collections.unmodifiableSet(parsedValues);
    }

    /**
     * Same adjacent-pair de-duplication as the one-argument form, but the result starts with
     * selectedValues. The result is therefore their union with the surviving values, and a
     * selected value is never dropped.
     */
    public static Set removeDuplicatedOptions(final Collection allValues, final Set selectedValues)
    {
        final Set sortedValues = new TreeSet(new CartridgeDependentValueComparator());
        final Set parsedValues = new HashSet();
        DuplicatedValue nextValue = null;
        parsedValues.addAll(selectedValues);
        sortedValues.addAll(allValues);
        final Object[] valuesA = sortedValues.toArray();

        for (int i = 0; i < valuesA.length; i++)
        {
            final DuplicatedValue currentValue = (DuplicatedValue) valuesA[i];

            if (i == valuesA.length - 1)
            {
                parsedValues.add(currentValue);
            }
            else
            {
                nextValue = (DuplicatedValue) valuesA[i + 1];
                final String mn1 = currentValue.getMnemonic();
                final String mn2 = nextValue.getMnemonic();
                // Casts to Cartridge, so every option here must carry a Cartridge, not just a
                // CartridgeDef, or a ClassCastException follows.
                final Cartridge c1 = (Cartridge) currentValue.getCartridge();
                final Cartridge c2 = (Cartridge) nextValue.getCartridge();
                if (!mn1.equals(mn2) || !c1.getMnemonic().equals(c2.getMnemonic()))
                {
                    parsedValues.add(currentValue);
                }
            }
        }
        return Collections.unmodifiableSet(parsedValues);
    }

    /**
     * Uses no sorting: each option is checked against those kept so far with the same option and
     * cartridge mnemonics. Its cartridge replaces the kept one if it is the default, or if it is
     * newer and the kept one is not the default, so the result can depend on input order.
     */
    public static Set removeDuplicatedOptions_old(final Collection values)
    {
        final Set parsedValues = new HashSet();
        DuplicatedValue parsedValue = null;
        Iterator parsedIterator = null;
        boolean keep = true;

        for (final Iterator valueIterator = values.iterator(); valueIterator.hasNext(); )
        {
            keep = true;
            final DuplicatedValue value = (DuplicatedValue) valueIterator.next();

            for (parsedIterator = parsedValues.iterator(); parsedIterator.hasNext(); )
            {
                parsedValue = (DuplicatedValue) parsedIterator.next();
                final CartridgeDef c1 = value.getCartridge();
                final CartridgeDef c2 = parsedValue.getCartridge();
                if (parsedValue.getMnemonic().equals(value.getMnemonic()) && c2.getMnemonic().equals(c1.getMnemonic()))
                {
                    if (c1.isDefaultVersion() || c1.getTimeStamp().compareTo(c2.getTimeStamp()) > 0 && !c2.isDefaultVersion())
                    {
                        // Safe to remove during iteration only because the break right after ends
                        // the inner loop.
                        parsedValues.remove(parsedValue);
                    }
                    else
                    {
                        keep = false;
                    }
                    break;
                }
            }

            if (keep)
            {
                parsedValues.add(value);
            }
        }
        return Collections.unmodifiableSet(parsedValues);
    }

    /**
     * Works on a copy, so the caller's collection is unchanged. Each element must be an
     * HTMLOptionValue.
     */
    @SuppressWarnings("unchecked")
    public static Set removeFilterOption(final String value, final Collection values)
    {
        final Set parsedValues = new HashSet(values);

        for (final Iterator iterate = parsedValues.iterator(); iterate.hasNext(); )
        {
            final HTMLOptionValue nextValue = (HTMLOptionValue) iterate.next();
            // Case-insensitive, so "N/A" also matches "n/a". Only the first match in HashSet order
            // is removed, because of the break that follows.
            if (value.equalsIgnoreCase(nextValue.getValue()))
            {
                parsedValues.remove(nextValue);
                break;
            }
        }
        return Collections.unmodifiableSet(parsedValues);
    }

    /**
     * Adds a blank " " option only to fixed headers outside the listed types. Flexible headers get
     * their options only when the value set is limited, and an empty set otherwise. Any other
     * header is passed straight to getValidHTMLOptionValues.
     */
    @SuppressWarnings("unchecked")
    public static Collection getValidHTMLOptionValuesWithNulls(final Header header, final UserInfo userInfo, final UserInfo.RequestSource source)
    {
        if (header instanceof FixedHeader)
        {
            // Copied into a new HashSet because the set returned is read-only and the blank option
            // may need to be added.
            final Collection optionValues = new HashSet(FilterUtil.getValidHTMLOptionValues(header, userInfo, source));
            final int headerType = ((FixedHeader) header).getFixedType();
            // these header types get no blank option
            switch (headerType)
            {
                case FixedHeaderDataType.PROCESS_DESCRIPTION:
                case FixedHeaderDataType.PROCESS_STATUS:
                case FixedHeaderDataType.ORDER_SOURCE:
                case FixedHeaderDataType.ORDER_TYPE:
                case FixedHeaderDataType.TASK_STATE:
                case FixedHeaderDataType.TASK_DESCRIPTION:
                case FixedHeaderDataType.USERNAME:
                case FixedHeaderDataType.NAMESPACE_DESCRIPTION:
                case FixedHeaderDataType.VERSION:
                case FixedHeaderDataType.ORDER_STATE:
                case FixedHeaderDataType.TARGET_ORDER_STATE:
                case FixedHeaderDataType.TASK_EXECUTION_MODE:
                case FixedHeaderDataType.TASK_WORKGROUP:
                case FixedHeaderDataType.SOURCE_TYPE:
                case FixedHeaderDataType.HAS_FAILURE:
                    break;
                default:
                    optionValues.add(new BasicHTMLOptionValue(" ", " "));
            }
            return Collections.unmodifiableCollection(optionValues);
        }
        if (header instanceof FlexibleHeader)
        {
            if (header.hasLimitedValueSet())
            {
                final Collection optionValues = new HashSet(FilterUtil.getValidHTMLOptionValues(header, userInfo, source));
                return Collections.unmodifiableCollection(optionValues);
            }
            else
            {
                return Collections.emptySet();
            }
        }
        return FilterUtil.getValidHTMLOptionValues(header, userInfo, source);
    }

    /**
     * Differs from the three-argument overload in two ways: HAS_FAILURE is not in the no-blank
     * list, so it gets a " " option, and limited flexible headers also get the blank option.
     */
    @SuppressWarnings("unchecked")
    public static Collection getValidHTMLOptionValuesWithNulls(final Header header, final MetaData data, final UserInfo userInfo, final UserInfo.RequestSource source)
    {
        if (header instanceof FixedHeader)
        {
            final Collection optionValues = new HashSet(FilterUtil.getValidHTMLOptionValues(header, userInfo, source));
            final int headerType = ((FixedHeader) header).getFixedType();
            // these header types get no blank option
            switch (headerType)
            {
                case FixedHeaderDataType.PROCESS_DESCRIPTION:
                case FixedHeaderDataType.PROCESS_STATUS:
                case FixedHeaderDataType.ORDER_SOURCE:
                case FixedHeaderDataType.ORDER_TYPE:
                case FixedHeaderDataType.TASK_STATE:
                case FixedHeaderDataType.TASK_DESCRIPTION:
                case FixedHeaderDataType.USERNAME:
                case FixedHeaderDataType.NAMESPACE_DESCRIPTION:
                case FixedHeaderDataType.VERSION:
                case FixedHeaderDataType.ORDER_STATE:
                case FixedHeaderDataType.TARGET_ORDER_STATE:
                case FixedHeaderDataType.TASK_EXECUTION_MODE:
                case FixedHeaderDataType.TASK_WORKGROUP:
                case FixedHeaderDataType.SOURCE_TYPE:
                    break;
                default:
                    optionValues.add(new BasicHTMLOptionValue(" ", " "));
            }
            return Collections.unmodifiableCollection(optionValues);
        }
        if (header instanceof FlexibleHeader)
        {
            if (header.hasLimitedValueSet())
            {
                final Collection optionValues = new HashSet(FilterUtil.getValidHTMLOptionValues(header, userInfo, source));
                optionValues.add(new BasicHTMLOptionValue(" ", " "));
                return Collections.unmodifiableCollection(optionValues);
            }
            else
            {
                return Collections.emptySet();
            }
        }
        return FilterUtil.getValidHTMLOptionValues(header, userInfo, source);
    }

    /**
     * The order ID and reference headers always get their own filter types, even before the
     * value-set check. A header with a limited value set becomes a lookup filter over its options,
     * blank included where the WithNulls rules allow it. Any other header becomes a data-type
     * filter built with the database time zone.
     */
    public static final FilterType getFilterTypeForHeader(final Header header, final UserInfo userInfo, final UserInfo.RequestSource source)
    {
        FilterType returnType = null;
        if (header instanceof FixedHeader)
        {
            final FixedHeader fixedHeader = (FixedHeader) header;
            switch (fixedHeader.getFixedType())
            {
                // order id
                case FixedHeaderDataType.ORDER_ID:
                    returnType = new OrderIDFilterType(fixedHeader);
                    return returnType;
                // reference number
                case FixedHeaderDataType.REFERENCE:
                    returnType = new ReferenceNumberFilterType(fixedHeader);
                    return returnType;
                default:
                    break;
            }
        }

        if (header.hasLimitedValueSet())
        {
            String displayName;
            if (header instanceof FixedHeader)
            {
                final FixedHeader fixedHeader = (FixedHeader) header;
                // cartridge version headers are shown together with the namespace header name
                if (fixedHeader.getFixedType() == FixedHeaderDataType.VERSION)
                {
                    final FixedHeader namespace = FixedHeader.getFixedHeader(FixedHeaderDataType.NAMESPACE_DESCRIPTION);
                    // Shows the namespace and version names together, e.g. "N / V" when the
                    // namespace header displays N and the version header displays V.
                    displayName = namespace.getDisplayName() + " / " + header.getDisplayName();
                }
                else
                {
                    displayName = header.getDisplayName();
                }
            }
            else
            {
                displayName = header.getDisplayName();
            }
            returnType = new LookupFilterType(displayName, getValidHTMLOptionValuesWithNulls(header, userInfo, source), header);
        }
        else
        {
            returnType = new DataTypeFilterType(header.getDataType(), header, MetaDataManager.getMetaData().getDBTimeZone());
        }
        return returnType;
    }

    /**
     * Starts with a label object carrying the no-state id and then adds every other metadata
     * state. The metadata's own no-state entry is skipped, so the localized label takes its place
     * in the list.
     */
    private static Set<OrderState> getTargetOrderStateOptions()
    {
        Collection<OrderState> states = MetaDataManager.getMetaData().getOrderStates();
        // Sized to the source collection, which already counts the added label in place of the
        // skipped no-state entry.
        HashSet<OrderState> tweakedStates = new HashSet<OrderState>(states.size());
        NoStateOrderStateLabel replacementOrderState = new NoStateOrderStateLabel();
        tweakedStates.add(replacementOrderState);

        for(OrderState orderState : states)
        {
            if(orderState.getID() != OrderState.Type.NO_STATE)
            {
                tweakedStates.add(orderState);
            }
        }

        return tweakedStates;
    }

    /**
     * Option whose shown text is a resource key resolved for the caller's locale on each call. The
     * package-private constructor keeps creation inside this package.
     */
    public static class BasicHTMLOptionValue implements HTMLOptionValue
    {
        private final String value;
        private final String descriptionKey;

        BasicHTMLOptionValue(String value, String descriptionKey)
        {
            this.value = value;
            this.descriptionKey = descriptionKey;
        }

        public String getDescription(final Locale locale)
        {
            // An empty key is returned as it is, skipping the resource lookup.
            if (StringUtil.isEmpty(this.descriptionKey))
            {
                return this.descriptionKey;
            }
            else
            {
                return I18NResources.getText(this.descriptionKey, locale);
            }
        }

        public String getValue()
        {
            return value;
        }

        public String toString()
        {
            // Uses the JVM's default locale, so the logged text may differ from what a user sees.
            return "HTMLOptionValue: " + getDescription(Locale.getDefault()) + " : " + getValue();
        }
    }

    /**
     * Option with fixed text: getDescription ignores the locale and returns the stored description
     * as given.
     */
    public static class SimpleHTMLOptionValue implements HTMLOptionValue
    {
        private final String value;
        private final String description;

        SimpleHTMLOptionValue(String value, String description)
        {
            this.value = value;
            this.description = description;
        }

        public String getDescription(final Locale locale)
        {
            return this.description;
        }

        public String getValue()
        {
            return value;
        }

        public String toString()
        {
            return "HTMLOptionValue: " + getDescription(Locale.getDefault()) + " : " + getValue();
        }
    }

    /**
     * The purpose of this class is to allow the "no_state" orderstate to be displayed
     * with a localized "no state" text. Since this class does not look up the description from the
     * metadata, it will not affect retrieving the description for the no state in other places
     */
    private static class NoStateOrderStateLabel extends OrderStateImpl
    {
        /**
         * Fixed to 2L so that serialized forms stay compatible while this class's fields are
         * unchanged.
         */
        private static final long serialVersionUID = 2L;
        /**
         * Resource key used for the localized no-state text.
         */
        private static final String NO_STATE_DESCRIPTION = "orderstate.no_state.htmloptiontext";
        public NoStateOrderStateLabel()
        {
            // Built from the numeric value of NO_STATE, so the label carries the same id as the
            // state it stands in for.
            super(OrderState.Type.NO_STATE.value());
        }

        public String getDescription(final Locale locale)
        {
            // For the no-state id, the text comes from the resource key rather than from metadata;
            // any other id falls back to the inherited description.
            if (this.getID().equals(OrderState.Type.NO_STATE))
            {
                return I18NResources.getDescription(NO_STATE_DESCRIPTION, locale);
            }
            else
            {
                return super.getDescription(locale);
            }
        }
    }
}
