/*
 * Handles the app's launch. The extras "type" and "target" can make it open a web link or a store
 * page for the target package instead of starting normally. Only when type is "none", as it is
 * with no extras or no type extra, does it post "device/register" and copy the device, member,
 * user type and ad settings from the answer into ApiHelper statics. It then saves the device and
 * member IDs as preferences and starts MainActivity. An error or alert answer shows a message, and
 * MainActivity is not started.
 */
package com.brilano.kupon.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.volley.VolleyError;
import com.brilano.kupon.R;
import com.brilano.kupon.Settings.ApiHelper;

import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {
        /**
         * Stays "none" unless the launch intent carries a "type" extra, and only "none" leads on
         * to device registration.
         */
        String launchType="none";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        new ApiHelper(SplashScreenActivity.this);
        Bundle bundle=getIntent().getExtras();
        if(bundle!=null){
            launchType=bundle.getString("type","none");
            // target defaults to "none", which skips both the browser and the store opening.
            String target=bundle.getString("target","none");
            if(launchType.equals("browser")){
                if(!target.equals("none")){
                    Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no app opens this target
                    }
                }
            }
            if(launchType.equals("store")){
                if(!target.equals("none")){
                    try {
                        // The market URI is tried first. If no app takes it, the same package is
                        // opened as a store web page instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+target)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+target)));
                    }
                }
            }
        }

        if(launchType.equals("none")){
            // Sent with no parameters.
            ApiHelper.postRequest("device/register",null,new ApiHelper.ResponseCallback() {
                @Override
                public void onError(VolleyError error) {
                    // String.valueOf gives "null" when the error has no message, instead of
                    // failing.
                    Log.e("error",String.valueOf(error.getMessage()));
                    ApiHelper.showServerError();
                }

                @Override
                public void onResponse(String response) {
                    try{
                        JSONObject mainObject=new JSONObject(response);
                        if(mainObject.getString("status").equals("ok")){
                            JSONObject dataObject=mainObject.getJSONObject("data");
                            // These values fill the ApiHelper statics that MainActivity reads.
                            // "ads" goes to adsType, where "splash" opens AdsActivity;
                            // "adsText" becomes the marquee text; "adsClickable" and "adsTarget"
                            // control the marquee tap.
                            ApiHelper.deviceId=dataObject.getString("deviceID");
                            ApiHelper.userType=dataObject.getString("type");
                            ApiHelper.memberId=dataObject.getString("memberID");
                            ApiHelper.adsType=dataObject.getString("ads");
                            ApiHelper.splashUrl=dataObject.getString("splashUrl");
                            ApiHelper.adsText=dataObject.getString("adsText");
                            // getBoolean throws when adsClickable is missing or is neither a
                            // boolean nor the text true or false. If any read fails, the statics
                            // already set above keep their new values.
                            ApiHelper.adsClickable=dataObject.getBoolean("adsClickable");
                            ApiHelper.adsTarget=dataObject.getString("adsTarget");

                            // Only the device and member IDs are saved as preferences; the other
                            // values are held only in the statics.
                            ApiHelper.savePreference("deviceID",ApiHelper.deviceId);
                            ApiHelper.savePreference("memberID",ApiHelper.memberId);

                            Intent intent=new Intent(SplashScreenActivity.this,MainActivity.class);
                            startActivity(intent);
                        }else if(mainObject.getString("status").equals("alert")){
                            JSONObject dataObject=mainObject.getJSONObject("data");
                            // On alert, MainActivity is not started and the splash screen stays.
                            ApiHelper.showServerAlert(dataObject);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        ApiHelper.showServerError();
                    }
                }
            });
        }

    }

}
