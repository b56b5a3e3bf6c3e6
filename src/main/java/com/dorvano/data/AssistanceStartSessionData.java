/*
 * Pairs the company agreement with the expert peer when an assistance session starts. Both fields
 * are final and are stored as given by the constructor.
 */
package com.dorvano.data;

import com.dorvano.data.agreements.CompanyAgreement;
import com.dorvano.roots.AppObject;

public class AssistanceStartSessionData extends AppObject {
    ////////////
    // Fields //
    ////////////
    
    public final CompanyAgreement agreement;
    public final Peer expert;
    
    /////////////////////////////
    // Specialized Constructor //
    /////////////////////////////
    
    public AssistanceStartSessionData(CompanyAgreement agreement, Peer expert) {
        super(false);
        
        ///////////
        // State //
        ///////////
        
        this.agreement = agreement;
        this.expert = expert;
    }
}
