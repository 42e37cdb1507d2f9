package com.quavaza.core;

/**
 * InPlaceSorter sets keys on reused instances before each compareTo call.
 */
public interface KeyedComparable extends Comparable {

    /**Set the key used for comparison.*/
    void setKey(int key);

    int getKey();

}
