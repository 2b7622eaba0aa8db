/*
 * Runs a train-ticket search screen. The user picks a departure and a destination from a
 * searchable bottom sheet fed by local SQLite tables; each pick is either one station or every
 * station of a city. The user also picks a date and adult and infant seat counts from a second
 * sheet, then sends a TRAIN.SEARCH JSON request. A non-empty reply is stored with the form in the
 * "kereta" preferences before Keretab is opened, and onCreate restores the form from those
 * preferences while back and up clear them. Each onStart rebuilds a list of recent KAI
 * transactions, and each row's button action depends on its status.
 */
package com.zaltefen.asb;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltefen.HttpSend;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class Keretaa extends AppCompatActivity {
    /**
     * kotaa and kotab mirror the texts shown in tvdari and tvke, either a station name or a city,
     * and are what gets saved as "dari" and "ke". sdewasa and sbayi keep the seat counts as
     * strings because they come from and go back to TextViews; they are parsed with
     * Integer.parseInt only when saved.
     */
    String kotaa,kotab,sdewasa="",sbayi="0";
    LinearLayout lndari,lnke,lntgl,lnkursi,lnstasiun,lnhistori;
    /**
     * tvkdari and tvkke hold either the chosen station id or the literal "semua".
     * loadPilihanKereta reads that literal to decide whether to send one station or the whole
     * city.
     */
    TextView tvdari,tvke,tvtgl,tvkursi,tvkdari,tvkke;
    BottomSheetDialog bsdstasiun,bsdkursi;
    Button btproses;
    ProgressBar pbproses;

    ImageView ivcari;
    EditText edcari;
    TextView tvdnilai,tvbnilai;
    /**
     * bdari decides which side a tap in the station sheet fills (true for departure, false for
     * destination). bcari is set while a station search is queued or running, so the text watcher
     * does not post another one.
     */
    Boolean bcari=false,bdari=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lkeretaa);

        // Publishes this activity through trx.con. loadTabel and the transaction-check listeners
        // use it as their Context for the database, layout inflation, toasts and starting
        // dialogDetail.
        trx.con=this;


        lndari =(LinearLayout)findViewById(R.id.lnkeretaadari);
        lnke =(LinearLayout)findViewById(R.id.lnkeretaake);
        lntgl =(LinearLayout)findViewById(R.id.lnkeretaatgl);
        lnkursi =(LinearLayout)findViewById(R.id.lnkeretaajumlah);

        tvdari=(TextView)findViewById(R.id.tvkeretaadari);
        tvke=(TextView)findViewById(R.id.tvkeretaake);
        tvkdari=(TextView)findViewById(R.id.tvkeretaakdari);
        tvkke=(TextView)findViewById(R.id.tvkeretaakke);
        tvtgl=(TextView)findViewById(R.id.tvkeretaatgl);
        tvkursi=(TextView)findViewById(R.id.tvkeretaajumlah);
        btproses=(Button)findViewById(R.id.btkeretaainquiry);
        pbproses = (ProgressBar)findViewById(R.id.pbkeretaa);
        lnhistori=(LinearLayout)findViewById(R.id.lnkeretahistori);



        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Restores the form saved by a previous successful search. Missing keys fall back to "" or
        // 0, which leaves the fields blank.
        SharedPreferences sm = getApplicationContext().getSharedPreferences("kereta", MODE_PRIVATE);
        if(sm!=null) {
            kotaa = sm.getString("dari","");
            kotab = sm.getString("ke","");
            tvdari.setText(kotaa);
            tvke.setText(kotab);

            // The code labels are shown only when a departure code was stored; the destination
            // label follows the same test.
            if (!sm.getString("kdari","").equals("")) {
                tvkdari.setText(sm.getString("kdari", ""));
                tvkke.setText(sm.getString("kke", ""));
                tvkdari.setVisibility(View.VISIBLE);
                tvkke.setVisibility(View.VISIBLE);
            }
            // Rebuilds the seat summary from the stored counts. With 2 adults and 1 infant it
            // reads "2 Dewasa, 1 Bayi". With both counts at 0 the label stays empty, so
            // loadPilihanKereta will refuse to search until seats are picked.
            sdewasa=String.valueOf(sm.getInt("jdewasa",0));
            sbayi =String.valueOf(sm.getInt("jbayi",0));
            String stotal="";
            if(!sdewasa.equals("0")){
                stotal=sdewasa+" Dewasa";
            }
            if(!sbayi.equals("0")){
                stotal +=", "+sbayi+" Bayi";
            }
            tvkursi.setText(stotal);
            tvtgl.setText(sm.getString("tanggal",""));
        }


        // The picker opens on the current day each time, not on the date already shown in tvtgl.
        lntgl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar cal= Calendar.getInstance();
                int syear,sbulan,stgl;
                syear=cal.get(Calendar.YEAR);
                sbulan=cal.get(Calendar.MONTH);
                stgl=cal.get(Calendar.DATE);
                new DatePickerDialog(Keretaa.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int tahun, int bulan, int tanggal) {
                        String sbln="";
                        sbln=sbln+String.valueOf(tahun)+"-";
                        // DatePicker months are 0-based, so bulan+1 is the real month, and bulan<9
                        // means a one-digit month that needs a leading zero. For example, bulan 2
                        // and tanggal 5 give YYYY-03-05, the yyyy-MM-dd form that is sent as
                        // "date".
                        sbln=bulan<9?sbln+"0"+String.valueOf(bulan+1)+"-":sbln+ String.valueOf(bulan+1)+"-";
                        sbln=tanggal<=9?sbln+"0"+String.valueOf(tanggal):sbln+ String.valueOf(tanggal);
                        tvtgl.setText(sbln);

                    }
                },syear,sbulan,stgl ).show();
            }
        });
        // Both sheets must be built here, before any click can arrive, because the listeners below
        // touch tvdnilai, tvbnilai, edcari, bsdkursi and bsdstasiun, which these calls assign.
        buatTampilanJumlahKursi();
        buatTampilanStasiun();


        lnkursi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the seat sheet always resets the counters to 1 adult and 0 infants,
                // whatever tvkursi currently shows. The choice only takes effect if the user
                // presses the pick button.
                tvdnilai.setText("1");
                tvbnilai.setText("0");
                bsdkursi.getBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
                bsdkursi.show();

            }
        });
        lndari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the search box fires the text watcher set up in buatTampilanStasiun.
                // That posts the runnable, which refills the list through loadstasiunbeli, so the
                // sheet opens on a fresh list.
                edcari.setText("");
                bdari=true;
                InputMethodManager imm= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard so the expanded sheet shows the list rather than
                // starting in typing mode.
                imm.hideSoftInputFromWindow(edcari.getWindowToken(), 0);
                bsdstasiun.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                bsdstasiun.show();

            }
        });
        lnke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edcari.setText("");
                // Same as the departure handler except that bdari=false, so the next station tap
                // fills tvke, tvkke and kotab.
                bdari=false;
                InputMethodManager imm= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edcari.getWindowToken(), 0);
                bsdstasiun.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                bsdstasiun.show();

            }
        });
        btproses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPilihanKereta();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so returning from dialogDetail or another screen reloads the
        // history with current statuses.
        loadTabel();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaving by the Up arrow wipes the whole "kereta" file, including the saved form,
                // the schedule "jadwal" and its "waktu". commit() writes synchronously, so the
                // file is empty before finish().
                SharedPreferences sm = getApplicationContext().getSharedPreferences("kereta", MODE_PRIVATE);
                SharedPreferences.Editor editor = sm.edit();
                editor.clear();
                editor.commit();
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like Up. super.onBackPressed() is not called; finish() closes the
        // screen after the preferences are cleared.
        SharedPreferences sm = getApplicationContext().getSharedPreferences("kereta", MODE_PRIVATE);
        SharedPreferences.Editor editor = sm.edit();
        editor.clear();
        editor.commit();
        finish();
    }
    /**
     * Validates the form, builds the search request from the views and the stasiun table, and
     * posts it. On success it hands over to Keretab through the "kereta" preferences. pbproses is
     * shown for the whole request and hidden on every outcome.
     */
    public void loadPilihanKereta(){
        // Each check stops at the first empty field with a toast, in order: departure,
        // destination, date, seats. No request is sent until all four have text.
        if(tvdari.getText().toString().trim().equals("")){
            Toast.makeText(Keretaa.this,"Anda belum memilih stasiun keberangkatan",Toast.LENGTH_SHORT).show();
            return;
        }
        if(tvke.getText().toString().trim().equals("")){
            Toast.makeText(Keretaa.this,"Anda belum memilih stasiun tujuan",Toast.LENGTH_SHORT).show();
            return;
        }
        if(tvtgl.getText().toString().trim().equals("")){
            Toast.makeText(Keretaa.this,"Anda belum memilih Tanggal keberangkatan",Toast.LENGTH_SHORT).show();
            return;
        }
        if(tvkursi.getText().toString().trim().equals("")){
            Toast.makeText(Keretaa.this,"Anda belum mengisi jumlah kursi",Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            pbproses.setVisibility(View.VISIBLE);
            final JSONObject jreq = new JSONObject();
            // Request shape: command, date in yyyy-MM-dd, and "from" and "to". Each of those is
            // either one {id,name} object or an array of them for a whole city.
            jreq.put("command","TRAIN.SEARCH");
            jreq.put("date",tvtgl.getText().toString());

            // "semua" means the user picked a city. Every station whose kota equals the displayed
            // city name is sent. For example, a city with stations A and B gives
            // from=[{id:A,name:…},{id:B,name:…}].
            if(tvkdari.getText().toString().trim().equals("semua")){
                DatabaseHandler db=new DatabaseHandler(this);
                SQLiteDatabase sd=db.getWritableDatabase();
                Cursor cu=sd.rawQuery("select id,nama from stasiun where kota=?",new String[]{tvdari.getText().toString()});
                if(cu.moveToFirst()){
                    JSONArray jarr=new JSONArray();
                    do{
                        JSONObject jo=new JSONObject();
                        jo.put("id",cu.getString(0));
                        jo.put("name",cu.getString(1));
                        jarr.put(jo);
                    }while(cu.moveToNext());
                    // "from" is only set when the city has at least one row. A city with no
                    // stations sends the request without a "from" key.
                    jreq.put("from",jarr);
                }
                cu.close();
                sd.close();
                db.close();
            }
            else{
                // A single station sends its id from tvkdari and its name as shown in tvdari.
                JSONObject jo=new JSONObject();
                jo.put("id",tvkdari.getText().toString());
                jo.put("name",tvdari.getText().toString());
                jreq.put("from",jo);
            }

            // Mirrors the departure logic for the destination, using tvke and tvkke and filling
            // "to".
            if(tvkke.getText().toString().trim().equals("semua")){
                DatabaseHandler db=new DatabaseHandler(this);
                SQLiteDatabase sd=db.getWritableDatabase();
                Cursor cu=sd.rawQuery("select id,nama from stasiun where kota=?",new String[]{tvke.getText().toString()});
                if(cu.moveToFirst()){
                    JSONArray jarr=new JSONArray();
                    do{
                        JSONObject jo=new JSONObject();
                        jo.put("id",cu.getString(0));
                        jo.put("name",cu.getString(1));
                        jarr.put(jo);
                    }while(cu.moveToNext());
                    jreq.put("to",jarr);
                }
                cu.close();
                sd.close();
                db.close();
            }
            else{
                JSONObject jo=new JSONObject();
                jo.put("id",tvkke.getText().toString());
                jo.put("name",tvke.getText().toString());
                jreq.put("to",jo);
            }

            HttpSend as = new HttpSend();
            // The timeout is in milliseconds, so 90000 allows 90 seconds for the search reply.
            as.setTimeout(90000);
            as.post(Keretaa.this,trx.urltiket,jreq.toString(),"application/json",new AsyncHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String sresult=new String(response);
                    // The reply is judged by substring matching on the raw text, not by parsing.
                    // It must contain "ok":true written exactly without spaces. A JSON body
                    // formatted as "ok": true would fall to the failure toast.
                    if(sresult.contains("\"ok\":true")){
                        // An empty "data" array means the search worked but found no trains. The
                        // user stays on the form with the progress bar hidden.
                        if(sresult.contains("\"data\":[]")){
                            Toast.makeText(Keretaa.this,"Tidak ada Jadwal keberangkatan ",Toast.LENGTH_SHORT).show();
                            pbproses.setVisibility(View.GONE);
                        }
                        else{
                            pbproses.setVisibility(View.GONE);
                            SharedPreferences sm = getApplicationContext().getSharedPreferences("kereta", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sm.edit();
                            // kotaa is the value restored into tvdari on the next onCreate: the
                            // station name or the city that tvdari shows.
                            editor.putString("dari", Keretaa.this.kotaa);
                            editor.putString("ke", Keretaa.this.kotab);
                            // Saves the station codes, seat counts and trimmed date along with the
                            // names. The next onCreate can then restore the form, and Keretab can
                            // read it from the same file.
                            editor.putString("kdari",tvkdari.getText().toString());
                            editor.putString("kke",tvkke.getText().toString());
                            editor.putInt("jdewasa", Integer.parseInt(sdewasa));
                            editor.putInt("jbayi",Integer.parseInt(sbayi));
                            editor.putString("tanggal",tvtgl.getText().toString().trim());
                            // "jadwal" holds the whole raw response string. "waktu" stamps when it
                            // was received in epoch milliseconds.
                            editor.putString("jadwal",sresult);
                            editor.putLong("waktu", System.currentTimeMillis());
                            editor.commit();
                            // This screen finishes after starting Keretab, so the preferences
                            // written above are the only state carried forward.
                            Intent intent=new Intent(Keretaa.this,Keretab.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                    else{
                        // Any reply without "ok":true is shown as no train data found.
                        Toast.makeText(Keretaa.this,"Booking tiket gagal, data kereta api tidak ditemukan",Toast.LENGTH_SHORT).show();
                        pbproses.setVisibility(View.GONE);
                    }

                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // Transport errors and non-2xx statuses land here. They only hide the progress
                    // bar and show a toast; the form stays as it was.
                    Toast.makeText(Keretaa.this,"Gangguan jaringan, Booking tiket kereta api gagal",Toast.LENGTH_SHORT).show();
                    pbproses.setVisibility(View.GONE);
                }
            });


        }
        catch (Throwable t){
            // Catches JSON or database errors raised while building the request. pbproses was
            // already made visible at this point, so it is hidden again here.
            t.printStackTrace();
            Toast.makeText(this,"Booking tiket kereta api gagal",Toast.LENGTH_SHORT).show();
            pbproses.setVisibility(View.GONE);
        }

    }
    /**
     * Fills the station sheet when the search box is empty. The rows from stasiunbeli come first,
     * sorted by name, followed by the full city-grouped list.
     */
    private void loadstasiunbeli(){
        lnstasiun.removeAllViews();
        DatabaseHandler db = new DatabaseHandler(this);
        SQLiteDatabase sd = db.getWritableDatabase();
        // The left join finds each entry's city in stasiun by shared id. coalesce turns a missing
        // city into "", so the subtitle is blank instead of null.
        Cursor cu =sd.rawQuery("select b.id,coalesce(s.kota,''),b.nama from stasiunbeli b left join stasiun s on b.id=s.id  order by b.nama asc",null);
        if(cu.moveToFirst()){
            do{
                final String id=cu.getString(0),nama=cu.getString(2);
                // Logs each row at error level, so these lines appear in logcat under any filter
                // that shows errors.
                Log.e("loadstasiunbeli: ",id+"|"+nama );
                View v= LayoutInflater.from(this).inflate(R.layout.lstasiun,null);
                TextView tvnama=(TextView)v.findViewById(R.id.tvstasiunjudul),
                        tvsub=(TextView)v.findViewById(R.id.tvstasiunsubjudul),
                        tvid=(TextView)v.findViewById(R.id.tvstasiunkode);
                tvnama.setText(nama);
                tvsub.setText(cu.getString(1));
                tvid.setText(id);
                tvid.setVisibility(View.VISIBLE);
                // Tapping a row picks that single station. Its id goes to the code label and its
                // name to the display field and kotaa/kotab.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if(bdari) {
                            tvdari.setText(nama);
                            tvkdari.setText(id);
                            kotaa=nama;
                            tvkdari.setVisibility(View.VISIBLE);
                        }
                        else {
                            tvke.setText(nama);
                            tvkke.setText(id);
                            kotab=nama;
                            tvkke.setVisibility(View.VISIBLE);
                        }
                        bsdstasiun.dismiss();
                    }
                });
                lnstasiun.addView(v);
            }while(cu.moveToNext());
        }
        // Called with breset=false, so the grouped list is appended below these rows instead of
        // replacing them. The box is empty on this path, so the whole table is listed.
        loadstasiun(edcari.getText().toString(),false);
        cu.close();
        sd.close();
        db.close();
    }
    /**
     * The one-argument form always clears the list first. It is used by typed searches, the search
     * button and the restart inside the loop.
     */
    private void loadstasiun(String spcari){
        loadstasiun(spcari,true);
    }
    /**
     * Lists stations matching spcari, grouped under one header per city. The rows are ordered by
     * kota, so each city appears once. The finally block closes the database and clears bcari on
     * every exit, including the restart return.
     */
    private void loadstasiun(final String spcari,boolean breset){
        DatabaseHandler db=new DatabaseHandler(this);
        SQLiteDatabase sd=db.getWritableDatabase();
        // Single quotes are doubled so the text stays inside the SQL literal. For example, O'x
        // becomes O''x, and the query becomes where kota like '%O''x%' or nama like '%O''x%'.
        // Empty text leaves out the where clause and lists everything.
        String filter=spcari.trim().replace("'","''");
        String lastkota="";
        Cursor cu=sd.rawQuery("select id,kota,nama from stasiun "+(filter.equals("")?filter:(" where kota like '%"+filter+"%' or nama like '%"+filter+"%' "))+" order by kota asc",
                null);
        try {
            // With breset false the new rows are added after whatever lnstasiun already holds,
            // which is how loadstasiunbeli keeps its own rows on top.
            if(breset)
                lnstasiun.removeAllViews();
            LinearLayout ln=null;
            if (cu.moveToFirst()) {
                do {
                    // restart the search if the text changed while the list was being built
                    if(!spcari.equals(edcari.getText().toString().trim())){
                        bcari=true;
                        loadstasiun(edcari.getText().toString().trim());
                        return;
                    }
                    // A new header is built each time kota differs from the previous row's. Rows
                    // sorted as Bandung, Bandung, Cirebon give two headers, with two stations
                    // under the first and one under the second.
                    if(!lastkota.equals(cu.getString(1))){
                        final String kota=cu.getString(1);
                        View v= LayoutInflater.from(this).inflate(R.layout.lstasiun,null);
                        TextView tvkota=(TextView)v.findViewById(R.id.tvstasiunjudul),
                                tvsemua=(TextView)v.findViewById(R.id.tvstasiunsubjudul);
                        // ln points to the header view's inner container, so the station rows that
                        // follow are nested under their city header rather than added to
                        // lnstasiun.
                        ln = (LinearLayout)v.findViewById(R.id.lnstasiun);
                        tvkota.setText(kota);
                        tvsemua.setText("Semua stasiun di "+kota);
                        // Tapping the header picks the whole city. The code label becomes "semua",
                        // which makes loadPilihanKereta expand it to all of that city's stations.
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(bdari) {
                                    tvdari.setText(kota);
                                    tvkdari.setText("semua");
                                    kotaa=kota;
                                    tvkdari.setVisibility(View.VISIBLE);
                                }
                                else {
                                    tvke.setText(kota);
                                    tvkke.setText("semua");
                                    kotab=kota;
                                    tvkke.setVisibility(View.VISIBLE);
                                }
                                bsdstasiun.dismiss();
                            }
                        });
                        lnstasiun.addView(v);
                        lastkota=kota;
                    }
                    // kota is taken from lastkota, which the header step just set to this row's
                    // city, so the subtitle always matches the group it sits in.
                    final String id=cu.getString(0),kota=lastkota,nama=cu.getString(2);
                    View v = LayoutInflater.from(this).inflate(R.layout.lstasiun, null);
                    TextView tvnama = (TextView) v.findViewById(R.id.tvstasiunjudul),
                            tvkot =(TextView)v.findViewById(R.id.tvstasiunsubjudul),
                            tvid = (TextView) v.findViewById(R.id.tvstasiunkode);
                    tvnama.setText(nama);
                    tvkot.setText(kota);
                    tvid.setText(id);
                    tvid.setVisibility(View.VISIBLE);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(bdari) {
                                tvdari.setText(nama);
                                tvkdari.setText(id);
                                kotaa=nama;
                                tvkdari.setVisibility(View.VISIBLE);
                            }
                            else {
                                tvke.setText(nama);
                                tvkke.setText(id);
                                kotab=nama;
                                tvkke.setVisibility(View.VISIBLE);
                            }
                            bsdstasiun.dismiss();
                        }
                    });
                    // Adds the station under the current city header. Its tap handler picks the
                    // single station, the same as in loadstasiunbeli.
                    ln.addView(v);
                } while (cu.moveToNext());
            }
        }
        finally {
            cu.close();
            sd.close();
            db.close();
            // Clearing bcari here lets the next text change post a new search. Because this runs
            // in finally, an exception while building rows cannot leave the watcher blocked.
            bcari=false;
        }
    }

    /**
     * Builds the seat-count sheet once. Its minus and plus buttons edit tvdnilai and tvbnilai
     * directly, enforcing at least 1 and at most 4 adults, at most 4 infants, and never more
     * infants than adults. The pick button copies the counts into sdewasa, sbayi and tvkursi.
     */
    public void buatTampilanJumlahKursi(){
        View v= LayoutInflater.from(this).inflate(R.layout.lkeretakursi,null);
        tvdnilai=(TextView)v.findViewById(R.id.tvkursidewasanilai);
        tvbnilai=(TextView)v.findViewById(R.id.tvkursibayinilai);
        TextView tvdmin,tvdplus,tvbmin,tvbplus;
        tvdmin=(TextView)v.findViewById(R.id.tvkursidewasamin);
        tvdplus=(TextView)v.findViewById(R.id.tvkursidewasaplus);
        tvbmin=(TextView)v.findViewById(R.id.tvkursibayimin);
        tvbplus=(TextView)v.findViewById(R.id.tvkursibayiplus);
        Button btbatal=(Button)v.findViewById(R.id.btkursibatal),btpilih=(Button)v.findViewById(R.id.btkursipilih);

        tvdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // a is the proposed adult count after the decrement. For example, 2 adults with 2
                // infants gives a=1 and b=2. The b>a branch then lowers both to 1, so infants
                // never exceed adults.
                int a=Integer.parseInt(tvdnilai.getText().toString())-1;
                int b=Integer.parseInt(tvbnilai.getText().toString());
                int c=Integer.parseInt("4");
                // At 1 adult, a would be 0, so the count stays at 1 and only a toast is shown.
                if(a<1){
                    Toast.makeText(Keretaa.this, "Booking tiket minimal 1 kursi dewasa", Toast.LENGTH_SHORT).show();
                }
                else if(b>a){
                    tvdnilai.setText(String.valueOf(a));
                    tvbnilai.setText(String.valueOf(a));
                    Toast.makeText(Keretaa.this, "Jumlah penumpang Bayi tidak boleh melebihi penumpang dewasa", Toast.LENGTH_SHORT).show();
                }
                else if(a>c){
                    Toast.makeText(Keretaa.this, "1 kali Booking tiket maksimal "+c+" kursi dewasa", Toast.LENGTH_SHORT).show();
                }
                else {
                    tvdnilai.setText(String.valueOf(a));
                }
            }
        });
        tvdplus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // a is the proposed adult count after the increment. For example, 4 adults gives
                // a=5, which is greater than c=4, so the toast is shown and the count stays at 4.
                int a=Integer.parseInt(tvdnilai.getText().toString())+1;
                int b=Integer.parseInt(tvbnilai.getText().toString());
                int c=Integer.parseInt("4");


                if(a<1){
                    Toast.makeText(Keretaa.this, "Booking tiket minimal 1 kursi dewasa", Toast.LENGTH_SHORT).show();
                }
                else if(b>a){
                    tvdnilai.setText(String.valueOf(a));
                    tvbnilai.setText(String.valueOf(a));
                    Toast.makeText(Keretaa.this, "Jumlah penumpang Bayi tidak boleh melebihi penumpang dewasa", Toast.LENGTH_SHORT).show();
                }
                else if(a>c){
                    Toast.makeText(Keretaa.this, "1 kali Booking tiket maksimal "+c+" kursi dewasa", Toast.LENGTH_SHORT).show();
                }
                else {
                    tvdnilai.setText(String.valueOf(a));
                }
            }
        });
        tvbmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int a=Integer.parseInt(tvdnilai.getText().toString());
                // b is the proposed infant count. When it would drop below 0 nothing happens and
                // no message is shown, so 0 is the floor.
                int b=Integer.parseInt(tvbnilai.getText().toString())-1;
                int c=Integer.parseInt("4");

                if(b<0){

                }
                else if(b>a){
                    Toast.makeText(Keretaa.this, "Jumlah penumpang Bayi tidak boleh melebihi penumpang dewasa", Toast.LENGTH_SHORT).show();
                }
                else if(b>c){
                    Toast.makeText(Keretaa.this, "1 kali Booking tiket maksimal "+c+" kursi bayi", Toast.LENGTH_SHORT).show();
                }
                else {
                    tvbnilai.setText(String.valueOf(b));
                }
            }
        });
        tvbplus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int a=Integer.parseInt(tvdnilai.getText().toString());
                // Adding an infant is refused when it would exceed the adults (1 adult already
                // with 1 infant gives b=2, which is greater than a=1) or go above 4.
                int b=Integer.parseInt(tvbnilai.getText().toString())+1;
                int c=Integer.parseInt("4");


                if(b<0){

                }
                else if(b>a){
                    Toast.makeText(Keretaa.this, "Jumlah penumpang Bayi tidak boleh melebihi penumpang dewasa", Toast.LENGTH_SHORT).show();
                }
                else if(b>c){
                    Toast.makeText(Keretaa.this, "1 kali Booking tiket maksimal "+c+" kursi bayi", Toast.LENGTH_SHORT).show();
                }
                else {
                    tvbnilai.setText(String.valueOf(b));
                }
            }
        });
        btpilih.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a positive infant count is shown in the summary. With 3 adults and 0
                // infants the label reads "3 Dewasa" and sbayi is set to "0".
                if(Integer.parseInt(tvbnilai.getText().toString())<1){
                    sdewasa=tvdnilai.getText().toString().trim();
                    sbayi="0";
                    tvkursi.setText(sdewasa+" Dewasa");
                }
                else {
                    sdewasa=tvdnilai.getText().toString().trim();
                    sbayi = tvbnilai.getText().toString();
                    tvkursi.setText(sdewasa + " Dewasa, " + sbayi + " Bayi");
                }
                bsdkursi.dismiss();
            }
        });
        btbatal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only closes the sheet. sdewasa, sbayi and tvkursi keep their previous
                // values.
                bsdkursi.dismiss();
            }
        });

        // The sheet is created once and reused. lnkursi's listener only resets the counters and
        // shows it again.
        bsdkursi=new BottomSheetDialog(this,R.style.transparentsheetdialog);
        bsdkursi.setContentView(v);
    }
    /**
     * Builds the station-picker sheet once and wires the search box. Typing in edcari, or pressing
     * the search icon, refills lnstasiun: loadstasiunbeli runs for an empty box and loadstasiun
     * for anything else.
     */
    public void buatTampilanStasiun() {
        View vdlgstasiun = LayoutInflater.from(this).inflate(R.layout.lmenudlg, null);
        ImageView ivback = (ImageView) vdlgstasiun.findViewById(R.id.ivmenudlgkeluar);
        ivcari = (ImageView) vdlgstasiun.findViewById(R.id.btmenudlgCari);
        edcari = (EditText) vdlgstasiun.findViewById(R.id.edmenudlgCari);
        lnstasiun = (LinearLayout) vdlgstasiun.findViewById(R.id.lnmenudlglist);

        // The handler posts to the main thread's queue, so the list rebuild runs after the current
        // text-change callback returns rather than inside it.
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                // An empty box shows the stasiunbeli list first. Any other text runs a filtered
                // search on the trimmed text.
                if (edcari.getText().toString().equals("")) {
                    loadstasiunbeli();
                } else {
                    loadstasiun(edcari.getText().toString().trim());
                }
            }
        };
        edcari.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only one rebuild is queued at a time. Further keystrokes are ignored until
                // loadstasiun's finally clears bcari; the text check inside its loop picks up text
                // that changed.
                if (!bcari) {
                    bcari = true;
                    handler.post(r);
                }
            }
        });
        ivback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bsdstasiun.dismiss();
            }
        });

        ivcari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // bcari is set before the direct search so that its finally block is the one that
                // clears it.
                bcari = true;
                loadstasiun(edcari.getText().toString().trim());
            }
        });
        bsdstasiun = new BottomSheetDialog(this, R.style.transparentsheetdialog);
        bsdstasiun.setContentView(vdlgstasiun);
    }

    /**
     * Rebuilds the history list from the newest 20 transaksi rows with jenis 'KAI'. Each row's
     * status picks its button text, colours and click action: pending rows check the transaction,
     * "inquiry." rows only show a wait message, and the others open dialogDetail for that row's
     * id.
     */
    public void  loadTabel(){
        lnhistori.removeAllViews();
        try {
            DatabaseHandler db = new DatabaseHandler(trx.con);
            SQLiteDatabase sd = db.getWritableDatabase();
            Cursor cu = sd.rawQuery("select id,jenis,nomor,denom,status,trx_id,waktu,info1,info2 from transaksi where jenis='KAI' order by waktu desc limit 20", null);
            if (cu.moveToFirst()) {
                // Finds the status column by name instead of by fixed position. With the select
                // list above, the loop stops on index 4. The loop starts at 1, so column 0 is
                // never tested.
                String[] sc=cu.getColumnNames();
                int icstatus=-100;
                for(int i=1;i<sc.length;i++){
                    if(sc[i].contains("status"))
                        icstatus=i;
                }
                do {

                    View vlap = LayoutInflater.from(trx.con).inflate(R.layout.llaporan, null);
                    lnhistori.addView(vlap);

                    TextView tvjenis, tvid, tvdenom, tvtrxid, tvwaktu, tvinfo1, tvinfo2;
                    tvjenis = (TextView) vlap.findViewById(R.id.tvlapjenis);
                    tvjenis.setText(cu.getString(1));
                    tvid = (TextView) vlap.findViewById(R.id.tvlapidpel);
                    tvid.setText(cu.getString(2));

                    tvdenom = (TextView) vlap.findViewById(R.id.tvlapdenom);
                    if (cu.getString(1).equals("Transfer Saldo")) {
                        String sdenom;
                        try {
                            // If SparateThousands cannot format the amount, the raw text is shown
                            // instead, so one bad value does not stop the list.
                            sdenom = SparateThousands.getDecimalFormattedString(cu.getString(3));
                        } catch (Throwable t) {
                            sdenom = cu.getString(3);
                        }
                        tvdenom.setText(sdenom);
                    } else {
                        tvdenom.setText(cu.getString(3));
                    }
                    final String sid = cu.getString(0);
                    tvtrxid = (TextView) vlap.findViewById(R.id.tvlaptrxid);
                    // A null or blank trx_id shows only the local id, for example "id:12".
                    // Otherwise both appear, for example "id:12 trx_id:ABC".
                    if (cu.getString(5) != null) {
                        if (cu.getString(5).trim().equals("")) {
                            tvtrxid.setText("id:" + sid);
                        } else {
                            tvtrxid.setText("id:" + sid + " trx_id:" + cu.getString(5));
                        }

                    } else
                        tvtrxid.setText("id:" + sid);
                    tvwaktu = (TextView) vlap.findViewById(R.id.tvlapwaktu);
                    tvwaktu.setText(cu.getString(6));
                    tvinfo1 = (TextView) vlap.findViewById(R.id.tvlapinfo1);
                    tvinfo1.setText(cu.getString(7));
                    tvinfo2 = (TextView) vlap.findViewById(R.id.tvlapinfo2);
                    tvinfo2.setText(cu.getString(8));

                    final TextView btdetail = (TextView) vlap.findViewById(R.id.btLapdetail);
                    final TextView tvstatus = (TextView) vlap.findViewById(R.id.tvlapstatus);
                    tvstatus.setText(cu.getString(icstatus));
                    // Status matching ignores case and surrounding spaces, so " Pending " is
                    // treated as pending.
                    if (cu.getString(icstatus).trim().toLowerCase().equals("pending")) {
                        tvstatus.setTextColor(Color.parseColor("#428BCA"));
                        btdetail.setText("  CEK  ");
                        btdetail.setBackgroundResource(R.drawable.stabelbiru);
                        btdetail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DatabaseHandler dbc = new DatabaseHandler(trx.con);
                                SQLiteDatabase sdc = dbc.getWritableDatabase();
                                // Column 5 is the age of the transaction in seconds: local now
                                // minus waktu, both converted with strftime('%s'). It is negative
                                // when waktu lies in the future on this device's clock.
                                Cursor cur = sdc.rawQuery("select jenis,nomor,denom,trx_id,id,cast(strftime('%s','now','localtime') as int)-cast(strftime('%s',waktu) as int)  from transaksi where id=" + sid, null);
                                if (cur.moveToFirst()) {
                                    // The columns read later are: 0 jenis, 1 nomor, 2 denom, 3
                                    // trx_id, 4 id, 5 age in seconds. A null trx_id is treated the
                                    // same as an empty one.
                                    int selisihdetik = cur.getInt(5);
                                    String strxid = cur.getString(3);
                                    if (strxid == null) strxid = "";
                                    if (strxid.equals("")) {
                                        //tanpa id
                                        if (selisihdetik < -10) {
                                            // toleransi -10 detik: jam 13:26:30, pesan 13:26, detik tidak pas
                                            Toast.makeText(trx.con, "Cocokan jam di hp anda", Toast.LENGTH_SHORT).show();
                                            cur.close(); sdc.close(); dbc.close();
                                            return;
                                        } else if (selisihdetik <= 10800) {
                                            // 10800 seconds is 3 hours. Transactions without a
                                            // trx_id that are younger than that are checked with
                                            // an empty trx_id. For example, an age of 7200 takes
                                            // this branch.
                                            TransactionCheck(cur, "");
                                        } else if (selisihdetik <= 252000) {
                                            // Between 3 and 70 hours (252000 s) the check is sent
                                            // with "-1" as the trx_id. For example, an age of
                                            // 36000 lands here, while 288000 goes on to the detail
                                            // dialog.
                                            TransactionCheck(cur, "-1");
                                        } else {
                                            //buka dialog
                                            Toast.makeText(trx.con, "Anda tidak bisa cek transaksi lebih dari 70 jam, silahkan hubungi cs", Toast.LENGTH_LONG).show();
                                            Intent in = new Intent();
                                            in.setClass(trx.con, dialogDetail.class);
                                            in.putExtra("sid", sid);
                                            trx.con.startActivity(in);
                                        }
                                    } else {
                                        //pakai trx_id
                                        if (selisihdetik < -10) {

                                        } else if (selisihdetik <= 259201) {
                                            // With a known trx_id the check is allowed up to
                                            // 259201 seconds, which is 72 hours plus one second.
                                            // An age below -10 or above that limit does nothing on
                                            // tap.
                                            Toast.makeText(trx.con, "CEK TRANSAKSI " + cur.getString(0) + " " + cur.getString(1), Toast.LENGTH_LONG).show();
                                            trx.CekTrx(cur.getString(4), cur.getString(0), cur.getString(1), cur.getString(2), strxid);
                                        } else {

                                        }
                                    }
                                }
                                // The clock-mismatch branch closes these itself before its
                                // early return.
                                cur.close();
                                sdc.close();
                                dbc.close();
                            }

                            // Passes id, jenis, nomor and denom from the cursor together with the
                            // chosen trx_id value. It must run before the cursor is closed at the
                            // end of onClick.
                            private void TransactionCheck(Cursor cur, String strxid) {
                                trx.CekTrx(cur.getString(4), cur.getString(0), cur.getString(1), cur.getString(2), strxid);
                                Toast.makeText(trx.con, "CEK TRANSAKSI " + cur.getString(0) + " " + cur.getString(1), Toast.LENGTH_LONG).show();
                            }
                        });

                    } else if (cu.getString(icstatus).trim().toLowerCase().equals("inquiry")) {
                        // Inquiry rows skip the check and open dialogDetail for this transaction
                        // id.
                        tvstatus.setTextColor(Color.parseColor("#428BCA"));
                        btdetail.setText("inquiry");
                        btdetail.setBackgroundResource(R.drawable.stabelbiru);
                        btdetail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent in = new Intent();
                                in.setClass(trx.con, dialogDetail.class);
                                in.putExtra("sid", sid);
                                trx.con.startActivity(in);
                            }
                        });

                    } else if (cu.getString(icstatus).trim().toLowerCase().equals("inquiry.")) {
                        // Rows in the "inquiry." state only show a message asking the user to
                        // wait.
                        tvstatus.setTextColor(Color.parseColor("#428BCA"));
                        btdetail.setText("tunggu\ninquiry");
                        btdetail.setBackgroundResource(R.drawable.stabelbiru);
                        btdetail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Toast.makeText(trx.con, "tunggu inquiry selesai", Toast.LENGTH_SHORT).show();

                            }
                        });
                    } else if (cu.getString(icstatus).trim().toLowerCase().equals("hub. cs")) {
                        // "hub. cs" rows get a "Ganti Status" button that opens dialogDetail for
                        // this transaction.
                        tvstatus.setTextColor(Color.parseColor("#428BCA"));
                        btdetail.setText("Ganti\nStatus");
                        btdetail.setBackgroundResource(R.drawable.stabelbiru);
                        btdetail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent in = new Intent();
                                in.setClass(trx.con, dialogDetail.class);
                                in.putExtra("sid", sid);
                                trx.con.startActivity(in);
                            }
                        });
                    } else {
                        // Every other status opens dialogDetail. "gagal" gets the red background
                        // and text colour, and any other status gets the green ones.
                        btdetail.setText(" detail ");
                        if (cu.getString(icstatus).trim().toLowerCase().equals("gagal")) {
                            btdetail.setBackgroundResource(R.drawable.stabelmerah);
                            tvstatus.setTextColor(Color.parseColor("#D9534F"));
                        } else {
                            btdetail.setBackgroundResource(R.drawable.stabelijo);
                            tvstatus.setTextColor(Color.parseColor("#5cb85c"));
                        }
                        btdetail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent in = new Intent();
                                in.setClass(trx.con, dialogDetail.class);
                                in.putExtra("sid", sid);
                                trx.con.startActivity(in);
                            }
                        });
                    }
                    // A long press opens dialogDetail whatever the status, so rows whose tap runs
                    // a check or only shows a message can still be opened.
                    btdetail.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            Intent in = new Intent();
                            in.setClass(trx.con, dialogDetail.class);
                            in.putExtra("sid", sid);
                            trx.con.startActivity(in);
                            return true;
                        }
                    });


                } while (cu.moveToNext());
            }
            // These closes are reached only when no exception occurs. Otherwise control jumps to
            // the catch, and the rows added so far stay on screen.
            cu.close();
            sd.close();
            db.close();
        }
        catch(Throwable t){
            // Errors are only logged. The history then stays partly built or empty, with no
            // message to the user.
            t.printStackTrace();
        }
    }

}
