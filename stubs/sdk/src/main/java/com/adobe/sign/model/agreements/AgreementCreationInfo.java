/*
 * Stand-in for the e-signature service's Java SDK (see README, stubs/): only the members the
 * app calls, written from its callers.
 */
package com.adobe.sign.model.agreements;

public class AgreementCreationInfo {
    private DocumentCreationInfo documentCreationInfo;
    private InteractiveOptions options;

    public void setDocumentCreationInfo(DocumentCreationInfo documentCreationInfo) {
        this.documentCreationInfo = documentCreationInfo;
    }

    public void setOptions(InteractiveOptions options) {
        this.options = options;
    }
}
