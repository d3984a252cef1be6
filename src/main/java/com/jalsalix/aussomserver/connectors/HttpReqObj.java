/*
 * Wraps one Undertow HTTP exchange for a scripting runtime, turning request and response details
 * into script values (strings, ints, maps, lists) and letting scripts set headers, cookies and
 * status codes and send the body. setHttpServerExchangeObject installs the exchange and a base
 * path, and must run before any other method, because every accessor reads that exchange. getReq
 * and getResp call the individual accessors and gather their results into one map each. getReq
 * reads the request body either as parsed form data or as raw text, depending on the content type.
 * The methods that change the response write straight onto the exchange and return the current
 * script object, or a null value when there is none.
 */
package com.jalsalix.aussomserver.connectors;

import com.zenvenex.Environment;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.stdlib.ABuffer;
import com.zenvenex.stdlib.ADate;
import com.zenvenex.types.ZenvenexBool;
import com.zenvenex.types.ZenvenexInt;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexMap;
import com.zenvenex.types.ZenvenexNull;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexString;
import com.zenvenex.types.ZenvenexType;
import com.jalsalix.aussomserver.Util;

import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.Cookie;
import io.undertow.server.handlers.CookieImpl;
import io.undertow.server.handlers.form.FormData;
import io.undertow.server.handlers.form.FormDataParser;
import io.undertow.server.handlers.form.FormParserFactory;
import io.undertow.util.HeaderValues;
import io.undertow.util.HttpString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * One instance holds one exchange at a time; calling setHttpServerExchangeObject again points the
 * same instance at another request.
 */
public class HttpReqObj {

    /**
     * Prefix of the request path that getPathParams cuts off by length before splitting the rest;
     * the empty default leaves the whole path to be split.
     */
    private String basePath = "";
    /**
     * The exchange that every method reads from and writes to; it stays null until
     * setHttpServerExchangeObject runs.
     */
    private HttpServerExchange obj;

    public void setHttpServerExchangeObject(String BasePath, HttpServerExchange Obj) {
        this.basePath = BasePath;
        this.obj = Obj;
    }

    /**
     * Returns the first content-type value in lowercase, so the checks in formSubmitted ignore
     * case; a missing header gives an empty string.
     */
    public String getContentType() {
        HeaderValues contentType = this.obj.getRequestHeaders().get("content-type");
        if (contentType != null) {
            return contentType.getFirst().toLowerCase();
        }
        return "";
    }

    /**
     * Substring checks let values with parameters, such as "multipart/form-data; boundary=x",
     * still count as form submissions.
     */
    public boolean formSubmitted() {
        HeaderValues contentType = this.obj.getRequestHeaders().get("content-type");
        if (this.getContentType().contains("application/x-www-form-urlencoded") ||
            this.getContentType().contains("multipart/form-data")) {
            return true;
        }
        return false;
    }

