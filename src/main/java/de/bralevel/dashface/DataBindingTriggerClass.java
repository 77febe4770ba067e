/*
 * Declares an empty public class with no fields or methods.
 */
package de.bralevel.dashface;

public class DataBindingTriggerClass
{
}
