/*
 * Created once by Iristick's static block; inherits every default answer unchanged.
 */
package com.dorvano.iristick;

class IristickImplementation extends Iristick.Implementation {

    public IristickImplementation() {

    }
}
