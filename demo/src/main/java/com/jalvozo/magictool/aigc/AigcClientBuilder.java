package com.jalvozo.magictool.aigc;

/**
 * The credentials the chat client presents to the chat service.
 */
public class AigcClientBuilder {
    private String clientId;
    private String clientSecret;

    public AigcClientBuilder withClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public AigcClientBuilder withClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
