/*
 * Reads each lookup reply for a PollingStatusPanel and decides whether to show a result, ask again
 * or stop. Results come from the object keyed by the request's type; a retry calls the panel's
 * pollStatus again one second later, while every stop path hides the status area and cancels the
 * panel's counter.
 */
package app.payment.sheets;

import utils.ApiClient;

import android.os.Handler;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PollingResponseHandler implements ApiClient.Callback {
    final CheckoutSheet.PollingStatusPanel panel;

    PollingResponseHandler(CheckoutSheet.PollingStatusPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onSuccess(String response) {
        // A counter still at 0 ends the lookup at once without reading the reply.
        if (panel.pollCount == 0) {
            panel.statusLayout.setVisibility(View.GONE);
            panel.cancelTimer();
            return;
        }

        try {
            JSONObject json = new JSONObject(response);

            if (json.getBoolean("success")) {
                if (json.has(panel.request.type())) {
                    JSONObject lookup = json.getJSONObject(panel.request.type());

                    if (lookup.getBoolean("success")) {
                        // An array of results is shown as key-value rows, otherwise a non-empty
                        // result string is shown as HTML; either ends this reply's handling.
                        if (lookup.has("results") && (lookup.get("results") instanceof JSONArray)) {
                            panel.showResult(lookup.getJSONArray("results"));
                            return;
                        }

                        if (!lookup.getString("result").isEmpty()) {
                            panel.showResult(lookup.getString("result"));
                            return;
                        }

                        // Timeout is in seconds, default maxPolls, and is compared with the
                        // 1-second counter, e.g. 30 stops polling about 30 seconds after start.
                        int timeout = lookup.has("timeout") ? lookup.getInt("timeout") : panel.maxPolls;

                        if (panel.pollCount >= timeout) {
                            panel.statusLayout.setVisibility(View.GONE);
                            panel.cancelTimer();
                            return;
                        }

                        // new Handler() binds to the looper of the thread that delivered this
                        // reply, so the next pollStatus runs there after the one-second wait.
                        new Handler().postDelayed(() -> panel.pollStatus(), 1000L);
                        return;
                    }

                    // A failed lookup, a missing lookup object and a failed outer reply all stop
                    // the same way.
                    panel.statusLayout.setVisibility(View.GONE);
                    panel.cancelTimer();
                    return;
                }

                panel.statusLayout.setVisibility(View.GONE);
                panel.cancelTimer();
                return;
            }

            panel.statusLayout.setVisibility(View.GONE);
            panel.cancelTimer();
        } catch (JSONException e) {
            panel.statusLayout.setVisibility(View.GONE);
            panel.cancelTimer();
        }
    }

    @Override
    public void onError(String error) {
        panel.statusLayout.setVisibility(View.GONE);
        panel.cancelTimer();
    }

}
