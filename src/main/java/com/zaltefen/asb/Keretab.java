/*
 * Shows the train schedule results saved by the previous screen and lets the user narrow them with
 * a bottom-sheet filter. onCreate reads the route, passenger counts, date and raw schedule JSON
 * from the "kereta" preferences. It then calls loadDataKereta, which rebuilds the card list and
 * the distinct train-name list, and only after that setFilter, which needs those names to build
 * its name options. The filter sheet writes the user's choices into the filter lists and calls
 * loadDataKereta again to redraw. Tapping an available card stores that train's JSON under
 * "kereta" and opens Keretac, while going back deletes "jadwal" and returns to Keretaa.
 */
package com.zaltefen.asb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Keretab extends AppCompatActivity {
    /**
     * Container that loadDataKereta empties and refills with one card per train that passes the
     * filters.
     */
    LinearLayout lndata;
    /**
     * Raw schedule JSON from the "jadwal" preference; loadDataKereta expects an object holding a
     * "data" array of trains.
     */
    String datas;
    int jdewasa,jbayi;
    String iddari,namadari,idke,namake,tglberangkat;

    //filter
    BottomSheetDialog bsdf;
    TextView tvfilter;
    View vwd;
    /**
     * Start times of the chosen time windows; entry j pairs with entry j of filterwaktub to form
     * the range from start inclusive to end exclusive.
     */
    List<String> filterwaktua= new ArrayList<>();
    List<String> filterwaktub= new ArrayList<>();
    /**
     * Train names ticked in the sheet, trimmed so they match the names loadDataKereta derives; an
     * empty list means no name filter, and the same holds for filterkelas and the time lists.
     */
    List<String> filternama= new ArrayList<>();
    List<String> filterkelas= new ArrayList<>();
    /**
     * Distinct train names with the bracketed code removed, in first-seen order; rebuilt on every
     * loadDataKereta and read once by setFilter to create the name options.
     */
    List<String> listnama= new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lkeretapilih);
        lndata=findViewById(R.id.lnkeretap);
        tvfilter=findViewById(R.id.tvkeretapfilter);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);//back button
        // bsdf is created later in onCreate by setFilter; this listener only reads it when tapped,
        // after onCreate has run.
        tvfilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forcing the expanded state shows the whole filter sheet at once instead of
                // opening at its collapsed peek height.
                bsdf.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                bsdf.show();
            }
        });
        SharedPreferences pref = getApplicationContext().getSharedPreferences("kereta", MODE_PRIVATE);
        if(pref!=null){
            namadari=pref.getString("dari","");
            namake=pref.getString("ke","");
            jdewasa=pref.getInt("jdewasa",0);
            jbayi=pref.getInt("jbayi",0);
            tglberangkat=pref.getString("tanggal","");
            datas=pref.getString("jadwal","");
            actionBar.setTitle(namadari+" ke "+namake);
            //tanggal
            String tanggalx=tglberangkat;
            // Indonesian locale makes the formatter produce Indonesian weekday and month
            // abbreviations; the stored value is expected in yyyy-MM-dd form.
            Locale locale = new Locale("id", "ID", "ID");
            SimpleDateFormat curFormater = new SimpleDateFormat("EEE , dd MMM",locale);
            SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date dateObj = postFormater.parse(tglberangkat);
                tanggalx = curFormater.format(dateObj);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Head count is adults plus infants, e.g. jdewasa 2 and jbayi 1 gives "3 org".
            actionBar.setSubtitle(tanggalx+" - "+String.valueOf(jdewasa+jbayi)+" org");
            // Order matters: loadDataKereta fills listnama, and setFilter creates one name option
            // per listnama entry, so swapping these calls would leave the name section empty.
            loadDataKereta();
            setFilter();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Toolbar up arrow removes the cached schedule with a synchronous commit, opens
            // Keretaa explicitly and closes this screen.
            case android.R.id.home:
                //hapus data jadwal
                SharedPreferences pref = getApplicationContext().getSharedPreferences("kereta", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.remove("jadwal");
                editor.commit();
                startActivity(new Intent(Keretab.this, Keretaa.class));
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        //hapus data jadwal
        SharedPreferences pref = getApplicationContext().getSharedPreferences("kereta", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("jadwal");
        editor.commit();

        startActivity(new Intent(Keretab.this, Keretaa.class));
        finish();
    }
    //ke pixel
    public int convertDpToPixel(int dp, Context context){
        // Scales by densityDpi over the 160 dpi baseline; 3 dp at 480 dpi gives 3 * 3 = 9 px, and
        // at 240 dpi gives 4.5, rounded to 5.
        float px = dp * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }
    /**
     * Builds the filter sheet once; the sheet keeps its view state across openings, so ticks stay
     * until Apply or the close icon changes them.
     */
    public void setFilter(){
        vwd = LayoutInflater.from(Keretab.this).inflate(R.layout.lkeretafilter, null);
        LinearLayout lnlist=vwd.findViewById(R.id.lnkeretafnama);
        RadioButton rbwkta=vwd.findViewById(R.id.rbkeretafwkta);
        RadioButton rbwktb=vwd.findViewById(R.id.rbkeretafwktb);
        RadioButton rbwktc=vwd.findViewById(R.id.rbkeretafwktc);
        RadioButton rbwktd=vwd.findViewById(R.id.rbkeretafwktd);
        RadioButton rbekonomi=vwd.findViewById(R.id.cekkeretafekonomi);
        RadioButton rbbisnis=vwd.findViewById(R.id.cekkeretafbisnis);
        RadioButton rbeksekutif=vwd.findViewById(R.id.cekkeretafeksekutif);
        TextView tvFilterApply=vwd.findViewById(R.id.tvkeretaffilter);
        ImageView ivClose=vwd.findViewById(R.id.ivkeretafkeluar);

        // Each option is a RadioButton made to act like a checkbox: a RadioButton's own click can
        // check but not uncheck it, so the listener uses the selected flag as the real toggle
        // state. On the first tap selected is false, so the option ends checked and selected; on
        // the second tap selected is true, so it is unchecked and deselected. The same pattern
        // repeats for each option below.
        rbwkta.setChecked(false);
        rbwkta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton b=(RadioButton)view;
                if (b.isSelected()) {
                    b.setChecked(false);
                    b.setSelected(false);
                }
                else {
                    b.setChecked(true);
                    b.setSelected(true);
                }
            }
        });
        rbwktb.setChecked(false);
        rbwktb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton b=(RadioButton)view;
                if (b.isSelected()) {
                    b.setChecked(false);
                    b.setSelected(false);
                }
                else {
                    b.setChecked(true);
                    b.setSelected(true);
                }
            }
        });
        rbwktc.setChecked(false);
        rbwktc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton b=(RadioButton)view;
                if (b.isSelected()) {
                    b.setChecked(false);
                    b.setSelected(false);
                }
                else {
                    b.setChecked(true);
                    b.setSelected(true);
                }
            }
        });
        rbwktd.setChecked(false);
        rbwktd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton b=(RadioButton)view;
                if (b.isSelected()) {
                    b.setChecked(false);
                    b.setSelected(false);
                }
                else {
                    b.setChecked(true);
                    b.setSelected(true);
                }
            }
        });
        rbekonomi.setChecked(false);
        rbekonomi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton b=(RadioButton)view;
                if (b.isSelected()) {
                    b.setChecked(false);
                    b.setSelected(false);
                }
                else {
                    b.setChecked(true);
                    b.setSelected(true);
                }
            }
        });
        rbbisnis.setChecked(false);
        rbbisnis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton b=(RadioButton)view;
                if (b.isSelected()) {
                    b.setChecked(false);
                    b.setSelected(false);
                }
                else {
                    b.setChecked(true);
                    b.setSelected(true);
                }
            }
        });
        rbeksekutif.setChecked(false);
        rbeksekutif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton b=(RadioButton)view;
                if (b.isSelected()) {
                    b.setChecked(false);
                    b.setSelected(false);
                }
                else {
                    b.setChecked(true);
                    b.setSelected(true);
                }
            }
        });
        //listnama
        lnlist.removeAllViews();
        // The 3 dp padding around each name option, converted to pixels for the current screen.
        int p3=convertDpToPixel(3,Keretab.this);
        for(int i=0;i<listnama.size();i++){
            RadioButton ck=new RadioButton(Keretab.this);
            ck.setButtonDrawable(R.drawable.scek);
            // The leading space only separates the label from the custom drawable; Apply trims it
            // off so the text equals the listnama entry.
            ck.setText(" "+listnama.get(i));
            ck.setPadding(p3,p3,p3,p3);
            ck.setChecked(false);
            ck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioButton b=(RadioButton)view;
                    if (b.isSelected()) {
                        b.setChecked(false);
                        b.setSelected(false);
                    }
                    else {
                        b.setChecked(true);
                        b.setSelected(true);
                    }
                }
            });
            lnlist.addView(ck);
        }
        // Apply rebuilds all four filter lists from the current checked states, so removing a tick
        // drops that criterion.
        tvFilterApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterwaktua.clear();
                filterwaktub.clear();
                filterkelas.clear();
                filternama.clear();
                if(rbwkta.isChecked()){
                    // The windows are compared as start inclusive, end exclusive, so "06:00"
                    // matches only the second window; ticking several windows adds several pairs,
                    // and a train passes if it falls in any of them.
                    filterwaktua.add("00:00");
                    filterwaktub.add("06:00");
                }
                if(rbwktb.isChecked()){
                    filterwaktua.add("06:00");
                    filterwaktub.add("12:00");
                }
                if(rbwktc.isChecked()){
                    filterwaktua.add("12:00");
                    filterwaktub.add("18:00");
                }
                if(rbwktd.isChecked()){
                    filterwaktua.add("18:00");
                    // "24:00" works as an end bound because every zero-padded time up to "23:59"
                    // sorts below it as text.
                    filterwaktub.add("24:00");
                }
                if(rbekonomi.isChecked()){
                    // These labels must equal the jeniskelas strings loadDataKereta derives from
                    // the grade code, or the class filter would match nothing.
                    filterkelas.add("Ekonomi");
                }
                if(rbbisnis.isChecked()){
                    filterkelas.add("Bisnis");
                }
                if(rbeksekutif.isChecked()){
                    filterkelas.add("Eksekutif");
                }
                // Every child of lnlist is one of the RadioButtons added above, so the cast holds.
                for(int i=0;i<lnlist.getChildCount();i++){
                    if(((RadioButton)lnlist.getChildAt(i)).isChecked()){
                        filternama.add(((RadioButton)lnlist.getChildAt(i)).getText().toString().trim());
                    }
                }
                loadDataKereta();
                bsdf.dismiss();
            }
        });
        // Close icon discards all criteria: it clears the lists, unchecks every option and resets
        // its selected flag, then redraws the unfiltered list.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterwaktua.clear();
                filterwaktub.clear();
                filterkelas.clear();
                filternama.clear();
                rbwkta.setChecked(false);
                rbwktb.setChecked(false);
                rbwktc.setChecked(false);
                rbwktd.setChecked(false);
                rbekonomi.setChecked(false);
                rbbisnis.setChecked(false);
                rbeksekutif.setChecked(false);
                // Without this reset, the next tap on an unchecked option would read selected as
                // true and leave it unchecked.
                for (RadioButton b : new RadioButton[]{rbwkta, rbwktb, rbwktc, rbwktd, rbekonomi, rbbisnis, rbeksekutif}) b.setSelected(false);
                for(int i=0;i<lnlist.getChildCount();i++){
                    ((RadioButton)lnlist.getChildAt(i)).setChecked(false);
                    lnlist.getChildAt(i).setSelected(false);
                }
                loadDataKereta();
                bsdf.dismiss();
            }
        });
        //sheet
        bsdf = new BottomSheetDialog(Keretab.this, R.style.transparentsheetdialog);
        bsdf.setContentView(vwd);
    }
    /**
     * Parses datas, rebuilds listnama and redraws one card per train that passes all filters. If
     * datas is empty or not valid JSON, the exception is thrown before anything is cleared, so the
     * old cards and names stay and only a log line is written.
     */
    public void loadDataKereta(){
        try {
            JSONObject jdatas = new JSONObject(datas);
            JSONArray jdata = jdatas.getJSONArray("data");
            listnama.clear();
            lndata.removeAllViews();
            for(int i=0;i<jdata.length();i++){
                JSONObject js=jdata.getJSONObject(i);
                // The item's JSON text, captured here so the card's click listener can store
                // exactly this train under "kereta" for Keretac.
                String pilihkereta=jdata.getString(i);
                JSONObject jseat=js.getJSONObject("seat");
                JSONObject jfrom=js.getJSONObject("from");
                JSONObject jto=js.getJSONObject("to");
                String trainName=js.getString("trainName");
                String jenis=jseat.getString("grade");
                String jk=jseat.getString("class");
                String price=jseat.getString("price");
                String wk=jfrom.getString("time");
                //remove kode
                String removed = trainName.replaceAll("\\([\\d A-Za-z]+\\)", "").trim();
                String jeniskelas="";
                // Grade "E" maps to Eksekutif, "B" to Bisnis, and any other value, including an
                // empty one, to Ekonomi.
                if(jenis.equals("E")){
                    jeniskelas="Eksekutif";
                }else{
                    if(jenis.equals("B")){
                        jeniskelas="Bisnis";
                    }else{
                        jeniskelas="Ekonomi";
                    }
                }
                // Names are collected before filtering, so the name list covers every train, not
                // only the ones shown.
                if(!listnama.contains(removed)){
                    listnama.add(removed);
                }
                //filtering
                Boolean filtera=false;
                if(filterwaktua.size()>0){
                    //filterwaktu kompare
                    for(int j=0;j<filterwaktua.size();j++){
                        // Times are compared as strings, which orders correctly for zero-padded
                        // "HH:mm"; "05:30" is >= "00:00" and < "06:00", so it matches the first
                        // window.
                        if(wk.compareTo(filterwaktua.get(j))>=0 && wk.compareTo(filterwaktub.get(j))<0){
                            filtera=true;
                            break;
                        }
                    }
                }else{
                    filtera=true;
                }
                Boolean filterb=false;
                if(filtera){
                    if(filterkelas.size()>0){
                        if(filterkelas.contains(jeniskelas)){
                            filterb=true;
                        }
                    }else{
                        filterb=true;
                    }
                }
                Boolean filterc=false;
                if(filterb){
                    if(filternama.size()>0){
                        if(filternama.contains(removed)){
                            filterc=true;
                        }
                    }else{
                        filterc=true;
                    }
                }
                if(filterc){
                    View dview = LayoutInflater.from(Keretab.this).inflate(R.layout.lkeretaitempilih, null);
                    TextView tvnama=dview.findViewById(R.id.tvkeretaipilihnama);
                    TextView tvjenis=dview.findViewById(R.id.tvkeretaipilihjenis);
                    TextView tvwaktua=dview.findViewById(R.id.tvkeretaipilihwkta);
                    TextView tvwaktub=dview.findViewById(R.id.tvkeretaipilihwktb);
                    TextView tvkodea=dview.findViewById(R.id.tvkeretaipilihkodea);
                    TextView tvkodeb=dview.findViewById(R.id.tvkeretaipilihkodeb);
                    TextView tvharga=dview.findViewById(R.id.tvkeretaipilihharga);
                    TextView tvsisa=dview.findViewById(R.id.tvkeretaipilihsisa);
                    TextView tvlama=dview.findViewById(R.id.tvkeretaipilihlama);
                    CardView cv=dview.findViewById(R.id.cvkeretaipilih);
                    ImageView ivinfo=dview.findViewById(R.id.ivkeretaipilihdetail);
                    // The card shows the full trainName with its code, while filtering used the
                    // stripped name.
                    tvlama.setText(js.getString("duration"));
                    tvnama.setText(trainName);
                    if(jenis.equals("E")){
                        tvjenis.setText("Eksekutif ("+jk+" )");
                    }else{
                        if(jenis.equals("B")){
                            tvjenis.setText("Bisnis ("+jk+" )");
                        }else{
                            tvjenis.setText("Ekonomi ( "+jk+" )");
                        }
                    }
                    tvwaktua.setText(jfrom.getString("time"));
                    tvkodea.setText(jfrom.getString("name")+" ( "+jfrom.getString("id")+" )");
                    tvwaktub.setText(jto.getString("time"));
                    tvkodeb.setText(jto.getString("name")+" ( "+jto.getString("id")+" )");
                    tvharga.setText("Rp "+SparateThousands.getDecimalFormattedString(price));
                    //sisa
                    if(jseat.optInt("availability")<=0){
                        tvsisa.setText("Habis");
                        cv.setCardBackgroundColor(Color.parseColor("#f1f1f1"));
                        tvharga.setTextColor(Color.parseColor("#888888"));
                        tvnama.setTextColor(Color.parseColor("#888888"));
                        tvwaktua.setTextColor(Color.parseColor("#888888"));
                        tvwaktub.setTextColor(Color.parseColor("#888888"));
                        ivinfo.setVisibility(View.GONE);
                    }else{
                        // With 1 to 50 seats the remaining count is shown; above 50 the tvsisa
                        // text keeps its layout default. Both branches attach the same selection
                        // listener.
                        if(jseat.optInt("availability")<=50){
                            tvsisa.setText("sisa "+jseat.getString("availability")+" kursi");
                            cv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Commits the chosen train synchronously before starting
                                    // Keretac and then finishes this screen; "jadwal" is left in
                                    // place on this path.
                                    SharedPreferences pref = getApplicationContext().getSharedPreferences("kereta", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putString("kereta",pilihkereta);
                                    editor.commit();
                                    Intent intent = new Intent(Keretab.this, Keretac.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }else{
                            cv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    SharedPreferences pref = getApplicationContext().getSharedPreferences("kereta", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putString("kereta",pilihkereta);
                                    editor.commit();
                                    Intent intent = new Intent(Keretab.this, Keretac.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }
                    }
                    lndata.addView(dview);
                }
            }
        } catch (Throwable t) {
            // Any parsing or view error ends the loop early; cards already added before the
            // failing item stay on screen, and listnama holds only the names read so far.
            Log.e("loadDataKereta"+"error: ", t.getMessage());
        }
    }
}
