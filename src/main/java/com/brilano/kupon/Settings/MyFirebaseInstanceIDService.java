/*
 * Whenever Firebase issues a new instance ID token, sends it to the API's device/updateToken path
 * through ApiHelper.postRequest, which adds the device and member fields. Both success and failure
 * are ignored, so Volley's own retry policy is the only retry.
 */
package com.brilano.kupon.Settings;

import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.HashMap;
import java.util.Map;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String token = FirebaseInstanceId.getInstance().getToken();

        Map<String, String> map = new HashMap<>();
        map.put("token", token);

        ApiHelper.postRequest("device/updateToken", map, new ApiHelper.ResponseCallback() {
            @Override
            public void onResponse(String response) {
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }
}
