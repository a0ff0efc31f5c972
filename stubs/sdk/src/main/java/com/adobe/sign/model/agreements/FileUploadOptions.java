/*
 * Stand-in for the e-signature service's Java SDK (see README, stubs/): only the members the
 * app calls, written from its callers.
 */
package com.adobe.sign.model.agreements;

public class FileUploadOptions {
    private Boolean libraryDocument;
    private Boolean localFile;
    private Boolean webConnectors;

    public void setLibraryDocument(Boolean libraryDocument) {
        this.libraryDocument = libraryDocument;
    }

    public void setLocalFile(Boolean localFile) {
        this.localFile = localFile;
    }

    public void setWebConnectors(Boolean webConnectors) {
        this.webConnectors = webConnectors;
    }
}
