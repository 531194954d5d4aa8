/*
 * An empty public class; it declares no fields, constructors or methods.
 */
package ai.obderel.app;

public class DataBindingTriggerClass {
}
