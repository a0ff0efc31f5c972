/*
 * Stand-in for the e-signature service's Java SDK (see README, stubs/): only the members the
 * app calls, written from its callers.
 */
package com.adobe.sign.api;

import com.adobe.sign.model.transientDocuments.TransientDocumentResponse;
import com.adobe.sign.utils.ApiException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.MultivaluedMap;

public class TransientDocumentsApi {

    @SuppressWarnings("rawtypes")
    public TransientDocumentResponse createTransientDocument(MultivaluedMap headers, String fileName, File file,
            String mimeType) throws ApiException {
        String boundary = "----" + UUID.randomUUID();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("File-Name", fileName);
        fields.put("Mime-Type", mimeType);
        byte[] body;
        try {
            body = RestCall.multipart(boundary, fields, "File", fileName, mimeType, Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new ApiException(e.toString());
        }
        return RestCall.json(RestCall.send("POST", "/transientDocuments", headers,
                "multipart/form-data; boundary=" + boundary, body), TransientDocumentResponse.class);
    }
}
