/*
 * Parses an item summary JSON response on a worker thread to pull out the item's title. Back on
 * the UI thread it stores the title in the WebFragment's pageTitle. For pages other than NEWS and
 * BROADCASTS it then sends a page view, which now includes the title.
 */
package nl.obleza.nieuwsuur.app;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class SummaryParseTask extends AsyncTask<JSONTokener, Void, String> {
    final SummaryResponseHandler handler;

    SummaryParseTask(SummaryResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    protected String doInBackground(JSONTokener[] params) {
        return parseTitle(params);
    }

    @Override
    protected void onPostExecute(String title) {
        applyTitle(title);
    }

    protected String parseTitle(JSONTokener... responseData) {
        Log.i("", "doInBackground");
        String title = null;
        try {
            // Only the first tokener is used. Its first JSON value is turned back into text and
            // parsed again as an object. For example, {"item":{"title":"X"}} yields "X". A
            // non-object value, a missing "item" or a missing "title" throws JSONException, which
            // is logged, and the title is null.
            String json = responseData[0].nextValue().toString();
            Log.i("", "json: " + json);
            JSONObject object = new JSONObject(json);
            JSONObject item = object.getJSONObject("item");
            title = item.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return title;
    }

    protected void applyTitle(String title) {
        Log.i("", "onPostExecute");
        // Also stores null, so the next onActivityCreated() call fetches again.
        handler.webFragment.pageTitle = title;

        // NEWS and BROADCASTS pages are left out here; their page views come from WebFragment's
        // refresh path.
        if (handler.webFragment.contentType != WebFragment.ContentType.NEWS && handler.webFragment.contentType != WebFragment.ContentType.BROADCASTS) {
            handler.webFragment.trackPageView();
        }
    }
}
