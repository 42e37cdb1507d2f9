/*
 * Mutable int holder whose equality and hash code follow the stored value, so changing the value
 * while it sits in a hash-based collection makes the entry unreachable by lookup.
 */
package com.quavaza.core;

public class IntValue {
    protected int value;

    public IntValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Requires exactly the same class, so a subclass instance never equals a plain IntValue.
        if (getClass() != o.getClass()) {
            return false;
        }
        IntValue other = (IntValue) o;
        if (value != other.value) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return value;
    }
}
