/*
 * Specializes SocketController for the expert side, deriving its socket URI from the base URI and
 * "feopeio" through URIs.buildURI and supplying expert emitter and receiver instances bound to
 * this controller.
 */
package com.dorvano.network.socket;

import android.net.Uri;

import com.dorvano.network.utilities.URIs;

public final class ExpertSocketController extends SocketController<ExpertSocketEmitter, ExpertSocketReceiver> {

    public ExpertSocketController(Uri baseURI) {
        super(URIs.buildURI(baseURI, "feopeio"));
    }

    @Override
    protected ExpertSocketEmitter newEmitter() {
        return new ExpertSocketEmitter(this);
    }

    @Override
    protected ExpertSocketReceiver newReceiver() {
        return new ExpertSocketReceiver(this);
    }

}
