/*
 * Stand-in for the e-signature service's Java SDK (see README, stubs/): only the members the
 * app calls, written from its callers.
 */
package com.adobe.sign.model.agreements;

public class InteractiveOptions {
    private Boolean sendThroughWeb;
    private Boolean authoringRequested;
    private Boolean autoLoginUser;
    private Boolean noChrome;
    private SendThroughWebOptions sendThroughWebOptions;

    public void setSendThroughWeb(Boolean sendThroughWeb) {
        this.sendThroughWeb = sendThroughWeb;
    }

    public void setAuthoringRequested(Boolean authoringRequested) {
        this.authoringRequested = authoringRequested;
    }

    public void setAutoLoginUser(Boolean autoLoginUser) {
        this.autoLoginUser = autoLoginUser;
    }

    public void setNoChrome(Boolean noChrome) {
        this.noChrome = noChrome;
    }

    public void setSendThroughWebOptions(SendThroughWebOptions sendThroughWebOptions) {
        this.sendThroughWebOptions = sendThroughWebOptions;
    }
}
