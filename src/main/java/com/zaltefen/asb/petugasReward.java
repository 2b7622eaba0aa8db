/*
 * Staff screen for looking up a member's reward by member code and transaction ID, then either
 * exchanging its points or cancelling it after a confirmation step. Proses reads and trims both
 * fields, rejects an empty one with a toast, and otherwise passes them to
 * trx.getListpetugasreward. Tukar and Batal reuse the codes saved by the last Proses press. Batal
 * also acts as a two-step confirm that relabels the buttons, and that label then decides which trx
 * call Tukar makes. onStart sends a logged-in user to the password screen once the idle limit in
 * setting has passed.
 */
package com.zaltefen.asb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class petugasReward extends AppCompatActivity {
    /**
     * Static view references are overwritten on every onCreate, so they always point at the most
     * recently created instance of this screen.
     */
    static Button btkeluar, bttukar, btproses, btbatal;
    static Context con;
    static TextView tv;
    static LinearLayout lnlist;
    static AutoCompleteTextView edmember, edtrxid;
    public static TextView tvinfo;
    public static LinearLayout lnbtn;

    public static Activity act;
    /**
     * Filled by every Proses press, even one that then stops on an empty field; they stay null
     * until the first press.
     */
    static String kdmember, trxid;
    /**
     * True only between onStart and onStop.
     */
    public static Boolean aktif = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lpetugasreward);
        con = this;
        act = this;
        lnbtn = (LinearLayout) findViewById(R.id.lnpetugasbt);
        tvinfo = (TextView) findViewById(R.id.tvpetugasinfo);

        edmember = (AutoCompleteTextView) findViewById(R.id.edpetugasMember);
        edtrxid = (AutoCompleteTextView) findViewById(R.id.edpetugasTrxid);

        btkeluar = (Button) findViewById(R.id.btpetugasKeluar);
        btkeluar.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        btproses = (Button) findViewById(R.id.btpetugasProses);
        btproses.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Trimming makes a field of only spaces count as empty in the checks below.
                kdmember = edmember.getText().toString().trim();
                trxid = edtrxid.getText().toString().trim();
                if (kdmember.equals("")) {
                    Toast.makeText(con, "Kode Member masih Kosong", Toast.LENGTH_LONG).show();
                } else if (trxid.equals("")) {
                    Toast.makeText(con, "TRX ID masih Kosong", Toast.LENGTH_LONG).show();
                } else {
                    tvinfo.setText("");
                    trx.getListpetugasreward(kdmember,trxid);
                }
            }
        });

        btbatal = (Button) findViewById(R.id.btpetugasBatal);
        btbatal.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The button label holds the state: "Tidak" means the cancel question is already
                // showing, so a second press just closes the screen.
                if (btbatal.getText().toString().equals("Tidak")) {
                    finish();
                } else {
                    // First press enters confirm mode: Tukar now reads "Ya", so its next press
                    // cancels the reward instead of exchanging points.
                    btbatal.setText("Tidak");
                    bttukar.setText("Ya");
                    tvinfo.setText("Apakah anda ingin membatalkan poin reaward ini ?");
                }
            }
        });
        bttukar = (Button) findViewById(R.id.btpetugasTukar);
        bttukar.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                tvinfo.setText("");
                // The button row is hidden before the request goes out, so the same action cannot
                // be sent twice from this screen; nothing in this class makes it visible again.
                lnbtn.setVisibility(View.INVISIBLE);
                if (bttukar.getText().toString().equals("Ya")) {
                    trx.petugasbatalkanreward(kdmember,trxid);
                } else {
                    trx.petugastukarpoin(kdmember,trxid);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        aktif = true;
        // trx.con is pointed at this screen so the loader ImageView created in onCreateOptionsMenu
        // uses it as its context.
        trx.con = this;
        // With bataswaktu at 300000 ms, a last interaction 300001 ms ago while masuk is true opens
        // the password screen and closes this one.
        if (System.currentTimeMillis() - setting.tmLogout > setting.bataswaktu && setting.masuk) {
            Intent intent = new Intent(trx.con, password.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        aktif = false;
    }
    @Override
    public void onUserInteraction() {
        // The timestamp is refreshed only while still inside the window; once expired it stays
        // old, so the next onStart still forces the password screen.
        if (System.currentTimeMillis() - setting.tmLogout <= setting.bataswaktu) {
            setting.tmLogout = System.currentTimeMillis();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The hidden loader item is stored in the shared trx.loadertrx, so the screen whose menu
        // was built last owns it.
        trx.loadertrx =
                menu.add("loader");
        trx.loadertrx.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        ImageView iv = new ImageView(trx.con);
        iv.setImageResource(R.drawable.loader);
        iv.setClickable(true);
        trx.loadertrx.setActionView(iv);
        trx.loadertrx.setVisible(false);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
