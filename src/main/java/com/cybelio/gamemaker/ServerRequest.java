/*
 * Sends one form-encoded POST per call on a new background thread. It always reports back through
 * the given Handler with a Message tagged by the caller's what value. The Bundle starts as a
 * failure and becomes a success, with the reply bytes, only when the server answers 200. A
 * caller's handleMessage therefore runs once per request, on the Handler's looper, whether the
 * request succeeds, fails or throws.
 */
package com.cybelio.gamemaker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * Posts form parameters to the game server off the UI thread and hands the reply to a Handler as a
 * Message whose data holds SUCCESS (1 or 0) and, on success, DATA with the reply's bytes.
 */
public class ServerRequest {

    /**
     * Each entry of params is a name and its value. SUCCESS is 1 only when the server answered 200.
     */
    public void send(final int what, final String url, final Vector<String[]> params, final Handler handler) {
        // A fresh thread is made for each request, so requests can overlap and replies may arrive
        // in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                // Set first so that an exception or any non-200 status reaches the handler as
                // failure with no DATA.
                data.putInt("SUCCESS", 0);
                try {
                    StringBuffer body = new StringBuffer();
                    for (int i = 0; i < params.size(); i++) {
                        if (i > 0)
                            body.append('&');
                        // Both name and value are URL-encoded as UTF-8, so an & or = inside a
                        // value cannot split a pair.
                        body.append(URLEncoder.encode(params.elementAt(i)[0], "utf-8"));
                        body.append('=');
                        body.append(URLEncoder.encode(params.elementAt(i)[1], "utf-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes("utf-8"));
                    out.close();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream reply = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int count;
                        // Reads until read returns -1 at end of stream, collecting the whole body
                        // whatever its size.
                        while ((count = in.read(buffer)) > 0) {
                            reply.write(buffer, 0, count);
                        }
                        in.close();
                        data.putByteArray("DATA", reply.toByteArray());
                        data.putInt("SUCCESS", 1);
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on every path, including after an exception, so the caller always gets
                // exactly one Message. obtainMessage sets this handler as the target.
                Message message = handler.obtainMessage(what);
                message.setData(data);
                handler.sendMessage(message);
            }
        }).start();
    }
}
