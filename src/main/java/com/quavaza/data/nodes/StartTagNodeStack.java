package com.quavaza.data.nodes;

/**
 * the open start tags, outermost first. equal stacks hold equal start tags.
 */
public class StartTagNodeStack extends java.util.Stack
{
	//serialVersionUID
	private static final long serialVersionUID = -2430963880785513172L;
}
