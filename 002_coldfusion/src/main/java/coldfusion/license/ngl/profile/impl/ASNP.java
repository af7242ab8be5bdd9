/*
 * Jackson bean for a licence profile that skips unknown JSON fields. On each call,
 * getPayloadObject decodes the payload with EncoderDecoder and parses it as an ASNPPayload.
 */
package coldfusion.license.ngl.profile.impl;

import coldfusion.license.ngl.security.EncoderDecoder;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A licence profile: its payload (base64url-encoded JSON of an ASNPPayload) and the user's email.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ASNP {

    private String payload;
    private String emailId;

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    /** The decoded payload. */
    @JsonIgnore
    public ASNPPayload getPayloadObject() {
        // @JsonIgnore keeps payloadObject out of the JSON written for this bean. A fresh
        // ObjectMapper parses on every call, and parse errors surface as UncheckedIOException, so
        // callers need not handle a checked exception.
        try {
            return new ObjectMapper().readValue(EncoderDecoder.decode(payload), ASNPPayload.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
