/*
 * Works as an OkHttp interceptor: the decryptor consumes the raw body as a stream and returns the
 * plain text. That text becomes a new body under the response's own Content-Type, or
 * "application/json" when the header is missing or empty. A null decryptor is accepted by the
 * constructor and only fails later, when a successful response arrives.
 */
package com.valdator.banglatelevision.utils;

import android.text.TextUtils;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InputStream;

// Replaces the body of successful responses with its decrypted content.
public class DecryptingInterceptor implements Interceptor {

    private final Decryptor decryptor;

    public DecryptingInterceptor(Decryptor decryptor) {
        this.decryptor = decryptor;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // Responses failing isSuccessful are returned untouched and are never passed to the decryptor.
        if (response.isSuccessful()) {
            Response.Builder builder = response.newBuilder();
            String contentType = response.header("Content-Type");
            if (TextUtils.isEmpty(contentType)) {
                contentType = "application/json";
            }

            InputStream inputStream = response.body().byteStream();
            String decrypted = "";
            if (null != decryptor) {
                decrypted = decryptor.decrypt(inputStream);
            } else {
                // This throws inside intercept after the network call has already completed, so
                // the whole call fails instead of returning the undecrypted body.
                throw new IllegalArgumentException("No decryption strategy!");
            }
            ResponseBody body = ResponseBody.create(MediaType.parse(contentType), decrypted);
            builder.body(body);
            response = builder.build();
        }
        return response;
    }

    public interface Decryptor {
        String decrypt(final InputStream inputStream);
    }
}
