/*
 * Serves as the app's entry lock screen: onStart reads the stored app token and login-password
 * hash from the local settings database and sets the screen up for registration, token entry,
 * password change or normal login. The one main button then acts on whichever mode the screen is
 * in, writing settings, starting the main or sign-up activity, and finishing. State is shared with
 * other screens through static fields on trx and setting, such as the server URL, token, logout
 * timer and mode flags. Each start also posts a version check that may store a support contact,
 * which cekCS turns into a chat link, and login mode queues a device-clock check against the
 * server.
 */
package com.zaltefen.asb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zaltefen.HttpSend;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class password extends AppCompatActivity {


    private String bestProvider;
    /**
     * True from onStart until onStop, so other code can tell whether this screen is showing.
     */
    public static Boolean aktif = false;
    /**
     * Shared countdown for wrong logins and logo taps. It starts at 4 and is never reset here, so
     * four wrong passwords bring it to 0 and open the reset dialog, and nineteen logo taps from
     * the start bring it to -15.
     */
    public static Integer isalahpasswd = 4;
    public static LocationManager lm;
    static ImageView ivlogo;
    static EditText edpasword, edpasswordconfirm, edpasswordBaru;
    /**
     * MD5 hash of the login password read from settings in onStart. It is "" when no login
     * password is set, and every check below treats that as accepting any input.
     */
    static String paswd = "";
    private ActionBar actionbar;
    static Button btMasuk, btkeluar;
    static TextView tvVersi, tvcs;
    public static Boolean ceklokasi = true;
    static Context con;
    static final int REQUEST_LOCATION = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lpasword);
        // trx.con is the context the Runnable, cekCS and the menu use, so it must point at this
        // activity before they run.
        trx.con = this;
        con = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        edpasword = (EditText) findViewById(R.id.edPasswordLogin);
        edpasswordBaru = (EditText)findViewById(R.id.edPasswordbaru);
        edpasswordconfirm = (EditText)findViewById(R.id.edPasswordconfirm);
        tvcs = (TextView) findViewById(R.id.tvpasswdcs);
        tvVersi = (TextView) findViewById(R.id.tvpasswdversi);
        btMasuk = (Button) findViewById(R.id.btMasukLogin);
        btkeluar = (Button) findViewById(R.id.btMasukKeluar);
        ivlogo = (ImageView) findViewById(R.id.ivpasswordlogo);
        tvVersi.setText("ver " + trx.getAppVersion());

        try {
            // ceklokasi is already true from its initializer, so this block only matters if
            // another screen set it false.
            if (setting.pakaiGPS) {
                ceklokasi = true;
            }
        }catch (Throwable t)
        {
            t.printStackTrace();
        }
        tvVersi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tapping the version label runs the location permission check.
                getLocation();
            }
        });

        // Repeated taps on the logo unlock hidden registration and maintenance options
        ivlogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap brings the counter one step closer to the hidden options.
                // Wrong-password attempts also lower it, so earlier failures mean fewer taps are
                // needed.
                isalahpasswd--;
                if (isalahpasswd <= -15) {
                    // With no stored token, the hidden mode turns the form into a manual
                    // registration: member code in the confirm field and app password in the
                    // password field. The button label set here is the text the click handler
                    // checks.
                    if (trx.password.equals("")) {
                        edpasswordconfirm.setVisibility(View.VISIBLE);
                        edpasswordconfirm.setHint("Masukan Kode member");
                        edpasword.setVisibility(View.VISIBLE);
                        edpasword.setHint("Masukan Password APP");
                        btMasuk.setText("Registrasi dengan Password");
                    } else {
                        final EditText ed = new EditText(con);
                        new AlertDialog.Builder(con).setTitle("Masukan Password").setView(ed).setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                               if (ed.getText().toString().trim().equals("hapusakun")) {

                                    DatabaseHandler db = new DatabaseHandler(con);
                                    SQLiteDatabase conn = db.getWritableDatabase();
                                    conn.execSQL("delete from setting");
                                    conn.close();
                                    db.close();
                                   tvVersi.setText("hapus akun sukses");
                                } else if (ed.getText().toString().trim().equals("dbeditor")) {
                                    setting.menuVisible = "dbeditor";
                                   tvVersi.setText("visible dbeditor");
                                } else if (ed.getText().toString().trim().equals("harga")) {
                                    setting.minSaldo = -100d;
                                   tvVersi.setText("visible harga");
                                } else if (paswd.equals(Enkrip.MD5(ed.getText().toString().trim()))) {
                                   tvVersi.setText(trx.password);
                                }
                                else if (ed.getText().toString().contains("http://")) {
                                   setting.menuVisible = "urlserver";
                                   trx.urlServer = ed.getText().toString().trim();
                                   tvVersi.setText("url:" + trx.urlServer);
                               }

                            }
                        }).setNegativeButton("Batal", null).show();
                    }
                }
            }
        });
        btkeluar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Outside password-change mode this closes the whole task. In change mode it only
                // closes this screen and returns to whatever opened it.
                if (setting.gantiPassword != true) {
                    finishAffinity();
                } else {
                    finish();
                }

            }
        });
        btMasuk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets trx.bsaldo and the local flag together. The flag is always true, so a
                // successful login with a password sets setting.masuk to true.
                Boolean saldo = trx.bsaldo = true;

                // The mode is recognised by the button label alone. If the label text in the logo
                // handler changes, this branch must change with it.
                if (btMasuk.getText().equals("Registrasi dengan Password")) {
                    trx.urlServer = "https://apps.server.example/h2h/?partner="+setting.partner;
                    String kode = edpasswordconfirm.getText().toString().trim().toUpperCase();
                    String passtoken = edpasword.getText().toString().trim();
                    if (kode.equals("") || passtoken.equals("")) {
                        Toast.makeText(con, "Kode member dan password masih kosong!", Toast.LENGTH_LONG).show();
                    } else {

                        // nextInt(900000) yields 0..899999, so zkey is always a six-digit string
                        // from 100000 to 999999.
                        String zkey = String.valueOf(100000 + new SecureRandom().nextInt(900000));
                        // For member code "AB1" and zkey "123456", the second and third arguments
                        // are "AB1123456" and "123456123456".
                        String apptoken = Enkrip.encryptAES128(passtoken, kode + zkey, zkey + zkey);
                        DatabaseHandler db = new DatabaseHandler(con);
                        db.insertSetting("password", apptoken);
                        db.insertSetting("zkey", zkey);
                        db.insertSetting("user", kode);
                        // Stores an MD5 of the Android ID joined with the typed app password,
                        // tying this registration to the device.
                        db.insertSetting("cek", Enkrip.MD5(Enkrip.getAndroidID() + edpasword.getText().toString().trim()));
                        db.insertSetting("server", trx.urlServer);
                        // idapp is the integer Julian day number computed in SQLite, followed by
                        // the first five characters of the encrypted token.
                        db.execQuery("insert or replace into setting(nama,isi) select 'idapp',cast(julianday('now') as int) || substr('" + apptoken + "',1,5)");
                        db.close();

                        trx.user = kode;
                        trx.password = apptoken;

                        // The main activity is started only if it is not already running. Stale
                        // pending transactions are relabelled first.
                        if(!setting.mainAktif)
                        {
                            DatabaseHandler db1 = new DatabaseHandler(password.con);
                            SQLiteDatabase conn=db1.getWritableDatabase();
                            // Pending transactions older than 70 hours by local time are moved to
                            // the 'hub. CS' status. The normal login path runs the same update.
                            conn.execSQL("update transaksi set status='hub. CS' where status='pending' and waktu<datetime('now','localtime','-70 hours')");
                            conn.close();
                            db1.close();
                            startActivity(new Intent(con, Mainc.class));
                        }

                    }
                } else if (setting.gantiPassword == true) {
                    // A change is allowed when the old password hashes to the stored value, or
                    // when no login password exists yet.
                    if (paswd.equals(Enkrip.MD5(edpasword.getText().toString().trim())) || paswd.equals("")) {
                        if (edpasswordBaru.getText().toString().trim().equals(edpasswordconfirm.getText().toString().trim()) == true) {
                            DatabaseHandler db = new DatabaseHandler(con);
                            String p = edpasswordBaru.getText().toString().trim();
                            // A blank new password is stored as "", which removes the login
                            // password. masuk is then cleared, because the next login needs no
                            // password.
                            if (p.equals("") == false) {
                                p = Enkrip.MD5(p);

                            } else {
                                setting.masuk = false;
                            }
                            db.insertSetting("passwordmasuk", p);

                            db.close();

                            // Starts the inactivity window that onUserInteraction extends.
                            setting.tmLogout = System.currentTimeMillis();
                            if(!setting.mainAktif)
                            {
                                startActivity(new Intent(con, Mainc.class));
                                cekminversi();
                            }
                            finish();

                        } else {
                            Toast.makeText(con, "Password konfirmasi dan password konfirmasi beda ", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(con, "Password Lama Salah", Toast.LENGTH_LONG).show();
                    }

                } else {
                    // With no token, or with the placeholder token string, login cannot go ahead,
                    // so the user is sent to registration. setting.onlyDaftarBySMS picks the SMS
                    // variant.
                    if (trx.password.equals("") || trx.password.equals("XTOKEN BELUM MASUKX")) {
                        if(setting.onlyDaftarBySMS)
                        {
                            startActivity(new Intent(con, DaftarbySMS.class));
                        }else
                        {
                            startActivity(new Intent(con, Daftar.class));
                        }

                        finish();
                    } else if (!paswd.equals("") && !paswd.equals(Enkrip.MD5(edpasword.getText().toString().trim()))) {

                        isalahpasswd--;
                        Toast.makeText(con, "password yang anda masukan salah", Toast.LENGTH_LONG).show();

                        // Once the shared counter reaches zero, each later wrong attempt offers
                        // the reset dialog again. Confirming deletes all settings, so the next
                        // start shows registration.
                        if (isalahpasswd <= 0) {
                            new AlertDialog.Builder(con).setTitle("Reset Akun").setMessage("Anda ingin Mereset Akun dan Password Anda ?").setPositiveButton("YA", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DatabaseHandler db = new DatabaseHandler(con);
                                    db.execQuery("delete from setting");
                                    db.close();
                                    finish();

                                }
                            }).setNegativeButton("Tidak", null).show();
                        }
                    } else {
                              setting.tmLogout = System.currentTimeMillis();
                        // masuk stays false when the account has no login password. Otherwise it
                        // takes the always-true saldo flag.
                        if (paswd.equals("")) {
                            setting.masuk = false;
                        } else {
                            setting.masuk = saldo;
                        }
                        if(!setting.mainAktif)
                        {
                            startActivity(new Intent(con, Mainc.class));
                            cekminversi();
                            DatabaseHandler db=new DatabaseHandler(con);
                            // These follow-up steps run only when this screen opens the main
                            // activity, not when it returns to one that is already running.
                            db.cekChalkey();
                            db.execQuery("update transaksi set status='hub. CS' where status='pending' and waktu<datetime('now','localtime','-70 hours')");
                            db.close();
                        }
                        finish();

                    }
                }


            }
        });

        // Pressing Enter in the password field acts like tapping the main button. The listener is
        // only on this field, not on the new-password fields.
        edpasword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN
                        && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    btMasuk.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        aktif = true;

        DatabaseHandler db = new DatabaseHandler(this);


        try {
            // A null result or any exception while reading counts as "no token", which shows the
            // registration layout.
            trx.password = db.getPassword();
            if (trx.password == null) {
                trx.password = "";
            }
        } catch (Throwable t) {
            trx.password = "";
        }
        // The placeholder token means registration was started but no token was entered yet. All
        // fields are hidden and the stored server URL is restored for that flow.
        if (trx.password.equals("XTOKEN BELUM MASUKX")) {
            edpasswordBaru.setVisibility(View.INVISIBLE);
            edpasswordconfirm.setVisibility(View.INVISIBLE);
            edpasword.setVisibility(View.INVISIBLE);
            trx.urlServer = db.getServer();
            btMasuk.setText("MASUKAN TOKEN");
        }
        else if (trx.password.equals("")) {
            edpasswordBaru.setVisibility(View.INVISIBLE);
            edpasswordconfirm.setVisibility(View.INVISIBLE);
            edpasword.setVisibility(View.INVISIBLE);
            btMasuk.setText("REGISTRASI");
        } else {
            // The login hash is read only when a real token exists. In the other two modes paswd
            // keeps the value it held before.
            paswd = db.getPasswordMasuk();

            if (paswd.equals("") == true) {
                edpasword.setVisibility(View.INVISIBLE);
            } else {
                edpasword.setVisibility(View.VISIBLE);
            }
            // setting.gantiPassword is set by whoever opens this screen to change the password.
            // Both label branches give the same text.
            if (setting.gantiPassword) {
                edpasswordBaru.setVisibility(View.VISIBLE);
                edpasswordconfirm.setVisibility(View.VISIBLE);
                edpasword.setText("");
                edpasswordBaru.setText("");
                edpasswordconfirm.setText("");
                if (paswd.equals("")) {
                    btMasuk.setText("SIMPAN");
                } else {
                    btMasuk.setText("SIMPAN");
                }
            } else {
                trx.urlServer = db.getServer();
                edpasswordBaru.setVisibility(View.INVISIBLE);
                edpasswordconfirm.setVisibility(View.INVISIBLE);
                btMasuk.setText("MASUK");
                // Posting rn queues it on the main thread, so the clock check runs after onStart
                // returns. It sets trx.urlServer again, replacing the value read just above.
                new Handler().post(rn);
            }
        }
        db.close();
        // The version check and the support-contact refresh run on every start, whatever the mode.
        cekminversi();

        cekCS();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing gantiPassword means the next start shows the normal login instead of the change
        // form.
        aktif = setting.gantiPassword = false;

        if (setting.pakaiGPS) {

            try {
                if(ceklokasi)
                {

                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (setting.pakaiGPS) {

            try {
                // Returns early unless at least one location permission is granted.
                if (ContextCompat.checkSelfPermission(trx.con, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(trx.con, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                if(ceklokasi)
                {

                }

            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }





    @Override
    public void onUserInteraction() {

        // The timer is extended only while the session is still inside setting.bataswaktu. Once
        // that window has passed, interaction no longer refreshes it, so the session stays
        // expired.
        if (System.currentTimeMillis() - setting.tmLogout <= setting.bataswaktu) {
            setting.tmLogout = System.currentTimeMillis();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuItem item;

        // Adds an action-bar slot that shows the loader image. It starts hidden and is published
        // through trx.loader so it can be shown while requests run.
        item = menu.add("loader");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        ImageView iv = new ImageView(trx.con);
        iv.setImageResource(R.drawable.loader);
        iv.setClickable(true);
        item.setActionView(iv);
        item.setVisible(false);
        trx.loader = item;

        return true;
    }



    void getLocation() {
        try {
            if (setting.pakaiGPS) {
                if (ContextCompat.checkSelfPermission(trx.con, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(trx.con, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }






    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // For manufacturer "acme" and model "X1" this gives "Acme X1". For model "acme X1" it
        // gives "Acme X1" without repeating the maker.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    private String capitalize(String s) {
        // Null or empty input gives "". Only the first character is changed, and the rest of the
        // string is kept as is.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public void cekminversi() {
        try {

            HttpSend h = new HttpSend();

            // Allows up to 90000 ms, that is 90 seconds, for the version request.
            h.setTimeout(90000);
            h.post(password.this, trx.urlServer, "{\"command\":\"CEKVERSI\"}", "application/json", new AsyncHttpResponseHandler() {


                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);


                    try {
                        JSONObject object = new JSONObject(response);
                        // A missing "ok" key throws, and the empty catch below swallows it, so a
                        // malformed reply does nothing.
                        if(object.getBoolean("ok"))
                        {
                            // The contact is stored and the link rebuilt only when the reply
                            // carries a "cs" field. Otherwise the earlier stored contact is kept.
                            if(response.contains("\"cs\""))
                            {
                                DatabaseHandler db=new DatabaseHandler(con);
                                db.insertSetting("cs",object.getString("cs"));
                                db.close();

                                cekCS();
                            }
                        }
                    } catch (Throwable t) {


                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    // Every failed version check shows this toast, and that includes the one run
                    // on each start.
                    Toast.makeText(con, "Koneksi ke server gagal ", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();

        }
    }

    // Compares the device clock with the server time and warns when they differ by more than a day
    public Runnable rn=new Runnable(){
        @Override
        public void run() {
            // Always aims at the fixed partner URL. Because trx.urlServer is shared, later
            // requests from any screen also use this URL.
            trx.urlServer ="https://apps.server.example/h2h/?partner="+setting.partner;


            try
            {


            String json;
            DatabaseHandler db = new DatabaseHandler(trx.con);
            json = ",\"user\":\"" + db.getUser() + "\"";
            SQLiteDatabase conn = db.getWritableDatabase();
            // Sends SQLite's UTC time plus seven hours as the device time, the same offset used in
            // the comparison below.
            Cursor c = conn.rawQuery("select datetime('now','+7 hours')", null);
            if (c.moveToFirst()) {
                json += ",\"waktu\":\"" + c.getString(0) + "\"";
            }
            c.close();
            conn.close();
            json += ",\"appid\":\"" + db.getIdAPP()+ "\"";
            db.close();

            json += ",\"model\":\"" + getDeviceName() + "\"";
            // The JSON is built by joining strings. A user name or model containing a quote would
            // make the body invalid.
            json = "{\"command\":\"waktu\""+json+"}";
            StringEntity payload =null;

                payload = new StringEntity(json);
            HttpSend h = new HttpSend();


                h.post(con, trx.urlServer, json, "application/json", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String response = new String(responseBody);
                        JSONObject j;
                        DatabaseHandler db;
                        String w;
                        try {
                            j = new JSONObject(response);

                            w = (j.getString("waktu"));
                            // Replies of three characters or fewer are treated as "no server time"
                            // and skipped.
                            if (w.length() > 3) {
                                db = new DatabaseHandler(trx.con);
                                SQLiteDatabase conn = db.getWritableDatabase();
                                // SQLite works out the absolute gap in seconds between the shifted
                                // device time and the server time passed as a bound argument. For
                                // example, a server time 25 hours behind gives 90000, which is
                                // over the 86400 limit.
                                Cursor c = conn.rawQuery("select abs(cast(strftime('%s','now','+7 hours') as int) - cast(strftime('%s',?) as int))", new String[]{w});
                                if (c.moveToFirst()) {
                                    if (c.getInt(0) > 60 * 60 * 24) {
                                        new AlertDialog.Builder(trx.con).setMessage("Silahkan COCOKAN JAM HP ANDA untuk menghindari masalah pada transaksi anda " +
                                                "\nAbaikan jika jam hp anda sudah tepat").setNegativeButton("Keluar", null).show();
                                    }
                                }
                                c.close();
                                conn.close();
                                db.close();
                            }
                        } catch (Throwable t) {

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
        }catch (Throwable t)
            {
                t.printStackTrace();
            }
                }

    };

    public void cekCS()
    {
        DatabaseHandler db=new DatabaseHandler(trx.con);
        SQLiteDatabase conn=db.getReadableDatabase();
        // Reads the support-contact text that cekminversi saved. If no row exists, cs stays "" and
        // the link is hidden.
        Cursor d=conn.rawQuery("select isi from setting where nama=\'cs\'",null);
        String cs="";
        if(d.moveToFirst())
        {
            cs=d.getString(0);
        }
        d.close();
        conn.close();
        db.close();

        // The contact link is hidden first and shown only when one of the patterns below matches.
        // A value of one character or less leaves it hidden.
        tvcs.setVisibility(View.GONE);
        if (cs.length()>1) {
            Pattern pattern;
            Matcher matcher;

            // Matches "wa" or "whatsapp" in any case, then at least one of !, =, space, colon, LF
            // or CR, then four or more digits. "WA: 08123456" gives "08123456" as group 2, and the
            // first match found wins.
            pattern = Pattern.compile("(?i)(wa|whatsapp)[\\!\\= \\:\\x0a\\x0d]+(\\d{4,})", Pattern.DOTALL);
            matcher = pattern.matcher(cs);
            if (matcher.find()) {
                final String cswa=matcher.group(2);
                tvcs.setText("Kontak CS WA");
                tvcs.setVisibility(View.VISIBLE);
                tvcs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent sendIntent = new Intent("android.intent.action.VIEW");
                            String url = "https://api.whatsapp.com/send?phone="+cswa+"&text=";
                            // Limiting the intent to the WhatsApp package makes the launch throw
                            // if that app is missing. The exception is caught and printed, and
                            // nothing opens.
                            sendIntent.setPackage("com.whatsapp");
                            sendIntent.setData(Uri.parse(url));
                            startActivity(sendIntent);
                        }catch (Throwable t)
                        {
                            t.printStackTrace();
                        }

                    }
                });
            }else
            {
                // Checked only when no WhatsApp number matched. It accepts digits or an @handle
                // after "telegram" or "tg", and the @ is removed, so "tg=@help" gives "help".
                pattern = Pattern.compile("(?i)(telegram|tg)[\\!\\= \\:\\x0a\\x0d]+(\\d{4,}|\\@[\\w]+)", Pattern.DOTALL);
                matcher = pattern.matcher(cs);
                if (matcher.find()) {
                    final String sCS=matcher.group(2).replace("@","");
                    tvcs.setText("Kontak CS TELEGRAM");
                    tvcs.setVisibility(View.VISIBLE);
                    tvcs.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {
                                // Tries the Telegram app's own scheme first. If no app handles it,
                                // the catch opens the web address for the same name.
                                Intent iTelegram = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain="+sCS));
                                startActivity(iTelegram);
                            } catch (Throwable e)
                            {
                                e.printStackTrace();
                                Intent iTelegram = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.telegram.me/"+sCS));
                                startActivity(iTelegram);
                            }


                        }
                    });
                }
            }
        }
    }

}
