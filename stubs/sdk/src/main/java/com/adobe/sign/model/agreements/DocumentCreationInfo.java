/*
 * Stand-in for the e-signature service's Java SDK (see README, stubs/): only the members the
 * app calls, written from its callers.
 */
package com.adobe.sign.model.agreements;

import java.util.List;

/**
 * Has setters only, for just the fields the app sets.
 */
public class DocumentCreationInfo {
    public enum SignatureTypeEnum { ESIGN, WRITTEN }

    /**
     * The SDK's enum also has the SENDER_SIGNS_FIRST and SENDER_SIGNS_LAST flows.
     */
    public enum SignatureFlowEnum { SENDER_SIGNATURE_NOT_REQUIRED, SEQUENTIAL }

    private String name;
    private List<FileInfo> fileInfos;
    private List<RecipientSetInfo> recipientSetInfos;
    private SignatureTypeEnum signatureType;
    private SignatureFlowEnum signatureFlow;
    private ExternalId externalId;
    private String callbackInfo;
    private List<String> ccs;

    public void setName(String name) {
        this.name = name;
    }

    public void setFileInfos(List<FileInfo> fileInfos) {
        this.fileInfos = fileInfos;
    }

    public void setRecipientSetInfos(List<RecipientSetInfo> recipientSetInfos) {
        this.recipientSetInfos = recipientSetInfos;
    }

    public void setSignatureType(SignatureTypeEnum signatureType) {
        this.signatureType = signatureType;
    }

    public void setSignatureFlow(SignatureFlowEnum signatureFlow) {
        this.signatureFlow = signatureFlow;
    }

    public void setExternalId(ExternalId externalId) {
        this.externalId = externalId;
    }

    public void setCallbackInfo(String callbackInfo) {
        this.callbackInfo = callbackInfo;
    }

    public void setCcs(List<String> ccs) {
        this.ccs = ccs;
    }
}
