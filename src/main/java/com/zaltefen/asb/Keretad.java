/*
 * Lets the user move each adult passenger of a train booking to another seat, then sends the new
 * seats to the ticket server. The booking and the wagon layout are read from the "kereta"
 * preferences, and each adult is copied into setting.japassenger. The radio group picks which
 * passenger is active, and every change of the active passenger redraws the seat map through
 * gambar and tandai. On a successful reply, simpan writes the new seats and the server's layout
 * back to the preferences and hands over to Keretae.
 */
package com.zaltefen.asb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.zaltefen.HttpSend;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Seat choice: one radio button per adult, the wagons in a pager. A passenger's seat carries code
 * 11 and up, the active passenger's 21 and up, as AdapterGerbong reads them.
 */
public class Keretad extends AppCompatActivity {
    public static RadioGroup rgp;
    ViewPager vp;
    ProgressBar pb;
    JSONObject jobooking;
    JSONArray jagerbong;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lkeretad);
        rgp = findViewById(R.id.rgkeretad);
        vp = findViewById(R.id.vpkeretad);
        pb = findViewById(R.id.pbkeretad);
        Button btproses = findViewById(R.id.btkeretadproses);
        // Both "penumpang" and "gerbong" must already hold JSON. An empty string makes the parse
        // throw, and the catch below then leaves the passenger list empty.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("kereta", MODE_PRIVATE);
        try {
            jobooking = new JSONObject(pref.getString("penumpang", ""));
            jagerbong = new JSONArray(pref.getString("gerbong", ""));
            JSONArray adults = jobooking.getJSONObject("passengers").getJSONArray("adults");
            // Rebuilt from scratch on each create, so passengers from an earlier booking do not
            // remain.
            setting.japassenger = new JSONArray();
            for (int i = 0; i < adults.length(); i++) {
                JSONObject a = adults.getJSONObject(i);
                JSONArray seat = a.getJSONArray("seat");
                JSONObject jp = new JSONObject();
                jp.put("name", a.getString("name"));
                // The first passenger starts as the active one, so three adults get the codes 21,
                // 12 and 13.
                jp.put("nomor", (i == 0 ? 21 : 11) + i);
                jp.put("wagon", a.getJSONArray("wagon"));
                // A copy made through the array's text, so changing the copy leaves jobooking's
                // seat unchanged.
                jp.put("seat", new JSONArray(seat.toString()));
                jp.put("col", seat.getString(1));
                // Seats are written as number then letter, for example ["5","A"]. The row index is
                // the number less one, 4 here, and the column is "A".
                jp.put("row", Integer.parseInt(seat.getString(0)) - 1);
                setting.japassenger.put(jp);
                RadioButton rb = new RadioButton(this);
                rb.setText((i + 1) + ". " + jp.getString("name") + "\n    " + jp.getJSONArray("wagon").getString(0) + "-"
                        + jp.getJSONArray("wagon").getString(1) + " / " + seat.getString(0) + seat.getString(1));
                rgp.addView(rb);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        rgp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The position of the checked button in the group. This equals the passenger's
                // index because the buttons were added in order. It is -1 when no button is
                // checked.
                int aktif = group.indexOfChild(group.findViewById(checkedId));
                if (aktif < 0) return;
                try {
                    for (int j = 0; j < setting.japassenger.length(); j++) {
                        // Only the active passenger gets a code from 21 up. With the second of
                        // three passengers active, the codes become 11, 22 and 13.
                        setting.japassenger.getJSONObject(j).put("nomor", (j == aktif ? 21 : 11) + j);
                    }
                    gambar();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
        // Checking the first button after the listener is set fires that listener, which draws the
        // seat map for the first time.
        if (rgp.getChildCount() > 0) ((RadioButton) rgp.getChildAt(0)).setChecked(true);
        btproses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                simpan();
            }
        });
    }

    // the seat map again: the booked seats freed, each passenger's pick marked with their nomor
    void gambar() throws Exception {
        // Works on a copy made through the layout's text, so the stored layout stays unmarked
        // between redraws.
        JSONArray ja = new JSONArray(jagerbong.toString());
        JSONArray adults = jobooking.getJSONObject("passengers").getJSONArray("adults");
        // Each booked seat is first set to 0, so a seat a passenger has moved away from shows as
        // free.
        for (int i = 0; i < adults.length(); i++) {
            JSONArray seat = adults.getJSONObject(i).getJSONArray("seat");
            tandai(ja, adults.getJSONObject(i).getJSONArray("wagon"), seat.getString(1), Integer.parseInt(seat.getString(0)) - 1, 0);
        }
        for (int i = 0; i < setting.japassenger.length(); i++) {
            JSONObject jp = setting.japassenger.getJSONObject(i);
            tandai(ja, jp.getJSONArray("wagon"), jp.getString("col"), jp.getInt("row"), jp.getInt("nomor"));
        }
        // The current page is kept across the new adapter, so the map does not jump back to the
        // first wagon.
        int halaman = vp.getCurrentItem();
        vp.setAdapter(new AdapterGerbong(this, ja));
        vp.setCurrentItem(halaman);
    }

    static void tandai(JSONArray ja, JSONArray wagon, String col, int row, int kode) throws Exception {
        for (int i = 0; i < ja.length(); i++) {
            // Wagons are matched by comparing their JSON text, so the two arrays must hold the
            // same values in the same order.
            if (!ja.getJSONObject(i).getJSONArray("wagon").toString().equals(wagon.toString())) continue;
            JSONArray seats = ja.getJSONObject(i).getJSONArray("seats");
            for (int j = 0; j < seats.length(); j++) {
                // Puts kode at index row of every matching column's rows. An index past the end
                // grows the array and pads the gap with nulls.
                if (seats.getJSONObject(j).getString("col").equals(col)) seats.getJSONObject(j).getJSONArray("rows").put(row, kode);
            }
        }
    }

    // sends the picked seats; once the server has moved them, Keretae gets the passengers
    void simpan() {
        try {
            // Builds one entry per passenger with its wagon and seat, in the same order as the
            // adults.
            JSONArray seats = new JSONArray();
            for (int i = 0; i < setting.japassenger.length(); i++) {
                JSONObject jp = setting.japassenger.getJSONObject(i);
                seats.put(new JSONObject().put("wagon", jp.getJSONArray("wagon")).put("seat", jp.getJSONArray("seat")));
            }
            JSONObject in = new JSONObject();
            in.put("command", "TRAIN.CHANGESEAT");
            in.put("bookCode", jobooking.getString("bookCode"));
            in.put("seats", seats);
            // The progress bar is hidden again in both the success and the failure callback.
            pb.setVisibility(View.VISIBLE);
            new HttpSend().post(this, trx.urltiket, in.toString(), "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    pb.setVisibility(View.GONE);
                    try {
                        JSONObject json = new JSONObject(new String(responseBody));
                        // A refusal shows the server's msg and stays on this screen, so another
                        // seat can be picked.
                        if (!json.getBoolean("ok")) {
                            Toast.makeText(Keretad.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        JSONObject passengers = jobooking.getJSONObject("passengers");
                        JSONArray adults = passengers.getJSONArray("adults");
                        for (int i = 0; i < adults.length(); i++) {
                            // Only at this point are the picked seats copied into the booking,
                            // index for index.
                            adults.getJSONObject(i).put("wagon", setting.japassenger.getJSONObject(i).getJSONArray("wagon"));
                            adults.getJSONObject(i).put("seat", setting.japassenger.getJSONObject(i).getJSONArray("seat"));
                        }
                        JSONArray pbayi = new JSONArray();
                        JSONArray infants = passengers.optJSONArray("infants");
                        // Infants are optional in the booking; only their names are kept.
                        for (int i = 0; infants != null && i < infants.length(); i++) {
                            pbayi.put(infants.getJSONObject(i).getString("name"));
                        }
                        // The reply's data becomes the stored wagon layout. commit writes
                        // synchronously, so the values are saved before Keretae is started.
                        getApplicationContext().getSharedPreferences("kereta", MODE_PRIVATE).edit()
                                .putString("penumpang", jobooking.toString())
                                .putString("gerbong", json.getJSONArray("data").toString())
                                .putString("pdewasa", setting.japassenger.toString())
                                .putString("pbayi", pbayi.toString()).commit();
                        startActivity(new Intent(Keretad.this, Keretae.class));
                        // Closes this screen so that going back does not return to the seat
                        // choice.
                        finish();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    pb.setVisibility(View.GONE);
                    Toast.makeText(Keretad.this, "Gangguan jaringan, pilih kursi gagal", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
