/*
 * Stand-in for RestStorageService of the OBS SDK (com.obs.services), the maker's SDK, which is not
 * used here: only performRequest, the member that the OBS plug-in hooks; it sends the request with
 * OkHttp, as the SDK does (the parameters, the bucket name and the two flags play no part here).
 */
package com.obs.services.internal;

import java.io.IOException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RestStorageService {

    private final OkHttpClient httpClient = new OkHttpClient();

    public Response performRequest(Request request, Map<String, String> requestParameters, String bucketName,
            boolean doSignature, boolean isOEF) throws IOException {
        return httpClient.newCall(request).execute();
    }
}
