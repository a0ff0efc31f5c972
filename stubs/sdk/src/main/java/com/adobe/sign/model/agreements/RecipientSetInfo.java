/*
 * Stand-in for the e-signature service's Java SDK (see README, stubs/): only the members the
 * app calls, written from its callers.
 */
package com.adobe.sign.model.agreements;

import java.util.List;

public class RecipientSetInfo {
    public enum RecipientSetRoleEnum { SIGNER, APPROVER }

    private List<RecipientInfo> recipientSetMemberInfos;
    private RecipientSetRoleEnum recipientSetRole;
    private Integer signingOrder;

    public void setRecipientSetMemberInfos(List<RecipientInfo> recipientSetMemberInfos) {
        this.recipientSetMemberInfos = recipientSetMemberInfos;
    }

    public void setRecipientSetRole(RecipientSetRoleEnum recipientSetRole) {
        this.recipientSetRole = recipientSetRole;
    }

    public void setSigningOrder(Integer signingOrder) {
        this.signingOrder = signingOrder;
    }
}
