/*
 * Shows the payment screen for a train booking kept in the "kereta" shared preferences and sends
 * that booking for payment. onCreate reads the stored train, passenger and booking JSON, fills the
 * views, and keeps the booking code, time limit and station ids in fields. While the screen is
 * started, a handler ticks once a second to show the time left. When the limit runs out it wipes
 * those preferences and closes the screen. The process button runs inquiry, which posts the
 * booking code to the server and shows the returned fields in a confirm dialog; on confirm it
 * records the transaction locally and passes it to trx.getPPOBBayar.
 */
package com.zaltefen.asb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltefen.HttpSend;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class Keretae extends AppCompatActivity {
    TextView tvwaktu,tvwkta,tvwktb,tvnama,tvjenis,tvtotal,tvharga,tvadmin,tvbooking,tvlimit,tvasal,tvtujuan,btganti;
    JSONArray japdewasa,japbayi;
    JSONObject jopenumpang;
    LinearLayout lnpenumpang;
    ProgressBar pbbayar;
    Button btproses;
    /**
     * bookcode and limit come from the stored "penumpang" object, and kodea and kodeb from the
     * origin and destination ids. Each stays null if parsing in onCreate throws before it is
     * assigned.
     */
    String bookcode,limit,kodea,kodeb;
    /**
     * Runs the countdown runnable on the main thread. onStop empties its queue, so the tick only
     * runs while the screen is started.
     */
    final Handler handler=new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lkeretabayar);
        tvwaktu=(TextView)findViewById(R.id.tvkeretabyrwaktu);
        tvwkta=(TextView)findViewById(R.id.tvkeretabyrwkta);
        tvwktb=(TextView)findViewById(R.id.tvkeretabyrwktb);
        tvnama=(TextView)findViewById(R.id.tvkeretabyrnama);
        tvjenis=(TextView)findViewById(R.id.tvkeretabyrjenis);
        tvtotal=(TextView)findViewById(R.id.tvkeretabyrhargat);
        tvharga=(TextView)findViewById(R.id.tvkeretabyrharga);
        tvadmin=(TextView)findViewById(R.id.tvkeretabyradmin);
        tvbooking=(TextView)findViewById(R.id.tvkeretabyrbooking);
        tvlimit=(TextView)findViewById(R.id.tvkeretabyrlimit);
        tvasal=(TextView)findViewById(R.id.tvkeretabyrkodea);
        tvtujuan=(TextView)findViewById(R.id.tvkeretabyrkodeb);
        lnpenumpang=(LinearLayout)findViewById(R.id.lnkeretabyrdewasa);
        pbbayar=(ProgressBar)findViewById(R.id.pbkeretabyr);
        btproses=(Button)findViewById(R.id.btkeretabyrproses);
        btganti=(TextView)findViewById(R.id.btkeretabyrgantikursi);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        btproses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inquiry();
            }
        });
        btganti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing seats returns to Keretad and finishes this screen instead of stacking
                // on top of it.
                startActivity(new Intent(Keretae.this,Keretad.class));
                finish();
            }
        });
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("kereta", MODE_PRIVATE);
        if (prefs!=null) {
            // Any missing key or malformed JSON throws and lands in the catch at the end. The
            // views filled before the failure keep their text, and later fields stay unset.
            try {
                japdewasa = new JSONArray(prefs.getString("pdewasa", ""));
                japbayi = new JSONArray(prefs.getString("pbayi", ""));
                jopenumpang = new JSONObject(prefs.getString("penumpang", ""));
                JSONObject jokereta = new JSONObject(prefs.getString("kereta", ""));
                JSONObject joseat = jokereta.getJSONObject("seat");
                JSONObject jofrom = jokereta.getJSONObject("from");
                JSONObject joto = jokereta.getJSONObject("to");
                String keretajudul = jokereta.getString("trainName");
                String grade = joseat.getString("grade");
                String kursi = joseat.getString("class");
                String tanggal = jofrom.getString("date");
                tvasal.setText(jofrom.getString("name"));
                tvtujuan.setText(joto.getString("name"));
                kodea=jofrom.getString("id");
                kodeb=joto.getString("id");
                tvwkta.setText(jofrom.getString("date") + " " + jofrom.getString("time"));
                tvwktb.setText(joto.getString("date") + " " + joto.getString("time"));
                tvnama.setText(keretajudul);
                // Grade E maps to Eksekutif, B to Bisnis, and any other value to Ekonomi, with the
                // seat class in brackets.
                if (grade.equals("E")){
                    tvjenis.setText("Eksekutif(" + kursi + ")");
                }else if(grade.equals("B")){
                    tvjenis.setText("Bisnis(" + kursi + ")");
                }else{
                    tvjenis.setText("Ekonomi(" + kursi + ")");
                }
                bookcode = jopenumpang.getString("bookCode");
                tvbooking.setText(bookcode);
                limit=jopenumpang.getString("timeLimit");
                tvharga.setText("Rp "+SparateThousands.getDecimalFormattedString(jopenumpang.getString("nominal")));
                tvadmin.setText("Rp "+SparateThousands.getDecimalFormattedString(jopenumpang.getString("admin")));
                // The total is summed as integers before formatting, so nominal 150000 and admin
                // 7500 pass 157500 to the thousands formatter. A non-integer value makes getInt
                // throw into the catch.
                tvtotal.setText("Rp "+SparateThousands.getDecimalFormattedString(String.valueOf(jopenumpang.getInt("nominal")+jopenumpang.getInt("admin"))));
                Locale idlocale=new Locale("id","ID","ID");
                DateFormat dfi=new SimpleDateFormat("EEE , dd MMM yyyy",idlocale);
                DateFormat dfo=new SimpleDateFormat("yyyy-MM-dd");
                // The departure date arrives as yyyy-MM-dd and is reparsed into an
                // Indonesian-locale short weekday, day, month and year, followed by the departure
                // time.
                tvwaktu.setText(dfi.format(dfo.parse(tanggal))+" "+jofrom.getString("time"));
                // Clears the list first so each passenger row appears once.
                lnpenumpang.removeAllViews();
                for(int i=0;i<japdewasa.length();i++){
                    JSONObject jo=japdewasa.getJSONObject(i);
                    View item= LayoutInflater.from(Keretae.this).inflate(R.layout.litempenumpangkereta,null);
                    TextView nama=(TextView)item.findViewById(R.id.tvipkeretanama);
                    TextView kursi1=(TextView)item.findViewById(R.id.tvipkeretakursi);
                    nama.setText(jo.getString("name"));
                    // Seat text joins the first two wagon entries with a dash and the first two
                    // seat entries directly. For example, wagon [A, 2] and seat [7, C] give A-2 /
                    // 7C.
                    kursi1.setText(jo.getJSONArray("wagon").getString(0)+"-"+jo.getJSONArray("wagon").getString(1)+" / "+jo.getJSONArray("seat").getString(0)+jo.getJSONArray("seat").getString(1));
                    lnpenumpang.addView(item);
                }
                // Infants are stored as plain name strings with no seat, so their rows leave the
                // seat text empty.
                for(int i=0;i<japbayi.length();i++){
                    View item= LayoutInflater.from(Keretae.this).inflate(R.layout.litempenumpangkereta,null);
                    TextView nama=(TextView)item.findViewById(R.id.tvipkeretanama);
                    TextView kursi1=(TextView)item.findViewById(R.id.tvipkeretakursi);
                    nama.setText(japbayi.getString(i));
                    kursi1.setText("");
                    lnpenumpang.addView(item);
                }
            }catch (Throwable t){
                t.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sets trx.con to this activity each time the screen starts.
        trx.con=this;
        // The runnable reschedules itself every 1000 ms until getTimeLimit returns expired. It
        // then clears the whole "kereta" preferences file, so onCreate finds none of the booking
        // keys next time, shows a toast and finishes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(getTimeLimit(limit).equals("expired")){
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("kereta", MODE_PRIVATE).edit();
                    editor.clear();
                    editor.commit();
                    Toast.makeText(Keretae.this, "Waktu bayar sudah habis", Toast.LENGTH_LONG).show();
                    finish();
                }else {
                    tvlimit.setText(getTimeLimit(limit));
                    handler.postDelayed(this, 1000);
                }
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing all callbacks stops the self-reposting countdown; onStart posts it again when
        // the screen returns.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button, like back, goes to Keretad rather than the previous screen and finishes
        // this one.
        switch (item.getItemId()) {
            case android.R.id.home://action bar
                startActivity(new Intent(this,Keretad.class));
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this,Keretad.class));
        finish();
    }

    /**
     * Sends an INQUIRY for the stored booking code and asks for payment confirmation only if the
     * reply has a tagihan field. An empty code does nothing. A null code throws, and the outer
     * catch hides the progress bar.
     */
    private void inquiry(){
        try {
            if (bookcode.equals("")) {

            } else {
                String idpel =bookcode;
                // The signature text joins chalkey, user, KAI, the booking code, a fixed phone
                // value, password and rchalkey with single spaces. Only its MD5 is sent in the
                // sign field, so any change to order or separators changes the hash.
                String sign=trx.chalkey+" "+trx.user+" KAI "+idpel+" 081 "+trx.password+" "+trx.rchalkey;
                String msg="{\"command\":\"INQUIRY\",\"user\":\""+trx.user+"\",\"produk\":\"KAI\",\"idpel\":\""+idpel+"\",\"hppel\":\"081\",\"sign\":\""+Enkrip.MD5(sign)+"\"}";
                Log.e("inquiry KAI send",msg);
                pbbayar.setVisibility(View.VISIBLE);
                HttpSend h=new HttpSend();
                h.setTimeout(120000);
                h.post(Keretae.this, trx.urlServer, msg, "application/json", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The progress bar is hidden on every reply before parsing, so it also
                        // disappears when the body is rejected or unreadable.
                        String resin=new String(responseBody);
                        Log.e("inquiry ppob KAI ",String.valueOf(statusCode));
                        pbbayar.setVisibility(View.GONE);
                        try {
                            JSONObject joins = new JSONObject(resin);
                            // A false ok shows the server's message, and a status of failed shows
                            // a generic failure. Anything else is treated as a bill to display.
                            if (!joins.getBoolean("ok")) {
                                String msg = joins.getString("message");
                                Toast.makeText(Keretae.this, msg, Toast.LENGTH_LONG).show();
                            } else {
                                if(joins.getString("status").equals("failed")){
                                    Toast.makeText(Keretae.this, "Inquiry gagal", Toast.LENGTH_LONG).show();
                                }else {
                                    // hapustagihan stays null until a tagihan key is seen. That
                                    // null check later decides whether the confirm dialog appears
                                    // at all.
                                    String keys = "", getkey = "", showkey = "", hargakey = "", hapustagihan = null, trx_id = "", bill_id = "", nominal = "", tagihan = "", nama = "";
                                    for (int l = 0; l < joins.length(); l++) {
                                        keys = joins.names().getString(l);
                                        getkey = keys.toUpperCase();
                                        // Pads the upper-cased key with the rest of the
                                        // eleven-space literal, so NAMA (4 letters) gets 7 spaces
                                        // and the values line up. A key longer than the literal
                                        // makes substring throw, which the outer catch shows as a
                                        // toast.
                                        getkey = getkey + "           ".substring(getkey.length());
                                        getkey = getkey + ": ";
                                        if (keys.equals("trx_id")) {
                                            trx_id = joins.getString("trx_id");
                                        } else if (keys.equals("bill_id")) {
                                            bill_id = joins.getString("bill_id");
                                        } else if (keys.equals("tagihan")) {
                                            try {
                                                // tagihan and harga are read as numbers for currency
                                                // formatting. They fall back to the raw string when
                                                // the value is not numeric.
                                                tagihan = Enkrip.toCurencyConvert(joins.getDouble("tagihan"));
                                            } catch (Throwable t) {
                                                tagihan = joins.getString("tagihan");
                                            }
                                            // Kept out of showkey so it can be appended at the
                                            // very end, after the price line.
                                            hapustagihan = getkey + tagihan + "\n";
                                        } else if  (keys.equals("harga")) {
                                            try {
                                                nominal = Enkrip.toCurencyConvert(joins.getDouble("harga"));
                                            } catch (Throwable t) {
                                                nominal = joins.getString("harga");
                                            }
                                            // the price line is shown after all other fields
                                            hargakey = getkey + nominal + "\n";
                                        } else if (keys.equals("ok")) {
                                        } else if (keys.equals("status")) {
                                        } else if (keys.equals("message")) {
                                        } else if (keys.equals("nama")) {
                                            nama = joins.getString("nama");
                                            // When trx.SALDO is at or below setting.minSaldo, the
                                            // name keeps its first letter and the rest becomes
                                            // asterisks of the same length, so Budi becomes B***.
                                            // This masked name is also the one saved with the
                                            // transaction.
                                            if (trx.SALDO <= setting.minSaldo) {
                                                nama = nama.substring(0, 1) + "*******************************************************".substring(1, nama.length());
                                            }
                                            showkey += getkey + nama + "\n";
                                        } else {
                                            // Any field not matched above is shown as KEY: value,
                                            // in the order names() returns.
                                            showkey += getkey + joins.getString(keys) + "\n";
                                        }
                                    }
                                    if (hapustagihan != null) {
                                        showkey += hargakey;
                                        showkey += hapustagihan;
                                        showkey += "\nApakah Anda yakin bayar tiket ini? ";
                                        // Final copies let the dialog's click listener read the
                                        // values parsed in this loop.
                                        final String finalTrx_id = trx_id;
                                        final String finalBill_id = bill_id;
                                        final String finalTagihan = tagihan;
                                        final String finalNominal = nominal;
                                        final String finalNama = nama;
                                        new AlertDialog.Builder(Keretae.this).setMessage(showkey).setPositiveButton("Bayar", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // On confirm, the booking preferences are wiped
                                                // first. The transaction is then saved as pending
                                                // before payment is requested.
                                                SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences("kereta", MODE_PRIVATE).edit();
                                                edit.clear();
                                                edit.commit();
                                                DatabaseHandler db = new DatabaseHandler(Keretae.this);
                                                // The id from getMaxId is inserted unquoted and is
                                                // also the first argument to trx.getPPOBBayar.
                                                String id = db.getMaxId();
                                                final String sb = id;
                                                final SQLiteDatabase dbs = db.getWritableDatabase();
                                                String hasilb = resin;
                                                // Single quotes in each text value are doubled so it
                                                // stays inside its SQL literal. The full raw inquiry
                                                // reply goes into info, name and bill into info1,
                                                // and the price in brackets into info2.
                                                dbs.execSQL("insert or replace into transaksi(id,jenis,nomor,denom,trx_id,info,status,info1,info2) values(" + sb + ",'KAI'," + "'" + idpel.replace("'","''") + "','" + finalBill_id.replace("'","''") + "','" + finalTrx_id.replace("'","''") + "','" + hasilb.replace("'","''") + "','pending','nama: " + finalNama.replace("'","''") + " | tagihan: " + finalTagihan.replace("'","''") + "','[" + finalNominal.replace("'","''") + "]')");
                                                // Both stations are upserted into stasiunbeli, keyed
                                                // by their ids and using the names shown on screen.
                                                dbs.execSQL("insert or replace into stasiunbeli (id,nama) values ('" + kodea.replace("'","''") + "','" + tvasal.getText().toString().replace("'","''") + "')");
                                                dbs.execSQL("insert or replace into stasiunbeli (id,nama) values ('" + kodeb.replace("'","''") + "','" + tvtujuan.getText().toString().replace("'","''") + "')");
                                                Log.e("bayar kereta", kodea + "|" + kodeb+"-> " + tvasal.getText().toString().replace("'","''")+"|" + tvtujuan.getText().toString().replace("'","''"));
                                                dbs.close();
                                                db.close();
                                                // Payment is requested after the database is closed;
                                                // the screen then moves to Keretaa and finishes.
                                                trx.getPPOBBayar(sb, finalBill_id, finalTrx_id);
                                                startActivity(new Intent(Keretae.this, Keretaa.class));
                                                finish();
                                            }
                                        }).setNegativeButton("Tidak", null).show();
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            Toast.makeText(Keretae.this, t.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                        // A connection failure only shows a toast and hides the progress bar;
                        // nothing is stored and the preferences stay intact.
                        Toast.makeText(Keretae.this, "Koneksi ke server gagal ", Toast.LENGTH_LONG).show();
                        pbbayar.setVisibility(View.GONE);
                    }
                });
            }
        }catch (Throwable t){
            t.printStackTrace();
            pbbayar.setVisibility(View.GONE);
        }
    }
    /**
     * Returns the time left until a yyyy-MM-dd HH:mm:ss timestamp as HH : MM : SS, or as DD : HH :
     * MM : SS when a day or more remains. Each part is the remainder after the larger unit. For
     * example, a difference of 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second, shown as 01
     * : 01 : 01 : 01.
     */
    public String getTimeLimit(String times){
        int days =0,h=0,m=0,s=0;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            java.util.Date todate = formatter.parse(times);
            java.util.Date d = new Date();
            long diff = todate.getTime() - d.getTime();
            days = (int) TimeUnit.MILLISECONDS.toDays(diff);
            h = (int) (TimeUnit.MILLISECONDS.toHours(diff) - TimeUnit.DAYS.toHours(days));
            m = (int) (TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff)));
            s = (int) (TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff)));
        }catch (Throwable t){
            t.printStackTrace();
        }
        // Under a day left, expired is returned when hours, minutes and seconds are all below one.
        // This also covers a limit already past, where the parts are zero or negative.
        if (days<1){
            if (h<1&&m<1&&s<1){
                return "expired";
            }
            return cekDigit(h)+" : "+cekDigit(m)+" : "+cekDigit(s);
        }else {
            return cekDigit(days) + " : " + cekDigit(h) + " : " + cekDigit(m) + " : " + cekDigit(s);
        }
    }
    /**
     * Prefixes values up to 9 with a zero, so 7 becomes 07 while 12 stays 12.
     */
    public String cekDigit(int a){
        if (a<=9){
            return "0"+a;
        }else {
            return String.valueOf(a);
        }
    }
}
