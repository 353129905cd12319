/*
 * Declares no members; implementers inherit the shared lookup tables through Tables.
 */
package com.bravotix;

public interface Resources extends Tables
{
}
