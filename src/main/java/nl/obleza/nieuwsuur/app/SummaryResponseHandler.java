/*
 * HTTP listener for the item summary request that WebFragment sends. On success it hands the
 * tokenized response to SummaryParseTask for parsing on a worker thread; on failure it only logs.
 */
package nl.obleza.nieuwsuur.app;

import android.util.Log;

import nl.obleza.nosvideo.network.http.HttpRequest;
import nl.obleza.nosvideo.network.http.listener.RequestListenerAdapter;

import org.json.JSONTokener;

class SummaryResponseHandler extends RequestListenerAdapter<JSONTokener> {
    final WebFragment webFragment;

    SummaryResponseHandler(WebFragment webFragment) {
        this.webFragment = webFragment;
    }

    @Override
    public void onSuccess(JSONTokener responseData, HttpRequest request) {
        super.onSuccess(responseData, request);
        Log.i("", "onSuccess");
        // A new task is created for each response, because an AsyncTask instance can execute only
        // once.
        new SummaryParseTask(this).execute(responseData);
    }

    @Override
    public void onFailure(Throwable throwable, String response, HttpRequest request) {
        // The base class's failure handling still runs before the log line.
        super.onFailure(throwable, response, request);
        // pageTitle stays null, so the next onActivityCreated() call fetches again.
        Log.e("", "error: " + response);
    }
}
