/*
 * Specializes SocketController for the customer side, deriving its socket URI from the base URI
 * and "fecliio" through URIs.buildURI and supplying customer emitter and receiver instances bound
 * to this controller.
 */
package com.dorvano.network.socket;

import android.net.Uri;

import com.dorvano.network.utilities.URIs;

public final class CustomerSocketController extends SocketController<CustomerSocketEmitter, CustomerSocketReceiver> {

    public CustomerSocketController(Uri baseURI) {
        super(URIs.buildURI(baseURI, "fecliio"));
    }

    @Override
    protected CustomerSocketEmitter newEmitter() {
        return new CustomerSocketEmitter(this);
    }

    @Override
    protected CustomerSocketReceiver newReceiver() {
        return new CustomerSocketReceiver(this);
    }

}
