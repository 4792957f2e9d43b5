/*
 * Collects name, mail, phone and password and posts them to "user/register" through ApiHelper,
 * behind a loading dialog the user cannot dismiss. On status "ok" it records the returned member
 * ID and user type and opens MainActivity. On "alert" it shows the server's description in a
 * dialog. A network error or an unreadable answer shows the server error message.
 */
package com.brilano.kupon.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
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

public class RegisterActivity extends AppCompatActivity {

    private Button closeButton;
    private Button registerButton;
    private TextView nameField;
    private TextView mailField;
    private TextView phoneField;
    private TextView passField;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // ApiHelper is built with this activity before its requests and dialogs are used.
        new ApiHelper(this);
        loadingDialog=new ProgressDialog(RegisterActivity.this);
        loadingDialog.setMessage(getResources().getString(R.string.loading));
        loadingDialog.setCancelable(false);

        nameField=findViewById(R.id.name);
        mailField=findViewById(R.id.mail);
        phoneField=findViewById(R.id.phone);
        passField=findViewById(R.id.pass);

        registerButton=findViewById(R.id.register);

        closeButton=findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts like the back key, leaving this screen.
                RegisterActivity.this.onBackPressed();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Each tap sends a new request with the four fields as they are currently typed.
                loadingDialog.show();
                Map<String,String> params=new HashMap<String, String>();
                params.put("name",nameField.getText().toString());
                params.put("mail",mailField.getText().toString());
                params.put("phone",phoneField.getText().toString());
                params.put("pass",passField.getText().toString());
                ApiHelper.postRequest("user/register",params,new ApiHelper.ResponseCallback(){
                    @Override
                    public void onError(VolleyError error) {
                        loadingDialog.dismiss();
                        ApiHelper.showServerError();
                    }

                    @Override
                    public void onResponse(String response) {
                        // Dismissed before parsing, so the dialog closes whatever the answer
                        // holds.
                        loadingDialog.dismiss();
                        try{
                            JSONObject mainObject=new JSONObject(response);
                            // data is read before status is checked, so an answer without a "data"
                            // object goes to the catch and shows the server error, whatever its
                            // status.
                            JSONObject dataObject=mainObject.getJSONObject("data");
                            if(mainObject.getString("status").equals("ok")){
                                String memberID=dataObject.getString("memberID");
                                String type=dataObject.getString("type");
                                ApiHelper.memberId=memberID;
                                // The member ID is kept both in ApiHelper and as a saved
                                // preference. userType takes the server's "type", which
                                // MainActivity compares against "guest" and "member".
                                ApiHelper.savePreference("memberID",memberID);
                                ApiHelper.userType=type;

                                Intent intent=new Intent(RegisterActivity.this,MainActivity.class);
                                startActivity(intent);
                            }else if(mainObject.getString("status").equals("alert")){
                                String description=dataObject.getString("description");
                                ApiHelper.showAlert(getResources().getString(R.string.alert),description,
                                        getResources().getString(R.string.okey));
                            }
                        }catch(Exception e){
                            ApiHelper.showServerError();
                        }
                    }
                });
            }
        });
    }


}
