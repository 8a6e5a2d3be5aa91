package com.aldenor.orpheodroidmodel.tourml.extended;

/**
 * A content server; its URI is the base that tour paths are appended to.
 */
public class Server {

    private String uri;

    /**
     * BootActivity appends "applications/<id>.xml" directly, so the uri must end with "/".
     */
    public Server(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
