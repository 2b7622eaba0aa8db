/*
 * Shows a train booking form, collects adult and infant passenger details, and books the trip
 * through two chained JSON requests. Its state comes from the "kereta" SharedPreferences file:
 * onCreate reads the passenger counts and the selected train JSON, then loadTampilan fills the
 * header and inflates one form row per passenger. The process button runs prosesBooking, which
 * validates every row and posts TRAIN.BOOK; on success the returned data is kept in the penumpang
 * field and passed to getGerbong, which posts TRAIN.SEATMAP and, on success, stores passengers,
 * seat map and a timestamp before opening Keretad. Back and the up button both drop the stored
 * train and return to Keretab.
 */
package com.zaltefen.asb;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zaltefen.HttpSend;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class Keretac extends AppCompatActivity {

    TextView tvtujuan,tvwkta,tvwktb,tvnama,tvjdewasa,tvtdewasa,tvjbayi,tvtbayi,tvtotal;
    LinearLayout lndewasa,lnbayi;
    Button btproses;
    ProgressBar pbload;
    /**
     * Raw train JSON read from the "kereta" preference key; both requests parse it again and send
     * it as "train", so an empty or malformed value stops booking.
     */
    String data="";
    /**
     * Passenger counts default to one adult and no infants; harga is the per-seat price taken from
     * the train's "seat" object in loadTampilan.
     */
    int jdewasa =1,jbayi =0,harga;
    /**
     * Rebuilt from scratch on every submit, so pressing the button twice does not append the same
     * passengers again.
     */
    JSONArray jad=new JSONArray();
    JSONArray jab=new JSONArray();
    /**
     * Stays empty until TRAIN.BOOK succeeds, then holds the response "data" object as a string;
     * once set, later submits skip booking and go straight to the seat map request.
     */
    String penumpang="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lkeretabooking);

        tvtujuan = findViewById(R.id.tvkeretabtujuan);
        tvwkta = findViewById(R.id.tvkeretabwkta);
        tvwktb = findViewById(R.id.tvkeretabwktb);
        tvnama = findViewById(R.id.tvkeretabnama);
        tvjdewasa = findViewById(R.id.tvkeretabjumlahd);
        tvjbayi = findViewById(R.id.tvkeretabjumlahb);
        tvtdewasa = findViewById(R.id.tvkeretabhargad);
        tvtbayi = findViewById(R.id.tvkeretabhargab);
        tvtotal = findViewById(R.id.tvkeretabhargat);
        lnbayi = findViewById(R.id.lnkeretabbayi);
        lndewasa = findViewById(R.id.lnkeretabdewasa);
        btproses = findViewById(R.id.btkeretabproses);
        pbload = findViewById(R.id.pbkeretab);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // Missing keys fall back to one adult, no infants and an empty train string.
        SharedPreferences setting = getApplicationContext().getSharedPreferences("kereta", MODE_PRIVATE);
        if(setting!=null){
            jdewasa= setting.getInt("jdewasa",1);
            jbayi =setting.getInt("jbayi",0);
            data = setting.getString("kereta","");
            ab.setTitle("Booking tiket Kereta");
            // Must run after the counts are read, because it inflates exactly jdewasa adult rows
            // and jbayi infant rows.
            loadTampilan();
        }

        btproses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prosesBooking();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Only the "kereta" key is removed; the counts and any stored "penumpang" or "gerbong"
        // stay in the file. commit() writes synchronously, so Keretab sees the removal when it
        // starts.
        SharedPreferences setting = getApplicationContext().getSharedPreferences("kereta", MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.remove("kereta");
        editor.commit();
        Intent i=new Intent(Keretac.this,Keretab.class);
        startActivity(i);
        finish();
    }

    /**
     * Validates the form, sends TRAIN.BOOK with the train and passengers, and hands the server's
     * booking data to getGerbong; each validation failure shows a toast and returns before any
     * request is sent.
     */
    private void prosesBooking(){
        try {
            // This local object shadows the penumpang field; the field is reached only through
            // this.penumpang or Keretac.this.penumpang.
            JSONObject penumpang = new JSONObject();
            if(data.equals("")){
                Toast.makeText(this,"Data tidak ditemukan",Toast.LENGTH_SHORT).show();
                return;
            }
            if(lndewasa.getChildCount()<=0){
                Toast.makeText(this,"Tidak ada data penumpang",Toast.LENGTH_SHORT).show();
                return;
            }
            // Retry path: if an earlier booking succeeded but the seat map step failed, the stored
            // booking data is reused instead of booking again, and edits to the form are ignored.
            if(!this.penumpang.equals("")){
                getGerbong(this.penumpang);
                return;
            }

            if(lndewasa.getChildCount()>0){

                jad =new JSONArray();
                for(int i=0;i<lndewasa.getChildCount();i++){
                    View vd = lndewasa.getChildAt(i);
                    EditText ednama =vd.findViewById(R.id.edkeretaibdnama);
                    EditText ednik =vd.findViewById(R.id.edkeretaibdnik);
                    EditText edtelp =vd.findViewById(R.id.edkeretaibdtelp);
                    TextView tvtgl =vd.findViewById(R.id.tvkeretaibdtgl);
                    // Each adult row is checked in the order name, NIK, birth date, phone; the
                    // first empty field stops the whole submit.
                    if(ednama.getText().toString().trim().equals("")){
                        Toast.makeText(this,"Nama Penumpang Dewasa ada yg kosong",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(ednik.getText().toString().trim().equals("")){
                        Toast.makeText(this,"NIK Penumpang Dewasa ada yg kosong",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(tvtgl.getText().toString().trim().equals("")){
                        Toast.makeText(this,"Tanggal lahir Penumpang Dewasa ada yg tidak diisi",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(edtelp.getText().toString().trim().equals("")){
                        Toast.makeText(this,"nomor hp Penumpang Dewasa ada yg tidak diisi",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    JSONObject jdat = new JSONObject();
                    jdat.put("name",ednama.getText().toString().trim());
                    jdat.put("birthdate",tvtgl.getText().toString().trim());
                    jdat.put("phone",edtelp.getText().toString().trim());
                    jdat.put("idNumber",ednik.getText().toString().trim());
                    jad.put(jdat);
                    // The same array object is put under "adults" on every pass, so after the loop
                    // the key holds every adult row.
                    penumpang.put("adults",jad);
                }

                // Infant rows have no phone field; with zero infants the "infants" key is never
                // added to the passengers object.
                if(lnbayi.getChildCount()>0){

                    jab =new JSONArray();
                    for(int i=0;i<lnbayi.getChildCount();i++){
                        View vd = lnbayi.getChildAt(i);
                        EditText ednama =vd.findViewById(R.id.edkeretaibbnama);
                        EditText ednik =vd.findViewById(R.id.edkeretaibbnik);
                        TextView tvtgl =vd.findViewById(R.id.tvkeretaibbtgl);
                        if(ednama.getText().toString().trim().equals("")){
                            Toast.makeText(this,"Nama Penumpang Bayi ada yg kosong",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(ednik.getText().toString().trim().equals("")){
                            Toast.makeText(this,"NIK Penumpang Bayi ada yg kosong",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(tvtgl.getText().toString().trim().equals("")){
                            Toast.makeText(this,"Tanggal lahir Penumpang Bayi ada yg tidak diisi",Toast.LENGTH_SHORT).show();
                            return;
                        }

                        JSONObject jdat = new JSONObject();
                        jdat.put("name",ednama.getText().toString().trim());
                        jdat.put("birthdate",tvtgl.getText().toString().trim());
                        jdat.put("idNumber",ednik.getText().toString().trim());
                        jab.put(jdat);
                        penumpang.put("infants",jab);
                    }
                }
            }
            // The spinner is hidden again by each response callback and by the catch block below.
            pbload.setVisibility(View.VISIBLE);

            JSONObject in =new JSONObject();
            in.put("command","TRAIN.BOOK");
            // Parsing the stored train can throw here; the outer catch then shows a generic error
            // and hides the spinner.
            JSONObject jdet = new JSONObject(data);
            in.put("train",jdet);
            in.put("passengers",penumpang);
            Log.e("kereta booking", "send: "+jdet.toString() );
            HttpSend hs =new HttpSend();
            // 90000 ms gives each request up to 90 seconds.
            hs.setTimeout(90000);
            hs.post(this, trx.urltiket, in.toString(), "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String rec = new String(responseBody);
                    Log.e("kereta booking", "onSuccess: "+statusCode );
                    pbload.setVisibility(View.GONE);
                    try {
                        JSONObject json = new JSONObject(rec);
                        // A reply without an "ok" field throws and lands in the catch, which shows
                        // the booking-failed toast; "ok" false shows the server's "msg".
                        if(json.getBoolean("ok")){
                            JSONObject dret = json.getJSONObject("data");
                            // Kept on the activity before the seat map call so that a failed seat
                            // map request can be retried without booking twice.
                            Keretac.this.penumpang=dret.toString();
                            getGerbong(Keretac.this.penumpang);
                        }else {
                            Toast.makeText(Keretac.this,json.getString("msg"),Toast.LENGTH_SHORT).show();
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                        Toast.makeText(Keretac.this,"Booking gagal, data tidak ditemukan",Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    error.printStackTrace();
                    pbload.setVisibility(View.GONE);
                    Toast.makeText(Keretac.this,"Terjadi kesalahan",Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(this,"Terjadi kesalahan",Toast.LENGTH_SHORT).show();
            pbload.setVisibility(View.GONE);
        }
    }
    /**
     * Requests the carriage seat map for the stored train and, on success, saves the booking data,
     * the seat map and the current time, then replaces this screen with Keretad.
     */
    private void getGerbong(String datapenumpang){
        try {
            pbload.setVisibility(View.VISIBLE);
            JSONObject in =new JSONObject();
            in.put("command","TRAIN.SEATMAP");
            // The seat map request carries only the train object; the passenger data given to this
            // method is saved locally, not sent.
            JSONObject jdet = new JSONObject(data);
            in.put("train",jdet);
            Log.e("kereta seatmap", "send: "+in.toString() );
            HttpSend hs =new HttpSend();
            hs.setTimeout(90000);
            hs.post(this, trx.urltiket, in.toString(), "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String rec = new String(responseBody);
                    Log.e("kereta seatmap", "onSuccess: "+rec );
                    pbload.setVisibility(View.GONE);
                    try {
                        JSONObject json = new JSONObject(rec);
                        if(json.getBoolean("ok")){
                            JSONArray dret = json.getJSONArray("data");
                            // commit() finishes writing before Keretad starts, so it can read
                            // "penumpang", "gerbong" and "waktu" (milliseconds since the epoch) at
                            // once.
                            SharedPreferences setting = getApplicationContext().getSharedPreferences("kereta", MODE_PRIVATE);
                            SharedPreferences.Editor editor = setting.edit();
                            editor.putString("penumpang",datapenumpang);
                            editor.putString("gerbong",dret.toString());
                            editor.putLong("waktu",System.currentTimeMillis());
                            editor.commit();
                            Intent i=new Intent(Keretac.this,Keretad.class);
                            startActivity(i);
                            // Finishing here means going back from Keretad does not return to this
                            // form.
                            finish();
                        }else {
                            Toast.makeText(Keretac.this,json.getString("msg"),Toast.LENGTH_SHORT).show();
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                        Toast.makeText(Keretac.this,"Booking gagal, data gerbong tidak ditemukan",Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    error.printStackTrace();
                    pbload.setVisibility(View.GONE);
                    Toast.makeText(Keretac.this,"Terjadi kesalahan",Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(this,"Terjadi kesalahan",Toast.LENGTH_SHORT).show();
            pbload.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch ( item.getItemId())
        {
            // The up button does the same as onBackPressed: drop the stored train and reopen
            // Keretab.
            case android.R.id.home:
                SharedPreferences setting = getApplicationContext().getSharedPreferences("kereta", MODE_PRIVATE);
                SharedPreferences.Editor editor = setting.edit();
                editor.remove("kereta");
                editor.commit();
                Intent i=new Intent(Keretac.this,Keretab.class);
                startActivity(i);
                finish();
                return true;
            default :
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Pads one-digit values with a leading zero for the date text: 5 gives "05", 12 gives "12".
     */
    public String checkDigit(int number) {
        return number <= 9 ? "0" + number : String.valueOf(number);
    }
    /**
     * Fills the header from the stored train JSON and rebuilds the passenger rows from jdewasa and
     * jbayi; the rows are built even if the header parsing fails.
     */
    private void loadTampilan(){
        try {

            JSONObject jdet = new JSONObject(data);
            JSONObject jdseat = jdet.getJSONObject("seat");
            JSONObject jdfrom = jdet.getJSONObject("from");
            JSONObject jdto = jdet.getJSONObject("to");
            Log.e("loadTampilan: ",jdet.toString() );
            String dnama = jdet.getString("trainName");
            String dgrade = jdseat.getString("grade");
            String dclass = jdseat.getString("class");
            harga= jdseat.getInt("price");
            String wktf = jdfrom.getString("name")+" ke "+jdto.getString("name");
            tvtujuan.setText(wktf);
            wktf = jdfrom.getString("date")+" "+jdfrom.getString("time");
            tvwkta.setText(wktf);
            wktf = jdto.getString("date")+" "+jdto.getString("time");
            tvwktb.setText(wktf);
            // Grade "E" shows Eksekutif, "B" shows Bisnis, and any other grade falls through to
            // Ekonomi, with the seat class in brackets.
            if(dgrade.equals("E")){
                tvnama.setText(dnama+".Eksekutif("+dclass+")");
            }else if(dgrade.equals("B")){
                tvnama.setText(dnama+".Bisnis("+dclass+")");
            }else {
                tvnama.setText(dnama+".Ekonomi("+dclass+")");
            }

            tvjbayi.setText(" x "+jbayi);
            tvjdewasa.setText(" x "+ jdewasa);
            // Adult subtotal is count times price: 2 adults at a price of 150000 pass "300000" to
            // the formatter, shown as "Rp " plus its result.
            tvtdewasa.setText("Rp "+ SparateThousands.getDecimalFormattedString(String.valueOf(jdewasa*harga)));
            // The total uses the same adult amount; infants are shown only as a count and add
            // nothing to it.
            tvtotal.setText("Rp "+SparateThousands.getDecimalFormattedString(String.valueOf(jdewasa*harga)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // One Calendar is shared by every picker and never changed, so each dialog opens on
        // today's date rather than on a date picked earlier.
        final Calendar cal = Calendar.getInstance();

        // Clearing first keeps repeated calls from stacking extra rows, which matters because
        // prosesBooking reads every child of these layouts.
        lndewasa.removeAllViews();
        for(int i=0;i<jdewasa;i++){
            View vd = LayoutInflater.from(this).inflate(R.layout.lkeretaitembookingd,null);
            TextView tvjudul = vd.findViewById(R.id.tvkeretaibdjudul);
            // Row titles count from 1 for display, while i counts from 0.
            tvjudul.setText("Penumpang Dewasa "+String.valueOf(i+1));
            final TextView tvtgld = vd.findViewById(R.id.tvkeretaibdtgl);
            tvtgld.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    int date = cal.get(Calendar.DATE);
                    DatePickerDialog datePickerDialog = new DatePickerDialog(Keretac.this, DatePickerDialog.THEME_HOLO_DARK, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int tahun, int bulan, int tanggal) {
                            // DatePicker months are 0-based, so bulan 2 is written as "03"; the
                            // result is a year-month-day string used as "birthdate".
                            tvtgld.setText(
                                    String.valueOf(tahun)+"-"
                                    +checkDigit(bulan+1)+"-"
                                    +checkDigit(tanggal));
                        }
                    }, year, month, date);
                    datePickerDialog.show();
                }
            });
            lndewasa.addView(vd);
        }
        lnbayi.removeAllViews();
        // Infant rows mirror the adult rows with their own layout and ids, and they have no phone
        // field.
        for(int i=0;i<jbayi;i++){
            View vd = LayoutInflater.from(this).inflate(R.layout.lkeretaitembookingb,null);
            TextView tvjudul = vd.findViewById(R.id.tvkeretaibbjudul);
            tvjudul.setText("Penumpang Bayi "+String.valueOf(i+1));
            final TextView tvtglb =vd.findViewById(R.id.tvkeretaibbtgl);
            tvtglb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    int date = cal.get(Calendar.DATE);
                    DatePickerDialog datePickerDialog = new DatePickerDialog(Keretac.this, DatePickerDialog.THEME_HOLO_DARK, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int tahun, int bulan, int tanggal) {
                            tvtglb.setText(
                                    String.valueOf(tahun)+"-"
                                            +checkDigit(bulan+1)+"-"
                                            +checkDigit(tanggal));
                        }
                    }, year, month, date);
                    datePickerDialog.show();
                }
            });
            lnbayi.addView(vd);
        }


    }



}
