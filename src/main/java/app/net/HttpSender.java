/*
 * Sends a POST described by a RequestParams and returns a SendResult whose code is 0 on success,
 * negative for local failures, or the HTTP status for other responses. Before the loop it builds
 * an ordered address list: resolved addresses first (capped at maxRetries), then the request's own
 * host on each configured port. With a proxy, the list is just the proxy domain. Each attempt uses
 * a fresh DefaultHttpClient, records the outcome in a ReportEvent, and may start a ReportTask
 * thread when sampling allows. The samplingSource and sampleRate fields are shared by all calls on
 * one instance, which is why shouldSample is synchronized.
 */
package app.net;

import android.text.TextUtils;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MalformedChunkCodingException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class HttpSender {
    /**
     * Rate last picked by shouldSample for a result code, written only while holding that method's
     * lock.
     */
    private Byte sampleRate;
    /**
     * Replaced on each call whose HostResolver.obtain succeeds; when obtain throws, the value from
     * an earlier call stays and shouldSample keeps using it.
     */
    private SamplingSource samplingSource;

    /**
     * Delegates to newRequest, so a malformed URL surfaces as RequestException before anything is
     * sent.
     */
    public static RequestParams prepareRequest(String url, byte[] payload) throws RequestException {
        return HttpSender.newRequest(url, payload);
    }

    /**
     * Runs the whole retry loop on the calling thread and blocks until a result is returned.
     */
    public final SendResult send(RequestParams requestParams) {
        SenderLog.info();
        return this.sendWithRetry(requestParams);
    }

    /**
     * Posts the request, trying the resolved addresses before the request's own host,
     * retrying on failure and following redirects when allowed.
     */
    private SendResult sendWithRetry(RequestParams params) {
        // Start of the whole call, used both for the totalTimeout check and for totalTime in every
        // report.
        long start = System.currentTimeMillis();
        SamplingSource source = null;
        try {
            // If obtain throws, source stays null, so no resolved addresses are used and only the
            // request's own host is tried.
            source = HostResolver.obtain(SdkConfig.getContext(), SdkConfig.getAppId(), SdkConfig.getDeviceId(), SdkConfig.getChannel());
            this.samplingSource = source;
        } catch (ResolveException exception) {
            exception.printStackTrace();
        }
        // Stays empty unless the lookup returned an answer; the same value goes to every
        // ReportTask of this call.
        String serial = "";
        int resolvedCount;
        List<HostPort> hostList = new ArrayList<HostPort>();
        List<HostPort> resolvedHosts = new ArrayList<HostPort>();
        // Under a proxy no lookup is done; the single entry uses port -1, which later yields a URL
        // without a port.
        if (!NetStatus.useProxy) {
            if (source != null) {
                SenderLog.info();
                DnsRecord.DnsAnswer dnsAnswer = source.lookup(params.host);
                if (dnsAnswer != null) {
                    resolvedHosts = dnsAnswer.addresses;
                    serial = dnsAnswer.serial;
                }
                if (resolvedHosts != null && resolvedHosts.size() > 0) {
                    hostList.addAll(resolvedHosts);
                    // Keeps at most maxRetries resolved entries, e.g. 5 resolved with maxRetries 3
                    // keeps the first 3, so resolvedCount is 3.
                    if (hostList.size() > params.maxRetries) {
                        hostList = hostList.subList(0, params.maxRetries);
                    }
                    // The first resolvedCount list positions are resolved addresses; only attempts
                    // landing there send the Host override headers.
                    resolvedCount = hostList.size();
                } else {
                    resolvedCount = 0;
                }
            } else {
                resolvedCount = 0;
            }
            // One entry per port is appended after the resolved ones, e.g. 2 resolved plus ports
            // {80, 8080} gives a list of 4; with no ports, port 80 is used.
            int[] ports = params.ports;
            if (ports != null && ports.length > 0) {
                for (int port : ports) {
                    hostList.add(new HostPort(params.host, port));
                }
            } else {
                hostList.add(new HostPort(params.host, 80));
            }
            for (HostPort hostPort : hostList) {
                SenderLog.debug();
            }
        } else {
            hostList.add(new HostPort(params.domain, -1));
            resolvedCount = 0;
        }

        // Fixed once the list is built; used as the modulus so attempts wrap around the list.
        int hostCount = hostList.size();
        params.addHeader("Halley-sdk", "sdk:" + SdkConfig.getSdkVersion() + "key:" + params.key);
        SendResult sendResult = new SendResult();
        int hostIndex = 0;
        String location = null;
        int redirectCount = 0;
        // Runs at most maxRetries + 1 counted attempts, because redirect hops do not advance
        // hostIndex. For example, maxRetries 2 with a list of 2 tries positions 0, 1, 0.
        while (hostIndex <= params.maxRetries) {
            long attemptStart = System.currentTimeMillis();
            // Clears the previous attempt's fields so a failed retry cannot return stale data;
            // totalTime is always overwritten in the finally block.
            sendResult.code = 0;
            sendResult.executeTime = 0;
            sendResult.readTime = 0;
            sendResult.response = null;
            sendResult.body = null;
            ReportEvent reportEvent = new ReportEvent();
            NetStatus.refresh();
            // Going offline ends the whole call at once with -4 and skips the remaining attempts.
            // This early report passes resolved and isFinal as false.
            if (!NetStatus.isNetworkAvailable()) {
                sendResult.code = -4;
                reportEvent.url = params.url;
                reportEvent.key = params.key;
                reportEvent.attempt = hostIndex;
                reportEvent.message = "Network unable before request";
                reportEvent.code = -4;
                if (params.reportEnabled && this.shouldSample(sendResult.code, reportEvent)) {
                    new Thread(new ReportTask(this, reportEvent, false, serial, false)).start();
                }
                return sendResult;
            }
            // True only for the last counted attempt, until a 200 response sets it as well.
            boolean isFinal = hostIndex == params.maxRetries;
            boolean resolved = false;
            DefaultHttpClient defaultHttpClient = null;
            try {
                int hostPos = hostIndex % hostCount;
                // A resolved address is contacted directly, so the domain is sent in Host and
                // x-tx-host headers.
                if (hostPos < resolvedCount) {
                    resolved = true;
                    params.addHeader("Host", params.domain);
                    params.addHeader("x-tx-host", params.domain);
                }
                HostPort hostPort = hostList.get(hostPos);
                // past the time limit only the last address is tried
                if (System.currentTimeMillis() - start > params.totalTimeout) {
                    // The last entry is always the request's own host on its last port, or the
                    // proxy domain, since those are appended after any resolved addresses.
                    hostPort = hostList.get(hostList.size() - 1);
                }
                reportEvent.hostPort = hostPort;

                String urlString;
                // Non-empty only when the previous pass got a redirect with a Location header.
                if (TextUtils.isEmpty(location)) {
                    // A host that already carries the scheme gets the port appended directly; port
                    // -1 means the URL has no port.
                    if (hostPort.host.toLowerCase().startsWith("http://")) {
                        if (hostPort.port != -1) {
                            urlString = hostPort.host + ":" + hostPort.port;
                        } else {
                            urlString = hostPort.host;
                        }
                    } else if (hostPort.port != -1) {
                        urlString = "http://" + hostPort.host + ":" + hostPort.port;
                    } else {
                        urlString = "http://" + hostPort.host;
                    }
                    String path = params.path;
                    if (!TextUtils.isEmpty(path)) {
                        if (path.startsWith("/")) {
                            urlString += path;
                        } else {
                            urlString += "/" + path;
                        }
                    }
                    reportEvent.redirected = false;
                } else {
                    reportEvent.redirected = true;
                    urlString = location;
                    // Cleared so that the next pass rebuilds the URL from the address list, unless
                    // a new redirect sets it again.
                    location = null;
                }
                reportEvent.url = urlString;
                SenderLog.debug();
                HttpPost httpPost = new HttpPost(urlString);
                Map<String, String> headersMap = new HashMap<String, String>();
                headersMap.putAll(params.headers);
                // On the first hop, a proxy gets X-Online-Host set to the request domain.
                if (headersMap.size() > 0 && !reportEvent.redirected) {
                    for (String headMapKey : headersMap.keySet()) {
                        httpPost.setHeader(headMapKey, headersMap.get(headMapKey));
                    }
                    if (NetStatus.useProxy) {
                        httpPost.setHeader("X-Online-Host", params.domain);
                    }
                }
                // On redirect hops, X-Online-Host is taken from the redirect URL's host instead of
                // the original domain.
                if (reportEvent.redirected) {
                    for (String headersKey : headersMap.keySet()) {
                        httpPost.setHeader(headersKey, headersMap.get(headersKey));
                    }
                    if (NetStatus.useProxy) {
                        httpPost.setHeader("X-Online-Host", UrlUtils.getHost(urlString));
                    }
                }
                byte[] dataArray = params.body;
                if (dataArray != null && dataArray.length > 0) {
                    httpPost.setEntity(new ByteArrayEntity(dataArray));
                }
                SenderLog.debug();
                // Automatic redirects are turned off so that 3xx responses reach the loop, which
                // counts the hops and rewrites the headers itself.
                BasicHttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, params.connectTimeout);
                HttpConnectionParams.setSoTimeout(httpParams, params.socketTimeout);
                HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
                HttpClientParams.setRedirecting(httpParams, false);
                defaultHttpClient = new DefaultHttpClient(httpParams);
                NetStatus.applyProxy(defaultHttpClient);

                // executeTime covers only execute(), not the URL building or the body read.
                long executeStart = System.currentTimeMillis();
                HttpResponse httpResponse = defaultHttpClient.execute(httpPost);
                sendResult.executeTime = (int) (System.currentTimeMillis() - executeStart);
                SenderLog.debug();
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                sendResult.response = httpResponse;
                reportEvent.executeTime = sendResult.executeTime;
                if (statusCode == HttpStatus.SC_OK) {
                    InputStream inputStream = httpResponse.getEntity().getContent();
                    // a received 200 response is reported as final
                    isFinal = true;
                    // With readResponse off, the entity stream is left unread and open in
                    // sendResult.response for the caller; the finally block then skips the
                    // shutdown.
                    if (!params.readResponse) {
                        SenderLog.info();
                        sendResult.code = 0;
                    } else {
                        int buffSize = params.bufferSize;
                        byte[] buffer;
                        try {
                            // Returning here still runs the finally block, which advances the
                            // attempt, reports -8 and shuts down the client.
                            buffer = new byte[buffSize];
                        } catch (OutOfMemoryError outOfMemoryError) {
                            outOfMemoryError.printStackTrace();
                            try {
                                inputStream.close();
                            } catch (Exception closeException) {
                                closeException.printStackTrace();
                            }
                            sendResult.code = -8;
                            reportEvent.message = "OutOfMemory buffSize:" + buffSize;
                            reportEvent.responseSize = buffSize;
                            return sendResult;
                        }
                        long readStart = System.currentTimeMillis();
                        int bytesSize = 0;
                        // Reads until EOF or until the buffer is full, e.g. buffSize 1024 with a
                        // 300-byte body ends with bytesSize 300.
                        while (bytesSize < buffSize) {
                            int read = inputStream.read(buffer, bytesSize, buffSize - bytesSize);
                            if (read == -1) {
                                break;
                            }
                            bytesSize += read;
                        }
                        sendResult.readTime = (int) (System.currentTimeMillis() - readStart);
                        reportEvent.readTime = sendResult.readTime;
                        SenderLog.debug();
                        reportEvent.responseSize = bytesSize;
                        // A body of exactly buffSize bytes also lands here as -1, since a full
                        // buffer cannot be told apart from a truncated one.
                        if (bytesSize >= buffSize) {
                            // the buffer is full, so the body is reported as an error
                            sendResult.code = -1;
                            reportEvent.message = new String(buffer);
                        } else if (bytesSize != 0) {
                            try {
                                // Copies into an array trimmed to the bytes actually read.
                                sendResult.body = new byte[bytesSize];
                            } catch (OutOfMemoryError outOfMemoryError) {
                                outOfMemoryError.printStackTrace();
                                try {
                                    inputStream.close();
                                } catch (Exception closeException) {
                                    closeException.printStackTrace();
                                }
                                sendResult.code = -8;
                                reportEvent.message = "OutOfMemory buffSize:" + buffSize;
                                return sendResult;
                            }
                            System.arraycopy(buffer, 0, sendResult.body, 0, bytesSize);
                            sendResult.code = 0;
                        } else {
                            // A 200 response with an empty body gets -2 and is retried.
                            sendResult.code = -2;
                        }
                        try {
                            inputStream.close();
                        } catch (Exception closeException) {
                            closeException.printStackTrace();
                        }
                    }
                    // Only code 0 returns; -1 and -2 fall through to the next attempt, although
                    // this report already marks the attempt final.
                    if (sendResult.code == 0) {
                        return sendResult;
                    }
                } else if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY
                        || statusCode == HttpStatus.SC_SEE_OTHER || statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
                    // Handles 301, 302, 303 and 307.
                    Header header = httpResponse.getFirstHeader("location");
                    if (header == null) {
                        SenderLog.warn();
                    } else {
                        location = header.getValue();
                        SenderLog.info();
                    }
                    if (!TextUtils.isEmpty(location)) {
                        // With following disabled, the call returns code 0 and the 3xx response.
                        // When readResponse is also off, the finally block leaves the client open.
                        if (!params.followRedirects) {
                            SenderLog.info();
                            return sendResult;
                        }
                    } else {
                        // A redirect without a Location header counts as a failed attempt with -6.
                        sendResult.code = -6;
                        location = null;
                    }
                } else {
                    // Any other status becomes the code, e.g. 500 gives 500, and the next attempt
                    // follows.
                    sendResult.code = statusCode;
                }
            } catch (Exception exception) {
                SenderLog.error();
                reportEvent.exceptionName = exception.getClass().getSimpleName();
                reportEvent.message = UrlUtils.getStackTrace(exception);
                // Connectivity is checked before the exception type, so any failure while offline
                // is -4, and a failure while unreachable is -17.
                if (!NetStatus.isNetworkAvailable()) {
                    sendResult.code = -4;
                } else if (!NetworkUtil.isReachable()) {
                    sendResult.code = -17;
                } else {
                    // HttpHostConnectException is a SocketException subclass, so it must be tested
                    // before SocketException or it would map to -12. Exceptions not listed map to
                    // -3.
                    sendResult.code = exception instanceof ConnectTimeoutException ? -10
                            : exception instanceof SocketTimeoutException ? -11
                            : exception instanceof HttpHostConnectException ? -15
                            : exception instanceof SocketException ? -12
                            : exception instanceof NoHttpResponseException ? -13
                            : exception instanceof UnknownHostException ? -14
                            : exception instanceof IllegalArgumentException ? -16
                            : exception instanceof MalformedChunkCodingException ? -9 : -3;
                }
            } finally {
                reportEvent.attempt = hostIndex;
                // a pending redirect keeps the same attempt, up to 6 redirects
                if (TextUtils.isEmpty(location)) {
                    hostIndex++;
                    redirectCount = 0;
                } else if (++redirectCount > 6) {
                    hostIndex++;
                    sendResult.code = -5;
                    redirectCount = 0;
                    location = null;
                }
                // Time since the call began, so later attempts report growing totals.
                sendResult.totalTime = (int) (System.currentTimeMillis() - start);
                reportEvent.code = sendResult.code;
                reportEvent.key = params.key;
                reportEvent.host = params.host;
                reportEvent.totalTime = sendResult.totalTime;
                reportEvent.attemptTime = (int) (System.currentTimeMillis() - attemptStart);
                reportEvent.location = location;
                reportEvent.requestSize = params.body != null ? params.body.length : 0L;
                // Each attempt replaces the event stored on params, so after the loop it holds the
                // last attempt's event.
                params.setReportEvent(reportEvent);
                // Each attempt that passes sampling starts its own reporting thread, so one call
                // can start several.
                if (params.reportEnabled && this.shouldSample(sendResult.code, reportEvent)) {
                    new Thread(new ReportTask(this, reportEvent, resolved, serial, isFinal)).start();
                }
                // The connection manager is shut down unless the attempt succeeded with the
                // response left unread. In that case the caller still owns the open entity stream.
                // A redirect hop that is followed is not such a success.
                if (defaultHttpClient != null && (params.readResponse || sendResult.code != 0
                        || (params.followRedirects && !TextUtils.isEmpty(location)))) {
                    defaultHttpClient.getConnectionManager().shutdown();
                }
            }
        }
        // Reached only after every counted attempt failed; the result carries the last attempt's
        // code.
        return sendResult;
    }

    /**
     * Returns true when there is no sampling source or no rate table. Otherwise it looks up the
     * rate for this code, falling back to defaultRate, and returns false when a draw in [0, 100)
     * exceeds it.
     */
    private synchronized boolean shouldSample(int code, ReportEvent reportEvent) {
        if (this.samplingSource == null) {
            return true;
        }
        SamplingRule samplingRule = this.samplingSource.getSamplingRule();
        if (samplingRule != null && samplingRule.rates != null) {
            // The rate is kept in a field as well as being returned through reportEvent. Threads
            // that call send concurrently share that field, so they take turns here.
            this.sampleRate = samplingRule.rates.get(code);
            if (this.sampleRate == null) {
                this.sampleRate = (byte) samplingRule.defaultRate;
            }
            if (reportEvent != null) {
                reportEvent.sampleRate = this.sampleRate;
            }
            // For example, a rate of 30 passes when the draw is at most 30, about 30 percent of
            // the time, while a rate of 100 always passes.
            if (Math.random() * 100.0 > this.sampleRate) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses the normalized URL into host, a single port, and path. getPort returns -1 for a URL
     * without an explicit port, so attempts then omit the port.
     */
    private static RequestParams newRequest(String url, byte[] requestContent) throws RequestException {

        try {
            URL parsedUrl = new URL(UrlUtils.normalize(url));
            int[] portList = new int[]{parsedUrl.getPort()};
            RequestParams requestParams = new RequestParams(parsedUrl.getHost(), portList);

            // getFile keeps the query string along with the path.
            requestParams.path = parsedUrl.getFile();
            requestParams.body = requestContent;
            // Stores the caller's URL as given, not the normalized form; reports and the offline
            // path use it.
            requestParams.url = url;
            return requestParams;
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            // The message repeats the input URL so that the caller can see which string failed to
            // parse.
            throw new RequestException("url format error:" + url);
        }
    }
}
