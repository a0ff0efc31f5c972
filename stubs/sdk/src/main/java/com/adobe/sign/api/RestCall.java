/*
 * Stand-in for the e-signature service's Java SDK (see README, stubs/): only the members the
 * app calls, written from its callers.
 */
package com.adobe.sign.api;

import com.adobe.sign.utils.ApiClient;
import com.adobe.sign.utils.ApiException;
import com.adobe.sign.utils.Context;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

/**
 * One call of the REST API: the caller's headers (a value may be a list or a plain object) and
 * the ApiClient's default headers, an error status turned into ApiException.
 */
final class RestCall {
    static final Gson GSON = new Gson();

    private RestCall() {
    }

    @SuppressWarnings("rawtypes")
    static byte[] send(String method, String path, MultivaluedMap headers, String contentType, byte[] body)
            throws ApiException {
        ApiClient client = Context.getDefaultApiClient();
        if (client.getBasePath() == null) {
            throw new ApiException("SIGN_API_BASE_URL is not set");
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(client.getBasePath() + path).openConnection();
            conn.setRequestMethod(method);
            client.getDefaultHeaders().forEach(conn::setRequestProperty);
            if (headers != null) {
                for (Object item : headers.entrySet()) {
                    Map.Entry entry = (Map.Entry) item;
                    Object value = entry.getValue();
                    conn.setRequestProperty(String.valueOf(entry.getKey()), value instanceof List
                            ? String.join(",", ((List<?>) value).stream().map(String::valueOf).toArray(String[]::new))
                            : String.valueOf(value));
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                conn.getOutputStream().write(body);
            }
            int status = conn.getResponseCode();
            InputStream ins = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] answer = ins == null ? new byte[0] : ins.readAllBytes();
            if (status >= 400) {
                // The status code survives only inside the message text here, while the SDK's
                // ApiException keeps the code and the response body as separate fields.
                throw new ApiException(status + " " + new String(answer, StandardCharsets.UTF_8));
            }
            return answer;
        } catch (IOException e) {
            throw new ApiException(e.toString());
        }
    }

    static <T> T json(byte[] answer, Class<T> type) {
        return GSON.fromJson(new String(answer, StandardCharsets.UTF_8), type);
    }

    /**
     * A multipart/form-data body of text fields and one file part.
     */
    static byte[] multipart(String boundary, Map<String, String> fields, String fileField, String fileName,
            String mimeType, byte[] file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                    + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
                + fileName + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(file);
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }
}
