/*
 * Gives the expert side its own type with only the shared fragment slots.
 */
package com.dorvano.client.layout.fragments;

public class ExpertActivityFragments extends ActivityFragments {
}
