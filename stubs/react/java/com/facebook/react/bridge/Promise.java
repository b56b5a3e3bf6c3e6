// Stand-in for the outside library React Native (com.facebook.react:react-android): no JavaScript engine runs here;
// the JavaScript promise a native method settles.
package com.facebook.react.bridge;

public interface Promise {

    void resolve(Object value);

    /**
     * React Native's promise also has reject overloads that take a code and a message.
     */
    void reject(Throwable throwable);
}
