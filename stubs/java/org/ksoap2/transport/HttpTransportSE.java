// Stand-in for ksoap2-android's HttpTransportSE: POSTs the envelope as SOAP 1.2 over HTTP and reads the answer.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {
    private static final int TIMEOUT = 20000;
    private final String url;
    public boolean debug;  // accepted for callers; no dumps are kept

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        SoapSerializationEnvelope soap = (SoapSerializationEnvelope) envelope;
        byte[] request = soap.createRequestData();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                try (InputStream error = connection.getErrorStream()) {
                    if (error != null)
                        soap.parse(error);
                } catch (SoapFault fault) {
                    throw fault;
                } catch (IOException notSoap) {
                }
                // A failed status that is not a SOAP fault gives a plain IOException in this stub;
                // ksoap2 throws its HttpResponseException, which also carries the status code.
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                soap.parse(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
