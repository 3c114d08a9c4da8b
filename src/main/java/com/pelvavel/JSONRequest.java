/*
 * Fetches a server reply and decodes it with Gson, either on the caller's thread or through a
 * SwingWorker that passes the result to a JSONRequester. The address is the server address
 * followed by ?json= and the request name, and any extra parameter is passed separately.
 */
package com.pelvavel;

import com.google.gson.Gson;

import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

public class JSONRequest {

    static public <Result> Result get(Class resultClass, String requestString) {
        return get(resultClass, requestString, null);
    }

    static public <Result> Result get(Class resultClass, String requestString, String requestParam) {
        Gson gson = new Gson();
        // The cast to Result is unchecked, so it holds only if resultClass matches the type the
        // caller assigns to.
        return (Result)gson.fromJson(HttpPage.get(BrowserWindow.getServerAddress()+"?json="+requestString, requestParam), resultClass);
    }

    static public <Result> void get(final JSONRequester requester, final Class resultClass, final String requestString) {
        get(requester, resultClass, requestString, null);
    }

    static public <Result> void get(final JSONRequester requester, final Class resultClass, final String requestString, final String requestParam) {
        SwingWorker<Result, Void> worker = new SwingWorker<Result, Void>() {

            @Override
            protected Result doInBackground() throws Exception {
                return (Result)JSONRequest.get(resultClass, requestString, requestParam);
            }

            @Override
            protected void done() {
                try {
                    Result result = get();
                    if(result != null) {
                            requester.processResult(result);
                    }

                } catch (InterruptedException ex) {
                    Logger.getLogger(JSONRequest.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    Logger.getLogger(JSONRequest.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        };

        worker.execute();
    }

}
