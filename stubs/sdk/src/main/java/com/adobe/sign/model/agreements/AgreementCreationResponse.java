/*
 * Stand-in for the e-signature service's Java SDK (see README, stubs/): only the members the
 * app calls, written from its callers.
 */
package com.adobe.sign.model.agreements;

public class AgreementCreationResponse {
    private String agreementId;
    private String embeddedCode;

    public String getAgreementId() {
        return agreementId;
    }

    public String getEmbeddedCode() {
        return embeddedCode;
    }
}
