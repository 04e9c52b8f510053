/*
 * Lists the comparison operators a filter can name; the constants keep their lower-case spellings,
 * so name() yields those exact strings.
 */
package oracle.communications.ordermanagement.model.filter;

public enum FilterOperator {

  	equals,
    between,
    less_than,
    on_or_before,
    on_or_after,
    like,
    starts_with,
    ends_with,
    contains,
    not_equals, does_not_contains, before, after, greater_than,
    less_than_equals, greater_than_equals, in_the_past, in_the_next,
    in;
}
