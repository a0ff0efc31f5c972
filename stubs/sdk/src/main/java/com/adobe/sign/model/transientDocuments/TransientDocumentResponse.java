/*
 * Stand-in for the e-signature service's Java SDK (see README, stubs/): only the members the
 * app calls, written from its callers.
 */
package com.adobe.sign.model.transientDocuments;

public class TransientDocumentResponse {
    private String transientDocumentId;

    public String getTransientDocumentId() {
        return transientDocumentId;
    }
}
