/*
 * Empty marker type that only extends Tables and adds no members.
 */
package com.calnodor.font;

import com.bravotix.Tables;

public interface TextRenderable extends Tables {
	
}
