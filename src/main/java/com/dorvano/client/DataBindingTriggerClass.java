/*
 * Declares an empty public class with no fields or methods.
 */
package com.dorvano.client;

public class DataBindingTriggerClass {

}
