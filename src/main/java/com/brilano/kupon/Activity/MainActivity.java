/*
 * Shows the match and coupon lists from the server in one expandable list, along with a navigation
 * drawer, an ad marquee and options-menu filters. A tab tap, a sport choice or a picked date calls
 * loadData. loadData posts to "data/" plus the endpoint, rebuilds items from the JSON sections and
 * tells MatchAdapter to redraw. Items holds SectionItem headers and MatchItem rows flattened in
 * server order, and MatchAdapter shows them as groups. User type and ad settings are read from
 * ApiHelper statics, which SplashScreenActivity and RegisterActivity fill in.
 */
package com.brilano.kupon.Activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.brilano.kupon.R;
import com.brilano.kupon.Settings.ApiHelper;
import com.brilano.kupon.Settings.VolleyManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own drawer listener, so onNavigationItemSelected handles every drawer tap.
 */
public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    private ExpandableListView listView;
    private MatchAdapter adapter;
    /**
     * Raw list mixing SectionItem and MatchItem objects. Group position N in the list view is
     * index N here, and code tells the two apart by exact class.
     */
    private List items = new ArrayList();
    /**
     * Volley image loader taken from VolleyManager, which MatchAdapter uses to fetch each row's
     * flag image.
     */
    private ImageLoader imageLoader;
    private ProgressDialog loadingDialog;
    private TextView couponTab;
    private TextView matchTab;
    private TextView marqueeView;
    /**
     * Endpoint of the last loadData call. The sport filters and the date picker resend to it, so
     * they apply to whichever tab was loaded last.
     */
    public String currentEndpoint = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // When ApiHelper.adsType is "splash", AdsActivity opens on top at every onCreate, and
        // the rest of this setup still runs underneath it.
        if(ApiHelper.adsType.equals("splash")){
            Intent intent=new Intent(this,AdsActivity.class);
            intent.putExtra("type","splash");
            startActivity(intent);
        }
        // ApiHelper is built with this activity before any of its static requests or dialogs are
        // used here.
        new ApiHelper(this);
        imageLoader = VolleyManager.getInstance().getImageLoader();
        listView=findViewById(R.id.expListView);
        // The adapter keeps this same list object, not a copy, so changes made to items in
        // loadData appear once notifyDataSetChanged is called.
        adapter=new MatchAdapter(items);
        listView.setAdapter(adapter);
        listView.setClickable(true);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
            @Override
            public boolean onGroupClick(ExpandableListView parent,
                                        View v,
                                        int groupPosition,
                                        long id)
            {
                // members-only rows send guests to the login screen
                if(items.get(groupPosition).getClass().equals(MatchItem.class)){
                    if(((MatchItem)items.get(groupPosition)).member.equals("1")){
                        if(ApiHelper.userType.equals("guest")){
                            Intent intent=new Intent(MainActivity.this,LoginActivity.class);
                            startActivity(intent);
                        }
                    }

                }

                // Returning false lets the list run its default expand or collapse. For a guest on
                // a members-only row, getChildrenCount is 0, so nothing opens beneath it.
                return false;
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's menu button. syncState then sets the icon to match
        // whether the drawer is open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        marqueeView=findViewById(R.id.marqueeText);
        marqueeView.setText(ApiHelper.adsText);
        // A TextView scrolls marquee text only while it is selected, so it is selected here.
        marqueeView.setSelected(true);
        marqueeView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Taps open adsTarget in a viewer app only when adsClickable is set; otherwise
                // they do nothing.
                if(ApiHelper.adsClickable){
                    Intent intent1 = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(ApiHelper.adsTarget));
                    startActivity(intent1);
                }
            }
        });

        loadingDialog=new ProgressDialog(MainActivity.this);
        loadingDialog.setMessage(getResources().getString(R.string.loading));
        // The user cannot dismiss this dialog; it stays up until the answer or the error is handled.
        loadingDialog.setCancelable(false);

        matchTab=findViewById(R.id.matchTextView);
        couponTab=findViewById(R.id.couponTextView);

        matchTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(matchTab);
                loadData("getMatches",null);
            }
        });

        couponTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(couponTab);
                loadData("getCoupons",null);
            }
        });

        // The match data loads first at start. selectTab is not called here, so the starting tab
        // colours are those set in the layout.
        loadData("getMatches",null);

    }

    /**
     * Gives the passed tab a white background with black text and the other tab the segment colour
     * with white text, so exactly one of the two looks chosen.
     */
    private void selectTab(TextView currentTab){
        TextView[] tabs={matchTab,couponTab};
        for(TextView tab:tabs){
            if(tab==currentTab){
                tab.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                tab.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
            }else{
                tab.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.segmentColor));
                tab.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
        }
    }

    /**
     * Posts to "data/" plus endPoint with params, which is null for a plain tab load or holds a
     * single filter. The dialog shows before the request and is dismissed on every callback path,
     * including parse failures. On "ok" the list is rebuilt, on "alert" the server's data goes to
     * showServerAlert, and any other status leaves the list unchanged.
     */
    private void loadData(String endPoint, HashMap<String, String> params){
        // Stored before the request is sent, so the filters reuse this endpoint even if the
        // request fails.
        currentEndpoint=endPoint;
        loadingDialog.show();

        ApiHelper.postRequest("data/"+endPoint,params,new ApiHelper.ResponseCallback() {
            @Override
            public void onError(VolleyError error) {
                loadingDialog.dismiss();
                ApiHelper.showServerError();
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject mainObject=new JSONObject(response);
                    if(mainObject.getString("status").equals("ok")){
                        // Cleared only once the status is ok, so an error or alert answer leaves
                        // the previous list on screen.
                        items.clear();
                        JSONObject dataObject=mainObject.getJSONObject("data");
                        JSONArray sectionsArray=dataObject.getJSONArray("sections");
                        // Each section adds one SectionItem and then one MatchItem per entry of
                        // its "list", so a header always comes right before its own rows. Example:
                        // two sections with 3 and 2 entries give 7 items: header, 3 rows, header,
                        // 2 rows.
                        for(int i=0;i<sectionsArray.length();i++){
                            JSONObject sectionObject=(JSONObject)sectionsArray.get(i);
                            String title=sectionObject.getString("title");
                            String totalOdds=sectionObject.getString("totalOdds");
                            JSONArray listArray=sectionObject.getJSONArray("list");
                            items.add(new SectionItem(title,totalOdds));

                            for(int j=0;j<listArray.length();j++){
                                JSONObject listObject=(JSONObject)listArray.get(j);
                                // getString throws if any of these keys is missing, which ends the
                                // whole loop in the outer catch.
                                String home_away=listObject.getString("title");
                                String code=listObject.getString("code");
                                String odds=listObject.getString("odds");
                                String rate=listObject.getString("rate");
                                String datetime=listObject.getString("date");
                                String tip=listObject.getString("tip");
                                String type=listObject.getString("type");
                                String status=listObject.getString("status");
                                String member=listObject.getString("member");
                                String description=listObject.getString("description");
                                String flag=listObject.getString("flag");
                                // "date" is split on spaces into date and time; without a space,
                                // time stays "".
                                String date="",time="";
                                String home,away;
                                try{
                                    String[] components=datetime.split(" ");
                                    date=components[0].trim();
                                    time=components.length>1?components[1].trim():"";
                                    // Example: "Team A - Team B" splits on "-" into "Team A " and
                                    // " Team B", which trim to home "Team A" and away "Team B". A
                                    // title like "A-B-C" keeps A and B and drops C.
                                    if(home_away.contains("-")){
                                        String[] teams=home_away.split("-");
                                        home=teams[0].trim();
                                        // For a title such as "Home-", split drops the trailing
                                        // empty part, so teams has one element, teams[1] throws,
                                        // and away becomes "".
                                        try{
                                            away=teams[1].trim();
                                        }catch(Exception e){
                                            e.printStackTrace();
                                            away="";
                                        }
                                    }else{
                                        // a title without "-" is shown as both home and away
                                        home=home_away;
                                        away=home_away;
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                    home="";
                                    away="";
                                }
                                items.add(new MatchItem(home,away,type,code,odds,rate,date,time,tip,status,member,description,flag));
                            }

                        }
                        // Redraws the list once, after every section has been added.
                        adapter.notifyDataSetChanged();
                    }else if(mainObject.getString("status").equals("alert")){
                        JSONObject dataObject=mainObject.getJSONObject("data");
                        ApiHelper.showServerAlert(dataObject);
                    }

                }catch(Exception e){
                    e.printStackTrace();
                    // An entry missing a field leaves items partly refilled, which the list must
                    // be told of.
                    adapter.notifyDataSetChanged();
                    ApiHelper.showServerError();
                }
                // Runs after the ok, alert and catch paths alike, so the dialog closes whatever
                // the answer was.
                loadingDialog.dismiss();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sport choices resend the current endpoint with only a "type" filter: "1" for soccer and "2"
     * for basketball. These are the same codes MatchAdapter maps to the soccer and basketball
     * icons. Each call builds a fresh map, so a sport filter and a picked date are sent
     * separately, never together.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true marks the item as handled. Other ids fall through to the base class, and its answer
        // is returned instead.
        boolean mReturn = true;
        HashMap<String,String> params=new HashMap<String,String>();
        switch(item.getItemId()) {
            case R.id.menu_soccer:
                params.put("type","1");
                loadData(currentEndpoint,params);
                break;
            case R.id.menu_basketball:
                params.put("type","2");
                loadData(currentEndpoint,params);
                break;
            case R.id.menu_calendar:
                showDatePicker();
                break;
            default:
                mReturn=super.onOptionsItemSelected(item);
                break;
        }
        return mReturn;
    }

    /**
     * The profile item opens the login screen for guests and the info screen for members. The mail
     * item starts a plain-text send intent with the contact address filled in. Every choice then
     * closes the drawer, and returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent=null;

        switch(id){
            case R.id.nav_profile:
                if(ApiHelper.userType.equals("guest")){
                    intent=new Intent(MainActivity.this,LoginActivity.class);
                }else if(ApiHelper.userType.equals("member")){
                    intent=new Intent(MainActivity.this,InfoActivity.class);
                }
                startActivity(intent);
                break;
            case R.id.nav_about:
                intent=new Intent(MainActivity.this,AboutActvty.class);
                startActivity(intent);
                break;
            case R.id.nav_mail:
                Intent mailIntent=new Intent(Intent.ACTION_SEND);
                mailIntent.putExtra(Intent.EXTRA_EMAIL,
                        new String[] { "contact@mail.example" });

                mailIntent.setType("text/plain");
                try {
                    startActivity(mailIntent);
                } catch (ActivityNotFoundException e) {
                    // no mail app available
                }
                break;
        }


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Kept as the tag of a description view. The text view is still looked up again on each bind.
     */
    public static class DescriptionHolder {
        TextView descriptionView;
    }

    /**
     * Tag for section header views, holding the title and total odds views.
     */
    public static class HeaderHolder {
        TextView headerTitle;
        TextView totalOddsView;
    }

    /**
     * Tag for match row views. getGroupView looks up every field again from the view before it
     * sets values.
     */
    public static class RowHolder {
        ImageView typeImageView;
        ImageView predictionImageView;
        ImageView statusImageView;
        NetworkImageView flagView;
        LinearLayout rateContainer;
        RelativeLayout statusContainer;
        TextView homeView;
        TextView awayView;
        TextView codeView;
        TextView oddsView;
        TextView rateView;
        TextView dateView;
        TextView timeView;
        TextView tipView;
    }

    /**
     * DatePicker months count from 0, so one is added, and month and day are padded to two digits
     * to give month/day/year. Example: month index 0 and day 7 give "01/07/" followed by the year.
     * The date is sent as the only parameter to the current endpoint.
     */
    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker arg0, int year, int month, int day) {
            month=month+1;
            String mounth_str=month<10?"0"+month:String.valueOf(month);
            String day_str=day<10?"0"+day:String.valueOf(day);
            String date=mounth_str+"/"+day_str+"/"+year;
            HashMap<String,String> params=new HashMap<String,String>();
            params.put("date",date);
            loadData(currentEndpoint,params);
            Log.e("Dateee",date);
        }

    };
    /**
     * Read once when the activity is created, so the picker always opens on that day, not on a
     * date picked earlier.
     */
    Calendar calendar=Calendar.getInstance();

    public void showDatePicker() {

        new DatePickerDialog(this, dateListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Shows items as groups. Each SectionItem is a header group with no children, and each
     * MatchItem is a row group whose single child shows its description. It is an inner class so
     * it can use the activity's imageLoader and resources.
     */
    public class MatchAdapter extends BaseExpandableListAdapter{
        private List items;
        private LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        public MatchAdapter(List items) {
            this.items=items;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns the description for a match row and null for a header, whatever the child
            // position.
            return items.get(groupPosition).getClass().equals(MatchItem.class)?((MatchItem)items.get(groupPosition)).description:null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Each group has at most one child, so the group position serves as the child id as
            // well.
            return groupPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            DescriptionHolder descriptionHolder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.custom_description_row, null);
                descriptionHolder = new DescriptionHolder();
                convertView.setTag(descriptionHolder);
            } else {
                descriptionHolder = (DescriptionHolder) convertView.getTag();
            }

            // The cast holds because getChildrenCount returns 0 for every SectionItem, so child
            // views are requested only for MatchItem groups.
            String description = ((MatchItem)items.get(groupPosition)).description;
            descriptionHolder.descriptionView = convertView.findViewById(R.id.descriptionTextView);
            descriptionHolder.descriptionView.setText(description);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Headers have no child. A members-only row ("member" equal to "1") has no child for a
            // guest, so it cannot expand. For any other user type, and for every other row, the
            // single description child is counted.
            if(items.get(groupPosition).getClass().equals(SectionItem.class)){
                return 0;
            }else{
                if(((MatchItem)items.get(groupPosition)).member.equals("1")){
                    if(ApiHelper.userType.equals("guest")){
                        return 0;
                    }else{
                        return 1;
                    }
                }else{
                    return 1;
                }
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getGroupType(int groupPosition) {
            // Maps SectionItem to 1 and MatchItem to 2, and anything else stays 0. Because
            // getGroupTypeCount returns 3, the list recycles views separately for each type and
            // never passes a header view to a match row.
            int sectionType=items.get(groupPosition).getClass().equals(SectionItem.class)?1:0;
            sectionType=items.get(groupPosition).getClass().equals(MatchItem.class)?2:sectionType;
            return sectionType;
        }

        @Override
        public int getGroupTypeCount() {
            return 3;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            int sectionType=getGroupType(groupPosition);
            if(sectionType==1){
                HeaderHolder holder;
                if (convertView == null) {
                    convertView = this.inflater.inflate(R.layout.custom_header, null);
                    holder = new HeaderHolder();
                    convertView.setTag(holder);
                } else {
                    holder = (HeaderHolder) convertView.getTag();
                }

                SectionItem si = (SectionItem) items.get(groupPosition);
                // Views are looked up again on every bind, so the holder always refers to this
                // convertView's own children.
                holder.headerTitle = convertView.findViewById(R.id.headerTitle);
                holder.totalOddsView=convertView.findViewById(R.id.totalOdds);
                holder.headerTitle.setText(si.title);
                holder.totalOddsView.setText(si.totalOdds);
            }
            if(sectionType==2){
                RowHolder holder;
                if(convertView==null){
                    convertView = this.inflater.inflate(R.layout.custom_row, null);
                    holder = new RowHolder();
                    convertView.setTag(holder);
                }else{
                    holder = (RowHolder) convertView.getTag();
                }

                MatchItem mItem = (MatchItem) items.get(groupPosition);
                holder.typeImageView = convertView.findViewById(R.id.typeImageView);
                // Type "1" shows the soccer icon and "2" the basketball icon.
                if(mItem.type.equals("1")){
                    holder.typeImageView.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.soccer));
                }else if(mItem.type.equals("2")){
                    holder.typeImageView.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.basketball));
                }
                holder.homeView=convertView.findViewById(R.id.home);
                holder.awayView=convertView.findViewById(R.id.away);
                holder.codeView=convertView.findViewById(R.id.code);
                holder.oddsView=convertView.findViewById(R.id.odds);
                holder.rateView=convertView.findViewById(R.id.rate);
                holder.dateView=convertView.findViewById(R.id.date);
                holder.timeView=convertView.findViewById(R.id.time);
                holder.tipView=convertView.findViewById(R.id.tip);
                holder.rateContainer=convertView.findViewById(R.id.rateContainer);
                holder.statusImageView=convertView.findViewById(R.id.statusImageView);
                holder.predictionImageView=convertView.findViewById(R.id.predictionImageView);
                holder.flagView=convertView.findViewById(R.id.flag) ;
                holder.statusContainer=convertView.findViewById(R.id.statusContainer);

                // The default flag is set first so it shows while the flag URL loads through
                // imageLoader.
                holder.flagView.setDefaultImageResId(R.drawable.default_flag);
                holder.flagView.setImageUrl(mItem.flag,imageLoader);

                holder.homeView.setText(mItem.home);
                holder.awayView.setText(mItem.away);
                holder.codeView.setText(mItem.code);
                holder.oddsView.setText(mItem.odds);
                holder.rateView.setText(mItem.rate);
                holder.dateView.setText(mItem.date);
                holder.timeView.setText(mItem.time);
                holder.tipView.setText(mItem.tip);

                // Status "1" is shown as pending: no status background, the rate visible, the
                // result icon hidden, and an orange prediction badge and tip. Each of the three
                // status branches sets all five of these parts, so for statuses 1 to 3 a recycled
                // row keeps none of them from the match it showed before.
                if(mItem.status.equals("1")){
                    holder.statusContainer.setBackground(null);
                    holder.rateContainer.setVisibility(View.VISIBLE);
                    holder.statusImageView.setVisibility(View.INVISIBLE);
                    holder.predictionImageView.setBackground(getApplicationContext()
                            .getResources().getDrawable(R.drawable.prediction_orange));
                    holder.tipView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.waitOrange));
                }
                // Statuses "2" and "3" hide the rate and show the success or fail icon on the
                // status background. They colour the badge and tip green or red to match.
                if(mItem.status.equals("2")){
                    holder.statusContainer.setBackgroundColor(MainActivity.this.getResources().getColor(R.color.statusBg));
                    holder.rateContainer.setVisibility(View.INVISIBLE);
                    holder.statusImageView.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.success));
                    holder.statusImageView.setVisibility(View.VISIBLE);
                    holder.predictionImageView.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.prediction_green));
                    holder.tipView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.successGreen));
                }
                if(mItem.status.equals("3")){
                    holder.statusContainer.setBackgroundColor(MainActivity.this.getResources().getColor(R.color.statusBg));
                    holder.rateContainer.setVisibility(View.INVISIBLE);
                    holder.statusImageView.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.fail));
                    holder.statusImageView.setVisibility(View.VISIBLE);
                    holder.predictionImageView.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.prediction_red));
                    holder.tipView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.failRed));
                }

            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, which change whenever the list is rebuilt, so they are declared
            // not stable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

}
