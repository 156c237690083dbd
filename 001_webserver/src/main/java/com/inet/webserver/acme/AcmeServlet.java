/*
 * Serves the answers to ACME HTTP-01 challenges. Whatever is put into CHALLENGE_RESPONSES under a
 * token is returned as plain text at /.well-known/acme-challenge/<token>, and any other token gets
 * a 404.
 */
package com.inet.webserver.acme;

import com.inet.http.PluginServlet;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the HTTP-01 challenges of the ACME server.
 */
public class AcmeServlet extends HttpServlet implements PluginServlet {

    /**
     * The response for each challenge token.
     */
    public static final Map<String, byte[]> CHALLENGE_RESPONSES = new ConcurrentHashMap<>();

    @Override
    public String getPathSpec() {
        return "/.well-known/acme-challenge/*";
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // With the prefix matched, the path info is the rest of the path starting with a slash.
        // For example, /.well-known/acme-challenge/abc gives the token abc, and a request without
        // path info is looked up as the empty token.
        String token = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        byte[] response = CHALLENGE_RESPONSES.get(token);
        if (response == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        resp.setContentType("text/plain");
        resp.getOutputStream().write(response);
    }
}
