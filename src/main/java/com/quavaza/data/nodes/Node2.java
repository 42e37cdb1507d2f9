package com.quavaza.data.nodes;

/**
 * a node of resource content: a start tag, an end tag or a piece of text.
 */
public abstract class Node2
{
}
