/*
 * Shows the user's reward point balance and the list of products that can be bought with points,
 * built from the JSON text in setting.listpoin. On each onStart that passes the idle check,
 * loadreward clears the list and inflates one ldenom row per entry of the "produk" array. Tapping
 * a row's point price writes a "TUKAR POIN" row to the local transaksi table through
 * DatabaseHandler. It then calls trx.TukarPoin with the product code and the same row id.
 * Idle-timeout and loader-menu handling match the other screens.
 */
package com.zaltefen.asb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class poin extends AppCompatActivity {
    static Button btkeluar;
    static Context con;
    static TextView tv;
    static LinearLayout lnpoin;
    static TextView tvpoin;
    public static Activity act;
    public static Boolean aktif = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lpoinreward);
        con = this;
        act = this;
        lnpoin = (LinearLayout) findViewById(R.id.lnpoinlist);

        tvpoin = (TextView) findViewById(R.id.tvpoinreward);
        // The balance is read once at creation; later changes to setting.poinReward are not shown
        // until the screen is recreated.
        tvpoin.setText("POIN ANDA\n"+setting.poinReward);

       btkeluar = (Button) findViewById(R.id.btpoinKeluar);
        btkeluar.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        aktif = true;
        trx.con = this;
        if (System.currentTimeMillis() - setting.tmLogout > setting.bataswaktu && setting.masuk) {
            Intent intent = new Intent(trx.con, password.class);
            startActivity(intent);
            finish();
        } else {
            // The list is rebuilt only when no redirect to the password screen happens.
            loadreward();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        aktif = false;
    }

    @Override
    public void onUserInteraction() {
        if (System.currentTimeMillis() - setting.tmLogout <= setting.bataswaktu) {
            setting.tmLogout = System.currentTimeMillis();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
    /**
     * Static, so it works through con and lnpoin from the latest onCreate and must not run before
     * that.
     */
    public static void loadreward(){
        // Clearing first keeps repeated onStart calls from adding the rows twice.
        lnpoin.removeAllViews();

        try {
            // Expects an object with a "produk" array whose items have "kode", "nama" and "poin";
            // a parse error or missing key throws, is caught below, and leaves the rows added so
            // far.
            JSONObject job = new JSONObject(setting.listpoin);
            JSONArray produkList = job.getJSONArray("produk");
            for (int i = 0; i < produkList.length(); i++) {
                JSONObject produk = produkList.getJSONObject(i);
                View view = LayoutInflater.from(con)
                        .inflate(R.layout.ldenom, null);
                // The row is attached before its texts are filled; a failure further down still
                // leaves this row in the list.
                lnpoin.addView(view);
                TextView tvkode=(TextView)view.findViewById(R.id.tvdenomkode);
                 // These locals are captured by the click listener, so each row sends its own
                 // code, name and price.
                 String kode = produk.getString("kode");
                String nama = produk.getString("nama");
                String harga = produk.getString("poin");

                tvkode.setText(kode);
                ((TextView)view.findViewById(R.id.tvdenominfo)).setText(nama);
                ((TextView)view.findViewById(R.id.tvdenomharga)).setText("Tukar Poin:");
                TextView btharga=((TextView)view.findViewById(R.id.btdenomharga));
                btharga.setText(harga);
                btharga.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DatabaseHandler dbhandler = new DatabaseHandler(poin.con);
                            // The id from getMaxId is placed in the SQL unquoted, as a number.
                            String id = dbhandler.getMaxId();
                            // Single quotes are doubled to stay inside SQL literals, so a name
                            // O'Neil is stored as O''Neil; the price goes into info2 in brackets,
                            // so a poin of 500 becomes "[500]".
                            dbhandler.execQuery("insert or replace into transaksi(id" +
                                    ",jenis,nomor,denom,info,info1,info2) values ("+id+",'TUKAR POIN','"
                                    + trx.user.replace("'", "''") +
                                    "','" + kode.replace("'", "''") +
                                    "','','" + nama.replace("'", "''") +
                                    "','[" + harga.replace("'", "''") +
                                    "]')");
                            // The database is closed before the trx call.
                            dbhandler.close();
                            // The same id used for the inserted row is passed along with the
                            // product code.
                            trx.TukarPoin(kode,id);
                        }


                });
            }
        } catch (Throwable t) {
        }
    }
}