    /**
     * Switches the exchange to blocking mode so the input stream can be read on this thread, then
     * reads it line by line. readLine drops line terminators, so a body of "a\nb" comes back as
     * "ab". A read error is printed and whatever was read before it is returned.
     */
    public String getBody() {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();

        try {
            this.obj.startBlocking();
            reader = new BufferedReader(new InputStreamReader(this.obj.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

    public ZenvenexType getReqPath(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexString(this.obj.getRequestPath());
    }

    public ZenvenexType getReqMethod(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexString(this.obj.getRequestMethod().toString());
    }

    public ZenvenexType getReqCharset(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexString(this.obj.getRequestCharset().toString());
    }

    public ZenvenexType getReqScheme(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexString(this.obj.getRequestScheme().toString());
    }

    public ZenvenexType getReqURI(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexString(this.obj.getRequestURI().toString());
    }

    public ZenvenexType getReqURL(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexString(this.obj.getRequestURL().toString());
    }

    /**
     * Undertow reports -1 when the request declares no content length.
     */
    public ZenvenexType getReqContentLength(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexInt(this.obj.getRequestContentLength());
    }

    public ZenvenexType getReqStartTime(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        // Builds a script-level Date object and sets the time on its backing ADate, so the script
        // receives a normal Date instance. Undertow records the start as System.nanoTime(), which
        // is moved onto the epoch clock here.
        ZenvenexObject co = (ZenvenexObject) env.getClassByName("Date").instantiate(env, false, new ZenvenexList());
        ADate dt = (ADate) co.getExternObject();
        // Example: if the request started 250,000,000 ns ago, the difference divided by 1,000,000
        // is 250 ms, so the date is set 250 ms before the current wall-clock time.
        dt.setTime(System.currentTimeMillis() - (System.nanoTime() - this.obj.getRequestStartTime()) / 1000000L);

        return co;
    }

    /**
     * Header names are lowercased. A header with one value maps to a string, and a header sent
     * several times maps to a list; two Accept lines give ["text/html", "application/json"].
     * Scripts reading this map must handle both shapes.
     */
    public ZenvenexType getReqHeaders(Environment env, ArrayList<ZenvenexType> args) {
        ZenvenexMap mp = new ZenvenexMap();
        for (HeaderValues header : this.obj.getRequestHeaders()) {
            if (header.size() > 1) {
                ZenvenexList cl = new ZenvenexList();
                for (int i = 0; i < header.size(); i++) {
                    cl.add(new ZenvenexString(header.get(i)));
                }
                mp.put(header.getHeaderName().toString().toLowerCase(), cl);
            } else {
                mp.put(header.getHeaderName().toString().toLowerCase(), new ZenvenexString(header.getFirst()));
            }
        }
        return mp;
    }

    /**
     * Each cookie becomes a map of its attributes. expires is given in epoch milliseconds, and
     * both expires and maxAge use -1 when unset, so scripts can test for a missing value
     * numerically.
     */
    public ZenvenexType getReqCookies(Environment env, ArrayList<ZenvenexType> args) {
        ZenvenexList cl = new ZenvenexList();
        for (String key : this.obj.getRequestCookies().keySet()) {
            Cookie val = this.obj.getRequestCookies().get(key);
            ZenvenexMap mp = new ZenvenexMap();
            mp.put("domain", new ZenvenexString(val.getDomain()));
            mp.put("name", new ZenvenexString(val.getName()));
            mp.put("path", new ZenvenexString(val.getPath()));
            mp.put("comment", new ZenvenexString(val.getComment()));
            mp.put("value", new ZenvenexString(val.getValue()));
            if (val.getExpires() != null) {
                mp.put("expires", new ZenvenexInt(val.getExpires().getTime()));
            } else {
                mp.put("expires", new ZenvenexInt(-1));
            }
            mp.put("maxAge", new ZenvenexInt(val.getMaxAge() != null ? val.getMaxAge() : -1));
            mp.put("version", new ZenvenexInt(val.getVersion()));
            cl.add(mp);
        }
        return cl;
    }

    public ZenvenexType getHost(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexString(this.obj.getHostName());
    }

    /**
     * InetAddress.toString gives a "hostname/ip" form, with an empty host part when no name is
     * known, whereas getSrcAddress returns only the numeric address through getHostAddress.
     */
    public ZenvenexType getAddress(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexString(this.obj.getDestinationAddress().getAddress().toString());
    }

    public ZenvenexType getPort(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexInt(this.obj.getHostPort());
    }

    /**
     * InetSocketAddress.getHostName may do a reverse DNS lookup when only an IP address is known.
     */
    public ZenvenexType getSrcHost(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexString(this.obj.getSourceAddress().getHostName());
    }

    public ZenvenexType getSrcAddress(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexString(this.obj.getSourceAddress().getAddress().getHostAddress());
    }

    public ZenvenexType getSrcPort(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexInt(this.obj.getSourceAddress().getPort());
    }

    public ZenvenexType getProtocol(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexString(this.obj.getProtocol().toString());
    }

    public ZenvenexType getQueryString(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexString(this.obj.getQueryString());
    }

    /**
     * Only the first value of each query name is kept: "?a=1&a=2" maps a to "1".
     */
    public ZenvenexType getQueryParams(Environment env, ArrayList<ZenvenexType> args) {
        ZenvenexMap mp = new ZenvenexMap();
        for (String str : this.obj.getQueryParameters().keySet()) {
            mp.put(str, new ZenvenexString(this.obj.getQueryParameters().get(str).getFirst()));
        }
        return mp;
    }

    /**
     * Example: with basePath "/api" and path "/api/users/42/", the remainder "/users/42/" splits
     * into "", "users", "42"; the blank part is skipped, which leaves ["users", "42"].
     */
    public ZenvenexType getPathParams(Environment env, ArrayList<ZenvenexType> args) {
        ZenvenexList cl = new ZenvenexList();
        // A path no longer than basePath gives an empty list. The cut is made by length only, so
        // it assumes the path starts with basePath.
        if (this.obj.getRequestPath().length() > this.basePath.length()) {
            // Extra path
            String extraPath = this.obj.getRequestPath().substring(this.basePath.length());
            String[] parts = extraPath.split("/");
            for (String pathPart : parts) {
                if (pathPart.trim().equals("")) {
                    continue;
                }
                cl.add(new ZenvenexString(pathPart.trim()));
            }
        }
        return cl;
    }

    /**
     * Builds the full request map by calling each accessor in turn and passing args through
     * unchanged, since none of them reads it. A zenvenexException can come from the Date creation
     * in getReqStartTime.
     */
    public ZenvenexType getReq(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException, IOException {
        ZenvenexMap ret = new ZenvenexMap();
        ret.put("path", this.getReqPath(env, args));
        ret.put("method", this.getReqMethod(env, args));
        ret.put("charset", this.getReqCharset(env, args));
        ret.put("scheme", this.getReqScheme(env, args));
        ret.put("uri", this.getReqURI(env, args));
        ret.put("url", this.getReqURL(env, args));
        ret.put("contentLength", this.getReqContentLength(env, args));
        ret.put("startTime", this.getReqStartTime(env, args));
        ret.put("headers", this.getReqHeaders(env, args));
        ret.put("cookies", this.getReqCookies(env, args));
        ret.put("host", this.getHost(env, args));
        ret.put("address", this.getAddress(env, args));
        ret.put("port", this.getPort(env, args));
        ret.put("srcHost", this.getSrcHost(env, args));
        ret.put("srcAddress", this.getSrcAddress(env, args));
        ret.put("srcPort", this.getSrcPort(env, args));
        ret.put("protocol", this.getProtocol(env, args));
        ret.put("queryString", this.getQueryString(env, args));
        ret.put("queryParams", this.getQueryParams(env, args));
        ret.put("pathParams", this.getPathParams(env, args));

        // Form parsing and getBody both consume the same input stream, so only one of them runs:
        // form posts get "formData", all other requests get "body", and no request gets both.
        if (this.formSubmitted()) {
            ret.put("formData", this.getFormData(env, args));
        } else {
            ret.put("body", new ZenvenexString(this.getBody()));
        }

        return ret;
    }

    /**
     * Counts only the bytes sent up to the moment of the call.
     */
    public ZenvenexType getRespBytesSent(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexInt(this.obj.getResponseBytesSent());
    }

    public ZenvenexType getRespContentLength(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexInt(this.obj.getResponseContentLength());
    }

    public ZenvenexType getRespCharset(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexString(this.obj.getResponseCharset());
    }

    public ZenvenexType getRespHeaders(Environment env, ArrayList<ZenvenexType> args) {
        ZenvenexMap mp = new ZenvenexMap();
        for (HeaderValues header : this.obj.getResponseHeaders()) {
            if (header.size() > 1) {
                ZenvenexList cl = new ZenvenexList();
                for (int i = 0; i < header.size(); i++) {
                    cl.add(new ZenvenexString(header.get(i)));
                }
                mp.put(header.getHeaderName().toString().toLowerCase(), cl);
            } else {
                mp.put(header.getHeaderName().toString().toLowerCase(), new ZenvenexString(header.getFirst()));
            }
        }
        return mp;
    }

    public ZenvenexType getRespCookies(Environment env, ArrayList<ZenvenexType> args) {
        ZenvenexList cl = new ZenvenexList();
        for (String key : this.obj.getResponseCookies().keySet()) {
            Cookie val = this.obj.getResponseCookies().get(key);
            ZenvenexMap mp = new ZenvenexMap();
            mp.put("domain", new ZenvenexString(val.getDomain()));
            mp.put("name", new ZenvenexString(val.getName()));
            mp.put("path", new ZenvenexString(val.getPath()));
            mp.put("comment", new ZenvenexString(val.getComment()));
            mp.put("value", new ZenvenexString(val.getValue()));
            if (val.getExpires() != null) {
                mp.put("expires", new ZenvenexInt(val.getExpires().getTime()));
            } else {
                mp.put("expires", new ZenvenexInt(-1));
            }
            mp.put("maxAge", new ZenvenexInt(val.getMaxAge() != null ? val.getMaxAge() : -1));
            mp.put("version", new ZenvenexInt(val.getVersion()));
            cl.add(mp);
        }
        return cl;
    }

    /**
     * Takes a snapshot of the response at call time; later header changes, cookies or sends are
     * not reflected in the returned map.
     */
    public ZenvenexType getResp(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        ZenvenexMap ret = new ZenvenexMap();
        ret.put("bytesSent", this.getRespBytesSent(env, args));
        ret.put("charset", this.getRespCharset(env, args));
        ret.put("contentLength", this.getRespContentLength(env, args));
        ret.put("headers", this.getRespHeaders(env, args));
        ret.put("cookies", this.getRespCookies(env, args));
        return ret;
    }

    // This and all following methods are native functions called from the
    // scripting code and must return a ZenvenexType.
    public ZenvenexType putHeader(Environment env, ArrayList<ZenvenexType> args) {
        // Expects a string name at index 0 and any value at index 1; a name of another type fails
        // the cast. The name is lowercased and the value is turned into text through
        // getValueString.
        ZenvenexString key = (ZenvenexString) args.get(0);
        ZenvenexType val = args.get(1);
        this.obj.getResponseHeaders().put(HttpString.tryFromString(key.getValue().toLowerCase()), val.getValueString());
        // Returning the calling script object when one is active lets script calls be chained on
        // the result.
        return env.getCurObj() != null ? env.getCurObj() : new ZenvenexNull();
    }

    public ZenvenexType setStatusCode(Environment env, ArrayList<ZenvenexType> args) {
        ZenvenexInt code = (ZenvenexInt) args.get(0);
        // Script integers hold a long, so the code is narrowed to int here.
        this.obj.setStatusCode((int)code.getValue());
        return env.getCurObj() != null ? env.getCurObj() : new ZenvenexNull();
    }

    public ZenvenexType send(Environment env, ArrayList<ZenvenexType> args) {
        ZenvenexType val = args.get(0);
        this.obj.getResponseSender().send(val.getValueString());
        return env.getCurObj() != null ? env.getCurObj() : new ZenvenexNull();
    }

    public ZenvenexType sendBytes(Environment env, ArrayList<ZenvenexType> args) {
        // The argument must be a script object whose extern object is an ABuffer; its byte array
        // is wrapped in a ByteBuffer and sent as the response body.
        ZenvenexObject val = (ZenvenexObject) args.get(0);
        ABuffer buff = (ABuffer) val.getExternObject();
        this.obj.getResponseSender().send(ByteBuffer.wrap(buff.getBuffer()));
        return env.getCurObj() != null ? env.getCurObj() : new ZenvenexNull();
    }

    public ZenvenexType addPathParam(Environment env, ArrayList<ZenvenexType> args) {
        ZenvenexString name = (ZenvenexString) args.get(0);
        ZenvenexString value = (ZenvenexString) args.get(1);
        // getPathParams builds its list from the path string, not from the exchange's path
        // parameters, so a value added here does not appear in that list.
        this.obj.addPathParam(name.getValue(), value.getValue());
        return env.getCurObj() != null ? env.getCurObj() : new ZenvenexNull();
    }

    public ZenvenexType addQueryParam(Environment env, ArrayList<ZenvenexType> args) {
        ZenvenexString name = (ZenvenexString) args.get(0);
        ZenvenexString value = (ZenvenexString) args.get(1);
        // getQueryParams reads the exchange's query parameters, so a parameter added here shows up
        // there afterwards.
        this.obj.addQueryParam(name.getValue(), value.getValue());
        return env.getCurObj() != null ? env.getCurObj() : new ZenvenexNull();
    }

    public ZenvenexType getBody(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexString(this.getBody());
    }

    public ZenvenexType formSubmitted(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexBool(this.formSubmitted());
    }

    public ZenvenexType getFormData(Environment env, ArrayList<ZenvenexType> args) throws IOException {
        ZenvenexMap ret = new ZenvenexMap();
        FormParserFactory.Builder builder = FormParserFactory.builder();
        // createParser returns null when the content type is not a form encoding, and the method
        // then returns an empty map.
        FormDataParser formDataParser = builder.build().createParser(this.obj);
        if (formDataParser != null) {
            // parseBlocking needs the exchange in blocking mode, so the switch must come before
            // the parse.
            this.obj.startBlocking();
            FormData formData = formDataParser.parseBlocking();

            // Each name maps to a single field map, so when a name carries several values each one
            // overwrites the last and only the final value is kept.
            for (String data : formData) {
                for (FormData.FormValue formValue : formData.get(data)) {
                    // Create key / value pairs from post data
                    ZenvenexMap field = new ZenvenexMap();

                    if (formValue.isFileItem()) {
                        byte[] fileBytes = Util.inputStreamToByteArray(formValue.getFileItem().getInputStream());

                        // File bytes are Base64-encoded and then hex-encoded; for example, the
                        // bytes of "Hi" become "SGk=" and then "53476b3d". Scripts have to
                        // hex-decode and then Base64-decode to get the original bytes back.
                        String hexEncoded = Hex.encodeHexString(Base64.encodeBase64(fileBytes));
                        field.put("isFile", new ZenvenexBool(true));
                        field.put("fileName", new ZenvenexString(formValue.getFileName()));
                        field.put("fileSize", new ZenvenexInt(formValue.getFileItem().getFileSize()));
                        field.put("file", new ZenvenexString(hexEncoded));
                    } else {
                        field.put("isFile", new ZenvenexBool(false));
                        field.put("value", new ZenvenexString(formValue.getValue()));
                    }

                    ret.put(data, field);
                }
            }
        }

        return ret;
    }

    /**
     * Expects name, value, expiry time in epoch milliseconds, secure flag and path at indexes 0 to
     * 4, each of the type it is cast to.
     */
    public ZenvenexType setCookie(Environment env, ArrayList<ZenvenexType> args) {
        String name = ((ZenvenexString) args.get(0)).getValue();
        String value = ((ZenvenexString) args.get(1)).getValue();
        long expires = ((ZenvenexInt) args.get(2)).getValue();
        boolean secure = ((ZenvenexBool) args.get(3)).getValue();
        String path = ((ZenvenexString) args.get(4)).getValue();

        // A negative expiry selects the default: 365 days, or 31,536,000,000 ms, is added to the
        // current time. A value of zero is kept as given and sets the expiry to the epoch itself.
        if (expires < 0) {
            // Default to one year from now
            expires = new Date().getTime();
            expires += 365L * 24 * 60 * 60 * 1000;
        }

        Cookie cookie = new CookieImpl(name);
        cookie.setValue(value);
        cookie.setExpires(new Date(expires));
        cookie.setSecure(secure);
        cookie.setPath(path);
        // Registers the cookie on the response, so it goes out with the response headers.
        this.obj.setResponseCookie(cookie);

        return env.getCurObj() != null ? env.getCurObj() : new ZenvenexNull();
    }
}
