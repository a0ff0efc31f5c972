/*
 * Stand-in for the e-signature service's Java SDK (see README, stubs/): only the members the
 * app calls, written from its callers.
 */
package com.adobe.sign.api;

import com.adobe.sign.model.agreements.AgreementCreationInfo;
import com.adobe.sign.model.agreements.AgreementCreationResponse;
import com.adobe.sign.utils.ApiException;

import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Holds two calls only, unlike the SDK's AgreementsApi, which covers the other agreements
 * endpoints too.
 */
public class AgreementsApi {

    @SuppressWarnings("rawtypes")
    public AgreementCreationResponse createAgreement(MultivaluedMap headers, AgreementCreationInfo agreementCreationInfo)
            throws ApiException {
        byte[] body = RestCall.GSON.toJson(agreementCreationInfo).getBytes(StandardCharsets.UTF_8);
        return RestCall.json(RestCall.send("POST", "/agreements", headers, "application/json", body),
                AgreementCreationResponse.class);
    }

    @SuppressWarnings("rawtypes")
    public byte[] getDocument(MultivaluedMap headers, String agreementId, String documentId) throws ApiException {
        return RestCall.send("GET", "/agreements/" + agreementId + "/documents/" + documentId, headers, null, null);
    }
}
