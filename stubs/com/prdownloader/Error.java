// Stand-in for the PRDownloader library (not served): why a download failed.
package com.prdownloader;

public class Error {
    private final String serverErrorMessage;

    public Error(String serverErrorMessage) {
        this.serverErrorMessage = serverErrorMessage;
    }

    public String getServerErrorMessage() {
        return serverErrorMessage;
    }
}
