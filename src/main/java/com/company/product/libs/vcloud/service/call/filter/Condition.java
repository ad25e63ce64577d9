package com.company.product.libs.vcloud.service.call.filter;

/**
 * One condition of a query filter: field, operator and value, and how it joins the condition
 * before it (VcloudDirectorConstants.FILTER_CONDITION_OR or FILTER_CONDITION_AND).
 */
public class Condition {

    private final String field;
    private final String operator;
    private final String value;
    private final String join;

    public Condition(String field, String operator, String value, String join) {
        this.field = field;
        this.operator = operator;
        this.value = value;
        this.join = join;
    }

    public String getField() {
        return field;
    }

    public String getOperator() {
        return operator;
    }

    public String getValue() {
        return value;
    }

    public String getJoin() {
        return join;
    }

    /** The FIQL form, e.g. "id==urn:vcloud:vdc:1234". */
    @Override
    public String toString() {
        return field + operator + value;
    }
}
