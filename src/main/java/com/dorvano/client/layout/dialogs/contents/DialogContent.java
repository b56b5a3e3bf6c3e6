/*
 * Base for every dialog content type, holding a list of operations and an integer timeout that
 * subclasses share through plain getters and setters.
 */
package com.dorvano.client.layout.dialogs.contents;

import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.core.operations.Operation;

import java.util.List;

public abstract class DialogContent extends AppObject {

    private List<Operation> _operations;
    /**
     * Stays 0 until setTimeout is called.
     */
    private int _timeout;

    public List<Operation> getOperations() {
        return _operations;
    }

    public void setOperations(List<Operation> operations) {
        _operations = operations;
    }

    public int getTimeout() {
        return _timeout;
    }

    public void setTimeout(int timeout) {
        _timeout = timeout;
    }

    public DialogContent() {
        super(false);
    }

}
