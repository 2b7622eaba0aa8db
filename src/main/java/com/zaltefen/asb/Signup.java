/*
 * Builds a sign-up form in code, with one text field per entry of field. The trimmed values are
 * posted as a SIGNUP command to trx.urlServer, unsigned and outside trx.kirim. The server's
 * message is shown whatever the answer. When ok is true, the profile is stored through
 * DatabaseHandler.insertSetting and the screen closes.
 */
package com.zaltefen.asb;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltefen.HttpSend;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Member sign-up: the profile fields and the phone number, sent to the sign-up address that
 * Daftar.cekSignup set; on success the profile is kept as the rows that getprofil reads.
 */
public class Signup extends AppCompatActivity {
    /**
     * The order links each key to its slot in ed and to the JSON keys. msisdn must stay last,
     * because only the entries before it are stored.
     */
    static final String[] field = {"nama", "alamat", "kelurahan", "kecamatan", "kota", "provinsi", "kodepos", "msisdn"};
    final EditText[] ed = new EditText[field.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout ln = new LinearLayout(this);
        ln.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < field.length; i++) {
            ed[i] = new EditText(this);
            // The hint is the key in capitals, for example KELURAHAN.
            ed[i].setHint(field[i].toUpperCase());
            ln.addView(ed[i]);
        }
        Button btkirim = new Button(this);
        btkirim.setText("DAFTAR");
        ln.addView(btkirim);
        ScrollView sv = new ScrollView(this);
        sv.addView(ln);
        setContentView(sv);
        btkirim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                kirim();
            }
        });
    }

    void kirim() {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("command", "SIGNUP");
            // Values are trimmed, so a field holding only spaces is sent as an empty string.
            for (int i = 0; i < field.length; i++) jo.put(field[i], ed[i].getText().toString().trim());
            // startDialogProses shows its dialog on trx.con, so trx.con must point at this screen
            // first.
            trx.con = this;
            trx.startDialogProses("Tunggu Koneksi Server");
            new HttpSend().post(this, trx.urlServer, jo.toString(), "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    trx.stopDialogProses();
                    try {
                        JSONObject r = new JSONObject(new String(responseBody));
                        Toast.makeText(Signup.this, r.getString("message"), Toast.LENGTH_LONG).show();
                        if (r.getBoolean("ok")) {
                            DatabaseHandler db = new DatabaseHandler(Signup.this);
                            // Each value is saved under its key with "prof" added, for example
                            // namaprof or kodeposprof. The loop stops before msisdn.
                            for (int i = 0; i < field.length - 1; i++) db.insertSetting(field[i] + "prof", jo.getString(field[i]));
                            db.close();
                            finish();
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    trx.stopDialogProses();
                    // After a network failure the form stays filled, so the user can send it
                    // again.
                    Toast.makeText(Signup.this, "Koneksi ke server gagal ", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
