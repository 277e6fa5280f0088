/*
 * Wraps one HttpURLConnection per URL. Factory.createConnection opens it unconnected, and
 * addHeader sets request headers before execute connects. The response code, header fields and
 * body stream are read after that, and recycle disconnects it.
 */
package com.belvaza.downloader.connect;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request on HttpURLConnection; recycle() releases it.
 */
public class Connection {
    private final HttpURLConnection connection;

    private Connection(String url) throws IOException {
        // openConnection does no network I/O yet, so headers can still be added until execute.
        connection = (HttpURLConnection) new URL(url).openConnection();
    }

    public void addHeader(String name, String value) {
        connection.addRequestProperty(name, value);
    }

    public void execute() throws IOException {
        connection.connect();
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public String getResponseHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    public void recycle() {
        connection.disconnect();
    }

    public static class Factory {
        public Connection createConnection(String url) throws IOException {
            return new Connection(url);
        }
    }
}
