/*
 * Stand-in for the e-signature service's Java SDK (see README, stubs/): only the members the
 * app calls, written from its callers.
 */
package com.adobe.sign.model.agreements;

public class FileInfo {
    private String transientDocumentId;
    private URLFileInfo documentURL;

    public void setTransientDocumentId(String transientDocumentId) {
        this.transientDocumentId = transientDocumentId;
    }

    public void setDocumentURL(URLFileInfo documentURL) {
        this.documentURL = documentURL;
    }
}
