package com.valdator.banglatelevision.utils;

import android.text.TextUtils;

import e.c0;
import e.d0;
import e.u;
import e.v;

import java.io.IOException;
import java.io.InputStream;

// Replaces the body of successful responses with its decrypted content.
public class DecryptingInterceptor implements u {

    /**
     * May be null; that is only detected when a response is rewritten.
     */
    private final Decryptor decryptor;

    public DecryptingInterceptor(Decryptor decryptor) {
        this.decryptor = decryptor;
    }

    @Override
    public c0 a(a_2 chain) throws IOException {
        c0 response = chain.c(chain.f());
        // Responses failing j0 are returned untouched and are never passed to the decryptor.
        if (response.j0()) {
            c0.a_2 builder = response.s0();
            String contentType = response.V("Content-Type");
            // A missing or empty Content-Type falls back to JSON, so the new body always gets a
            // media type.
            if (TextUtils.isEmpty(contentType)) {
                contentType = "application/json";
            }

            InputStream inputStream = response.i().i();
            String decrypted = "";
            // A null decryptor throws here on the first rewritten response, not in the
            // constructor.
            if (null != decryptor) {
                decrypted = decryptor.decrypt(inputStream);
            } else {
                throw new IllegalArgumentException("No decryption strategy!");
            }
            // The decrypted text becomes the whole new body, keeping the original or fallback
            // content type.
            d0 body = d0.a0(v.d(contentType), decrypted);
            builder.b(body);
            response = builder.c();
        }
        return response;
    }

    /**
     * Receives the raw response body stream and returns its plain-text form.
     */
    public interface Decryptor {
        String decrypt(final InputStream inputStream);
    }
}
