/*
 * Declares an empty public class with no fields or methods.
 */
package pl.fenrator.myfundpl20;

public class DataBindingTriggerClass {
}
