/*
 * Holds what entering a support queue returns: a company name and a count of available operators.
 * Both are set only by the constructor and read through getters.
 */
package com.dorvano.data;

import com.dorvano.roots.AppObject;

public class AssistanceEnterQueueData extends AppObject {

    public String getCompanyName() {
        return _companyName;
    }

    public int getNumberOfAvailableOperators() {
        return _numberOfAvailableOperators;
    }

    private String _companyName;
    private int _numberOfAvailableOperators;

    public AssistanceEnterQueueData(String companyName, int numberOfAvaibleOperators) {
        super(false);
        _companyName = companyName;
        _numberOfAvailableOperators = numberOfAvaibleOperators;
    }
}
