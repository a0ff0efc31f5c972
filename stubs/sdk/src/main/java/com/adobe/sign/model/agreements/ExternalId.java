/*
 * Stand-in for the e-signature service's Java SDK (see README, stubs/): only the members the
 * app calls, written from its callers.
 */
package com.adobe.sign.model.agreements;

public class ExternalId {
    private String id;

    public void setId(String id) {
        this.id = id;
    }
}
