/*
 * Stand-in for the Facebook SDK's Request, with a stand-in for the Graph server:
 * the answer for a graph path is read from <base>/<graphPath>.json, where <base> is the
 * system property facebook.graph.url, a file: folder or an http:// address on this machine.
 * An unset setting, a missing file or a session that is not open gives a failed Response.
 */
package com.facebook;

import android.os.Bundle;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    final Callback callback;

    /**
     * parameters and httpMethod are ignored here, whereas the SDK's Request sends them to the
     * Graph server.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    Response executeAndWait() {
        String base = System.getProperty("facebook.graph.url");
        if (base == null || session == null || !session.isOpened()) {
            return new Response(null);
        }
        try {
            InputStream in = new URL(base + "/" + graphPath + ".json").openStream();
            try {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                return new Response(new JSONObject(scanner.hasNext() ? scanner.next() : ""));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return new Response(null);
        }
    }
}
