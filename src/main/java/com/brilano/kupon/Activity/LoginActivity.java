/*
 * Login screen that posts the typed mail and pass to "user/login" through ApiHelper.postRequest.
 * On status "ok" it stores the user type and memberID in ApiHelper's static fields, saves memberID
 * as a preference, and leaves through onBackPressed. On "alert" it shows the server's description.
 * The register link opens RegisterActivity, and the close button goes back. ApiHelper is
 * constructed with this activity before any request is made.
 */
package com.brilano.kupon.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.brilano.kupon.R;
import com.brilano.kupon.Settings.ApiHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private Button loginButton, closeButton;
    /**
     * A TextView rather than a Button, used as a tappable link to registration.
     */
    private TextView registerButton;
    private ProgressDialog progressDialog;
    private TextView mailView, passView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // CONTEXT
        new ApiHelper(this);

        // SpinnerDialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);

        // DECLARE
        mailView = findViewById(R.id.mailTextView);
        passView = findViewById(R.id.passTextView);
        loginButton = findViewById(R.id.login);
        closeButton = findViewById(R.id.closeButton);
        registerButton = findViewById(R.id.registerButton);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SHOW DIALOG
                progressDialog.show();
                // PARAMS
                Map<String, String> params = new HashMap<String, String>();
                params.put("mail", mailView.getText().toString());
                params.put("pass", passView.getText().toString());

                ApiHelper.postRequest("user/login", params, new ApiHelper.ResponseCallback() {
                    @Override
                    public void onResponse(String result) {
                        // Dismissed before parsing so that a malformed reply still clears the
                        // dialog before the server error appears.
                        progressDialog.dismiss();
                        try {
                            JSONObject obj = new JSONObject(result);
                            JSONObject data = obj.getJSONObject("data");
                            if (obj.getString("status").equals("ok")) {
                                // userType is assigned before memberID is read, so a reply with
                                // "type" but no "memberID" changes userType, leaves memberId
                                // unchanged and ends in the server error.
                                ApiHelper.userType = data.getString("type");
                                // memberID
                                ApiHelper.memberId = data.getString("memberID");
                                // SAVE
                                ApiHelper.savePreference("memberID", ApiHelper.memberId);

                                // finish
                                onBackPressed();
                            } else if (obj.getString("status").equals("alert")) {
                                // description
                                String desctiption = data.getString("description");

                                // The alert description is written to the error log under tag
                                // "sttt" before being shown to the user.
                                Log.e("sttt", desctiption);
                                ApiHelper.showAlert(getResources().getString(R.string.alert), desctiption, getResources().getString(R.string.okey));
                            }
                        } catch (Exception ex) {
                            // Also reached when "data" is missing, because it is read before the
                            // status check.
                            ApiHelper.showServerError();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        progressDialog.dismiss();
                        ApiHelper.showServerError();
                    }
                });
            }
        });

    }

}
