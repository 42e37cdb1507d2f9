package com.quavaza.core;

/**
 * Marker interface.
 */
public interface ValueTag { }
