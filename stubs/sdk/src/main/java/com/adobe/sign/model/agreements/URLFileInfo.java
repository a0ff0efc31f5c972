/*
 * Stand-in for the e-signature service's Java SDK (see README, stubs/): only the members the
 * app calls, written from its callers.
 */
package com.adobe.sign.model.agreements;

public class URLFileInfo {
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }
}
