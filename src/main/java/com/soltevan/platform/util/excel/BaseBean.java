/*
 * Empty abstract type with no members; subclasses get no fields or methods from it.
 */
package com.soltevan.platform.util.excel;

public abstract class BaseBean
{
}
