/*
 * Holds one customer attribute: who it belongs to, its key and value, a declared type, an action
 * and an added time. The declared type is stored separately from the value, and
 * getAttributeFormattedValue uses it to convert the value from its string form into the matching
 * Java type. Getters fill in defaults for unset state: STRING for the type, the NONE action, and
 * null for an added time of zero.
 */
package com.dorbevex.android.internal.attribute;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Model for the different attribute fields.
 *
 */
public class FAAttribute {

    private AttributeType attributeType;
    private String customerId;
    private String customerIdType;
    private String attributeKey;
    private Object attributeValue;
    /**
     * Starts as NONE, and the Action overload of setActionType maps null back to NONE, so
     * hasActionType is false until a real action is given.
     */
    private Action actionType = Action.NONE;
    /**
     * Zero stands for "not recorded"; getAddedTime turns it into null.
     */
    private long addedTime;

    public FAAttribute() {

    }

    public FAAttribute(String customerId, String customerIdType) {

        this.customerId = customerId;
        this.customerIdType = customerIdType;
    }

    public AttributeType getAttributeType() {
        // Reports a missing type as STRING, while getAttributeFormattedValue still treats a null
        // type as "return the value unchanged".
        return attributeType == null ? AttributeType.STRING : attributeType;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerIdType() {
        return customerIdType;
    }

    public void setCustomerIdType(String customerIdType) {
        this.customerIdType = customerIdType;
    }

    public String getAttributeKey() {
        return attributeKey;
    }

    public void setAttributeKey(String attributeKey) {
        this.attributeKey = attributeKey;
    }

    public Object getAttributeValue() {
        return this.attributeValue;
    }

    /**
     * Converts through String.valueOf, so a value of "42" with type LONG gives 42L; text that does
     * not parse throws NumberFormatException for the numeric types.
     */
    public Object getAttributeFormattedValue() {

        if (attributeValue == null || attributeType == null) {
            return  attributeValue;
        }

        if (attributeType == AttributeType.DOUBLE) {
            return Double.valueOf(String.valueOf(attributeValue));
        } else if (attributeType == AttributeType.LONG) {
            return Long.valueOf(String.valueOf(attributeValue));
        } else if (attributeType == AttributeType.INTEGER) {
            return Integer.valueOf(String.valueOf(attributeValue));
        } else if (attributeType == AttributeType.BOOLEAN) {
            // Boolean.valueOf yields true only for "true" in any letter case, so any other text
            // becomes false rather than failing.
            return Boolean.valueOf(String.valueOf(attributeValue));
        } else if (attributeType == AttributeType.FLOAT) {
            return Float.valueOf(String.valueOf(attributeValue));
        } else if (attributeType == AttributeType.BIG_DECIMAL) {
            return new BigDecimal(String.valueOf(attributeValue));
        }
        return attributeValue;
    }

    public void setAttributeValue(Object attributeValue) {
        this.attributeValue = attributeValue;
    }

    public String getActionType() {
        return actionType == null ? Action.NONE.action : actionType.action;
    }

    public void setActionType(String actionType) {
        this.actionType = Action.fromString(actionType);
    }

    public void setActionType(Action actionType) {
        this.actionType = actionType == null ? Action.NONE : actionType;
    }

    public boolean hasActionType() {
        return actionType != null && actionType != Action.NONE;
    }

    @Override
    public String toString() {
        return "FAAttribute {" +
                "id ='" + customerId + '\'' +
                ", id_type ='" + customerIdType + '\'' +
                ", key ='" + attributeKey + '\'' +
                ", value =" + attributeValue +
                ", action =" + actionType +
                '}';
    }
    public void setAttributeType(AttributeType attributeType) {
        if (attributeType == null) {
            this.attributeType = AttributeType.STRING;
        }
        this.attributeType = attributeType;
    }

    public void setAttributeType(String attributeType) {

        try {
            // Names must match the enum constants exactly; a null or unknown name throws inside
            // valueOf and falls back to STRING.
            this.attributeType = AttributeType.valueOf(attributeType);
        } catch (Exception e) {
            this.attributeType = AttributeType.STRING;
        }
    }

    /**
     * Is the attribute of type set?
     *
     * @return True or false depending on the action type
     */
    public boolean isSet() {
        // Reads the field directly, so a NONE or null action is never a set.
        return actionType == Action.SET_ADD || actionType == Action.SET_REMOVE;
    }

    public Date getAddedTime() {
        // Builds a new Date on each call, so callers cannot change the stored time through the
        // returned object.
        return addedTime == 0 ? null : new Date(addedTime);
    }

    public void setAddedTime(long addedTime) {
        this.addedTime = addedTime;
    }
}
