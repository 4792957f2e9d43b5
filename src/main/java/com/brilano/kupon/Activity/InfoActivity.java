/*
 * Profile screen that loads the user's name, mail, phone and pass from "user/getInfo" into four
 * text views when it opens, and posts their current text to "user/updateInfo" when the update
 * button is pressed. Both requests go through ApiHelper.postRequest. ApiHelper is constructed with
 * this activity before the first request is made. Replies are JSON objects with a "status" string
 * and a "data" object. "ok", "alert" and "fail" lead to field updates or an alert showing data's
 * "description". Any parse failure or network error ends in ApiHelper.showServerError.
 */
package com.brilano.kupon.Activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.brilano.kupon.R;
import com.brilano.kupon.Settings.ApiHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InfoActivity extends AppCompatActivity {

    private TextView passView, mailView, nameView, phoneView;
    private Button updateButton, closeButton;
    /**
     * Shown only around the update request; the initial fetch runs without a progress dialog.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // CONTEXT
        new ApiHelper(this);

        // SpinnerDialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);

        // DECLARE
        nameView = findViewById(R.id.name);
        mailView = findViewById(R.id.mail);
        phoneView = findViewById(R.id.phone);
        passView = findViewById(R.id.pass);
        updateButton = findViewById(R.id.update);
        closeButton = findViewById(R.id.closeButton);

        // Sent with null params, unlike the update call below, which passes the four field values.
        ApiHelper.postRequest("user/getInfo", null, new ApiHelper.ResponseCallback() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    // "data" is read before the status is checked, so a reply without a data
                    // object throws JSONException and shows the server error, whatever its status.
                    JSONObject data = obj.getJSONObject("data");
                    // Statuses other than "ok" and "alert" match no branch, leave the fields as
                    // they are and show nothing.
                    if (obj.getString("status").equals("ok")) {
                        String name = data.getString("name");
                        String mail = data.getString("mail");
                        String phone = data.getString("phone");
                        String pass = data.getString("pass");

                        nameView.setText(name);
                        mailView.setText(mail);
                        phoneView.setText(phone);
                        passView.setText(pass);
                    } else if (obj.getString("status").equals("alert")) {
                        // description
                        String desctiption = data.getString("description");

                        ApiHelper.showAlert(getResources().getString(R.string.alert), desctiption, getResources().getString(R.string.okey));
                    }
                } catch (Exception ex) {
                    ApiHelper.showServerError();
                }
            }

            @Override
            public void onError(VolleyError error) {
                ApiHelper.showServerError();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Sends whatever the fields hold when pressed: the fetched values if unedited, or empty
        // strings if the initial fetch never filled them.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SHOW DIALOG
                progressDialog.show();
                // PARAMS
                Map<String, String> params = new HashMap<String, String>();
                params.put("name", nameView.getText().toString());
                params.put("mail", mailView.getText().toString());
                params.put("phone", phoneView.getText().toString());
                params.put("pass", passView.getText().toString());

                ApiHelper.postRequest("user/updateInfo", params, new ApiHelper.ResponseCallback() {
                    @Override
                    public void onResponse(String result) {
                        // Dismissed before parsing, so the dialog goes away even when the reply is
                        // malformed and the catch shows the server error.
                        progressDialog.dismiss();
                        try {
                            JSONObject obj = new JSONObject(result);
                            JSONObject data = obj.getJSONObject("data");
                            if (obj.getString("status").equals("ok")) {
                                // description
                                String desctiption = data.getString("description");

                                ApiHelper.showAlert(getResources().getString(R.string.alert), desctiption, getResources().getString(R.string.okey));
                            } else if (obj.getString("status").equals("alert")) {
                                // description
                                String desctiption = data.getString("description");

                                ApiHelper.showAlert(getResources().getString(R.string.alert), desctiption, getResources().getString(R.string.okey));
                            } else if (obj.getString("status").equals("fail")) {
                                // description
                                String desctiption = data.getString("description");
                                ApiHelper.showAlert(getResources().getString(R.string.alert), desctiption, getResources().getString(R.string.okey));

                                String name = data.getString("name");
                                String mail = data.getString("mail");
                                String phone = data.getString("phone");
                                String pass = data.getString("pass");
                                // SET
                                nameView.setText(name);
                                mailView.setText(mail);
                                phoneView.setText(phone);
                                passView.setText(pass);

                            }
                        } catch (Exception ex) {
                            ApiHelper.showServerError();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // The dialog must also be dismissed on network failure; being
                        // non-cancelable, it would otherwise block the screen.
                        progressDialog.dismiss();
                        ApiHelper.showServerError();
                    }
                });
            }
        });

    }

}
