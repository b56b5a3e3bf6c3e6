/*
 * An agreement fragment that also carries two public callbacks, one taking a CompanyAgreement and
 * one without arguments.
 */
package com.dorvano.client.layout.fragments.common;

import com.dorvano.data.agreements.CompanyAgreement;
import com.jackfelle.jfkit.data.Blocks;

public class CompanyAgreementFragment extends AgreementFragment {
    
    public Blocks.SuccessBlock<CompanyAgreement> acceptBlock;
    public Blocks.Block refuseBlock;
    
    public CompanyAgreementFragment() {
    }
}
