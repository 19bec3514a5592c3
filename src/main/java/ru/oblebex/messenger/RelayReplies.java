/*
 * Folds relay replies into a result seeded by empty: accepted turns true once any reply accepts,
 * and a permit request's admission is kept only after it verifies.
 */
package ru.oblebex.messenger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RelayReplies {
  static JSONObject empty() throws JSONException {
    return new JSONObject().put("items", new JSONArray()).put("accepted", false)
        .put("admission", JSONObject.NULL);
  }

  static void merge(JSONObject result, JSONObject request, JSONObject reply) throws Exception {
    if (reply.optBoolean("error")) throw new IllegalArgumentException();
    if (reply.optBoolean("accepted")) result.put("accepted", true);
    JSONArray items = reply.optJSONArray("items");
    // A reply with more than one item is ignored whole; adding stops once three are held.
    if (items != null && items.length() <= 1 && result.getJSONArray("items").length() < 3) {
      for (int i = 0; i < items.length(); i++) result.getJSONArray("items").put(items.getJSONObject(i));
    }
    JSONObject admission = reply.optJSONObject("admission");
    if (admission != null && "permit".equals(request.getJSONObject("control").getString("action"))) {
      // Checked against the requester as sender and the requested recipient, on the wall clock.
      RelayMailbox.checkAdmission(admission, request.getJSONObject("control").getString("key"),
          new JSONObject(request.getString("payload")).getString("recipient_key"));
      result.put("admission", admission);
    }
  }
}
