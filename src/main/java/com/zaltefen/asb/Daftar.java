/*
 * Runs the registration screen that binds this install to a member account through one of two
 * server flows, chosen by the center checkbox. With the box ticked, a CONNECT request to urlgenapp
 * returns an id, a token and an SMS text. The screen then switches to the send-SMS layout, and
 * konfirmasi polls CONFIRM until the server answers ok and the stored password can be decrypted
 * with the token. With the box unticked, a PASSWORD request returns an encrypted password, a
 * checksum and a user, and the same button then takes the token typed by the user to decrypt it.
 * Progress is kept in the local setting table, so onStart can put either flow back on screen after
 * the activity is recreated.
 */
package com.zaltefen.asb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltefen.HttpSend;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Most fields are static, so a recreated instance still sees msisdn, pin, idapp, token and the
 * other values loaded earlier in the same process. The anonymous callbacks and konfirmasi read
 * these fields rather than locals, which lets a resumed poll send the same sign as the original
 * request.
 */
public class Daftar extends AppCompatActivity {
    /**
     * Both are reassigned to the current instance in onCreate. Toasts, dialogs and every
     * DatabaseHandler in the callbacks use con, so they act on the most recently created screen.
     */
    static Context con;
    static Activity act;
    /**
     * Set in onStart and cleared in onStop. konfirmasi updates the expiry label only while it is
     * true, so polling keeps running in the background without touching the label.
     */
    static boolean aktif;
    /**
     * Each not-ok server reply decrements this before its message is shown, and the activity
     * finishes once it reaches zero. Starting at 4, three rejections leave 1 and the fourth brings
     * it to 0. Because it is static, recreating the activity in the same process does not restore
     * it.
     */
    static int count=4;
    public static TextView lbpesan,lbmsisdn,lbserver,lbpin;
    public static EditText edmsisdn,edpin,edcenter;
    public static Spinner cbserver;
    public static Button btdaftar,btsignup;
    private  MySMSBroadcastReceiver smsBroadcast;
    private  IntentFilter mIntentFilter;
    /**
     * These are assigned only after viewKirimSms swaps in the SMS layout and are null before that.
     * konfirmasi checks for null before writing the expiry text.
     */
    public static TextView tvpesansms,tvexpiredsms;
    private ImageView ivkontak;
    private CheckBox cekcenter;
    /**
     * Endpoint for the CONNECT and CONFIRM requests. Either URL dialog in onCreate replaces it,
     * together with trx.urlServer, for the rest of the process.
     */
    private static String urlgenapp="https://apps.example/genapp/";
    /**
     * Posts rappkonfirm on the main thread. onDestroy removes any pending post, so a delayed poll
     * does not outlive the screen.
     */
    public Handler happkonfirm=new Handler();
    /**
     * Set true when konfirmasi starts, and false on an ok CONFIRM reply or an exception during
     * setup. The CONNECT success path and onStart check it so that only one polling chain is
     * started.
     */
    private Boolean baktifkonfirm=false;
    /**
     * msisdn is kept in the 62-prefixed form and pin in upper case. Every request signs with MD5
     * of these two values joined by a space, so changing either after CONNECT breaks the CONFIRM
     * signature.
     */
    private static String msisdn="",pin="";
    /**
     * Number the SMS or WhatsApp message is sent to. It is filled from edcenter when the button is
     * pressed, or fixed for the test account.
     */
    private static String nocenter="";
    /**
     * idapp and token come from the CONNECT reply. idapp is sent back in CONFIRM, and token later
     * forms the decryption key for the password.
     */
    private static String idapp="";
    private static String token="";
    /**
     * Remaining registration time read from db.getwktReg(). It is shown through secondsToMinute,
     * and konfirmasi abandons the flow once it falls below 1.
     */
    private static int countapp=0;
    /**
     * passwd holds the encrypted password and csum holds the MD5 that the decrypted text must
     * match; both are filled by PASSWORD or CONFIRM replies.
     */
    private static String passwd="";
    private static String user="";
    private static String csum="";

    /**
     * Taps on lbpesan left before the custom URL dialog opens. Twenty taps count it down to 0, and
     * the 21st tap and every tap after it open the dialog. It is an instance field, so it starts
     * again at 20 in a new instance.
     */
    int icount=20;
    /**
     * The isDestroyed check skips konfirmasi when a post runs after the activity is gone, for
     * example one reposted by a reply that arrived late.
     */
    private Runnable rappkonfirm=new Runnable() {
        @Override
        public void run() {
           if (!isDestroyed()) konfirmasi();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ldaftar);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // trx.con is pointed at this activity as well; onCreateOptionsMenu builds the loader view
        // with it.
        con = this;
        act = this;
        trx.con =this;
        lbpesan = (TextView) findViewById(R.id.lbDaftarPesan);
        lbmsisdn = (TextView) findViewById(R.id.lbdaftarmsisdn);
        lbserver = (TextView) findViewById(R.id.lbdaftarServer);
        lbpin = (TextView) findViewById(R.id.lbdaftarpin);
        edmsisdn = (EditText) findViewById(R.id.eddaftarmsisdn);
        edpin = (EditText) findViewById(R.id.eddaftarpin);
        cbserver= (Spinner) findViewById(R.id.cbdaftarserver);
        btsignup= (Button) findViewById(R.id.btdaftarsignup);
        edcenter= (EditText) findViewById(R.id.eddaftarcenter);
        cekcenter= (CheckBox) findViewById(R.id.cekdaftarcenter);
        ivkontak= (ImageView) findViewById(R.id.ivdaftarkontak);
        // The chosen item, with its spaces removed, becomes the partner parameter of the server
        // URL, so "IMAM BONJOL" is sent as "IMAMBONJOL". The CUSTOMURL check in the spinner
        // listener matches none of these three items.
        String items[] = {"SEMARANG","PEKALONGAN","IMAM BONJOL"};
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(con, android.R.layout.simple_list_item_1,items);
        cbserver.setAdapter(adapter);
        // Takes the first app signature returned. It is sent as the hash field of the PASSWORD
        // request.
        setting.smshash=new AppSignatureHelper(con).getAppSignatures().get(0);

        // Enter on the PIN field runs btdaftar's click handler, so the keyboard follows the same
        // path as the button. btdaftar is assigned further down in onCreate, before any key can
        // arrive.
        edpin.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    btdaftar.performClick();
                    return true;
                }
                return false;
            }
        });


        // tapping the message label repeatedly opens a dialog to enter a custom server URL
        lbpesan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The countdown happens silently, with no feedback to the user until the dialog
                // appears.
                if(icount>0) {
                    icount--;
                } else {
                    final EditText ed = new EditText(con);
                    new AlertDialog.Builder(con)
                            .setTitle("Masukan Kode")
                            .setView(ed)
                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only input containing "http" is accepted, and anything else
                                    // is dropped without a message. Setting menuVisible to
                                    // "urlserver" makes the PASSWORD flow keep this URL instead of
                                    // building one from the partner name.
                                    if (ed.getText().toString().contains("http")) {
                                        setting.menuVisible = "urlserver";
                                        trx.urlServer = ed.getText().toString().trim();
                                        urlgenapp = ed.getText().toString().trim();
                                        lbpesan.setText(trx.urlServer);
                                    }
                                }
                            })
                            .setNegativeButton("Batal", null).show();
                }
            }
        });
        cbserver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Offers the same URL dialog as the hidden lbpesan path when an item named
                // CUSTOMURL is selected.
                if(cbserver.getItemAtPosition(position).toString().equals("CUSTOMURL")) {
                    final EditText ed = new EditText(con);
                    new AlertDialog.Builder(con)
                            .setTitle("Masukan CustomURL")
                            .setView(ed)
                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (ed.getText().toString().contains("http")) {
                                        setting.menuVisible = "urlserver";
                                        trx.urlServer = ed.getText().toString().trim();
                                        urlgenapp = ed.getText().toString().trim();
                                        lbpesan.setText(trx.urlServer);
                                    }
                                }
                            })
                            .setNegativeButton("Batal", null).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Ticking the box selects the CONNECT/SMS flow, which posts to urlgenapp, so the center
        // number field and the contact picker appear and the server spinner is hidden. The spinner
        // only matters for the PASSWORD flow.
        cekcenter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    edcenter.setVisibility(View.VISIBLE);
                    ivkontak.setVisibility(View.VISIBLE);
                    if(setting.tampilListServer) {
                        cbserver.setVisibility(View.INVISIBLE);
                        lbserver.setVisibility(View.INVISIBLE);
                    }
                } else {
                    edcenter.setVisibility(View.GONE);
                    ivkontak.setVisibility(View.GONE);
                    if(setting.tampilListServer) {
                        cbserver.setVisibility(View.VISIBLE);
                        lbserver.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        ivkontak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Limits the picker to phone entries. Request code 11 is the case handled in
                // onActivityResult.
                Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(i, 11);
            }
        });
        // What the button does depends on its current label. "ULANG REGISTRASI" resets the token
        // stage, the signup label starts cekSignup, and an empty label does nothing.
        btsignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is restored from the static msisdn and pin, so the user sees the
                // normalized 62 number rather than what was typed.
                if(btsignup.getText().toString().equals("ULANG REGISTRASI")) {
                    lbmsisdn.setText("MSISDN");
                    lbpin.setText("PIN");
                    edpin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    edmsisdn.setText(msisdn);
                    edpin.setText(pin);
                    if(setting.tampilListServer) {
                        lbserver.setVisibility(View.VISIBLE);
                        cbserver.setVisibility(View.VISIBLE);
                    } else {
                        lbserver.setVisibility(View.INVISIBLE);
                        cbserver.setVisibility(View.INVISIBLE);
                    }
                    btdaftar.setText("REGISTRASI APLIKASI");
                    if(setting.tampilsignup) {
                        btsignup.setText("Belum punya member? \nsilahkan Daftar member");
                    } else {
                        btsignup.setText("");
                    }
                    lbpesan.setText("");
                    // Clearing the whole setting table drops the token-stage rows, so onStart
                    // shows the fresh form next time instead of resuming.
                    DatabaseHandler db = new DatabaseHandler(con);
                    db.execQuery("delete from setting");
                    db.close();
                } else if (btsignup.getText().toString().equals("Belum punya member? \nsilahkan Daftar member")) {
                    cekSignup();
                }
            }
        });



        btdaftar= (Button) findViewById(R.id.btdaftarapp);
        // The button label selects the stage. "REGISTRASI APLIKASI" sends CONNECT or PASSWORD, and
        // any other label, such as LANJUT, treats the PIN field as the token.
        btdaftar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(btdaftar.getText().toString().equals("REGISTRASI APLIKASI")) {
                        // The upper-cased number has a leading 0 replaced by 62 only when it is
                        // all digits after the 0. For example, "08123" becomes "628123", while
                        // "0812-3" is left unchanged.
                        msisdn = edmsisdn.getText().toString().trim().toUpperCase();
                        msisdn = msisdn.replaceAll("^0([\\d]+)$","62$1");
                        pin = edpin.getText().toString().trim().toUpperCase();
                        nocenter = edcenter.getText().toString().trim();
                        // The test account is accepted only with its fixed PIN. It forces the
                        // center flow with a fixed center number, and later gets a test message
                        // instead of the server's SMS text.
                        if (msisdn.equals("6280000000000")) {
                            if (!pin.equals("123456")) {
                                lbpesan.setError("PIN yang anda masukan salah");
                                return;
                            } else {
                                cekcenter.setChecked(true);
                                nocenter = "0800000000001";
                            }
                        }
                        // These checks test the raw field text, so a field holding only spaces
                        // passes them even though the trimmed value is empty.
                        if (edmsisdn.getText().toString().equals("")) {
                            lbpesan.setText("No. HP masih kosong, harap diisi !");
                            Toast.makeText(con, "msisdn masih kosong !", Toast.LENGTH_LONG).show();
                        } else if (edpin.getText().toString().equals("")) {
                            lbpesan.setText("PIN masih kosong, harap diisi !");
                            Toast.makeText(con, "pin masih kosong !", Toast.LENGTH_LONG).show();
                        } else if(cekcenter.isChecked()) {
                            trx.startDialogProses("Tunggu Koneksi Server");
                            // The sign field is the lowercase MD5 of msisdn, a space and pin. With
                            // msisdn 628123 and pin ABC, it is the MD5 of "628123 ABC". The PIN
                            // itself is not part of this request.
                            String kirim = "{\"command\":\"CONNECT\",\"msisdn\":\"" + msisdn + "\",\"nama_hp\":\"" + getDeviceName() + "\",\"sign\":\"" + Enkrip.MD5(msisdn + " " + pin).toLowerCase() + "\"}";
                            new StringEntity(kirim);
                            HttpSend hs = new HttpSend();
                            // A 90000 ms timeout, shared by every request on this screen.
                            hs.setTimeout(90000);
                            Log.e("kirim registrasi SMS",kirim);
                            hs.post(con, urlgenapp, kirim, "application/json", new AsyncHttpResponseHandler() {
                                // On ok, the reply's id and token are stored, the SMS layout
                                // replaces the form with 1800 shown as 30:00, and polling starts
                                // 100 ms later.
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    String respon = new String(responseBody);
                                    try {
                                        Log.e("respon registrasi SMS", respon.length() + " bytes");

                                        JSONObject jo = new JSONObject(respon);
                                        if (jo.getBoolean("ok")) {
                                            edpin.setText("");
                                            idapp = jo.getString("id");
                                            token = jo.getString("token");
                                            if(msisdn.equals("6280000000000")) {
                                                viewKirimSms("\nAccount Test\nTunggu Sebentar\n",1800);
                                            } else {
                                                viewKirimSms(jo.getString("sms"),1800);
                                            }

                                            final DatabaseHandler db = new DatabaseHandler(con);
                                            // The raw reply is saved under konek so onStart can
                                            // read id, token and sms again. msisdnk, pink and
                                            // wktreg are saved with it, so a restart resumes the
                                            // same registration.
                                            db.insertSetting("konek", respon);
                                            db.insertSetting("msisdnk", msisdn);
                                            db.insertSetting("pink", pin);
                                            // onStart and konfirmasi resume or abandon the SMS
                                            // flow from the value getwktReg reads back after this
                                            // call.
                                            db.insertWktreg();
                                            db.close();

                                            // When a chain is already running, the new idapp and
                                            // token are picked up on its next poll, because
                                            // konfirmasi reads the static fields.
                                            if (!baktifkonfirm) {
                                                happkonfirm.postDelayed(rappkonfirm,100);
                                            }

                                        } else {
                                            count--;
                                            if (count <= 0) {
                                                Toast.makeText(con, "Anda sudah salah lebih dari 3X", Toast.LENGTH_LONG).show();
                                                finish();
                                            }
                                            String errmsg = jo.getString("message");
                                            // The server messages for a bad signature or an
                                            // unknown number are shown as one generic message, so
                                            // neither case is revealed separately.
                                            if (errmsg.equals("invalid sign") || errmsg.equals("unknown user")) {
                                                errmsg = "Nomor HP atau Pin atau Server yang Anda masukan salah";
                                            }
                                            new AlertDialog.Builder(con).setMessage(errmsg).setPositiveButton("TUTUP", null).show();
                                        }
                                    } catch (Throwable t) {
                                        Toast.makeText(con, t.getMessage(), Toast.LENGTH_LONG).show();
                                        t.printStackTrace();
                                    }
                                    // This runs after the ok branch, the error branch and any
                                    // exception from parsing, so the progress dialog closes
                                    // whenever a reply arrives.
                                    trx.stopDialogProses();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    Toast.makeText(con, "Koneksi ke server gagal ", Toast.LENGTH_LONG).show();
                                    trx.stopDialogProses();
                                }
                            });
                        } else {
                            trx.startDialogProses("Tunggu Koneksi Server");
                            msisdn = edmsisdn.getText().toString().trim().toUpperCase();
                            msisdn = msisdn.replaceAll("^0([\\d]+)$","62$1");
                            // A URL entered through either dialog takes priority. Otherwise the
                            // partner comes from the spinner when the server list is shown, or
                            // from setting.partner.
                            if (setting.menuVisible.equals("urlserver")) {
                                lbpesan.setText(trx.urlServer);
                            } else if(setting.tampilListServer) {
                                trx.urlServer = "https://apps.example/h2h/?partner=" + cbserver.getSelectedItem().toString().replace(" ","");
                            } else {
                                trx.urlServer = "https://apps.example/h2h/?partner=" + setting.partner;
                            }
                            pin = edpin.getText().toString().trim().toUpperCase();
                            // Unlike CONNECT, this request carries the PIN itself and the app
                            // signature hash as well as the same MD5 sign.
                            String kirim = "{\"command\":\"PASSWORD\",\"msisdn\":\"" + msisdn + "\",\"pin\":\"" + pin + "\",\"hash\":\"" + setting.smshash + "\",\"sign\":\"" + Enkrip.MD5(msisdn + " " + pin).toLowerCase() + "\"}";
                            new StringEntity(kirim);
                            HttpSend hs = new HttpSend();
                            hs.setTimeout(90000);
                            Log.e("kirim registrasi", "url: " +trx.urlServer);
                            hs.post(con, trx.urlServer, kirim, "application/json", new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    String respon = new String(responseBody);
                                    Log.e("respon registrasi", respon);
                                    try {
                                        JSONObject jo = new JSONObject(respon);
                                        // On ok, the same layout is turned into the token stage:
                                        // the user field shows the returned user, the PIN field
                                        // becomes numeric for the token, and the button reads
                                        // LANJUT.
                                        if (jo.getBoolean("ok")) {
                                            edpin.setText("");
                                            passwd = jo.getString("passwd");
                                            csum= jo.getString("csum");
                                            user = jo.getString("user");
                                            edmsisdn.setText(user);
                                            lbmsisdn.setText("USER");
                                            lbpin.setText("MASUKAN TOKEN");
                                            edpin.setInputType(InputType.TYPE_CLASS_NUMBER);
                                            edpin.requestFocus();
                                            btdaftar.setText("LANJUT");
                                            btsignup.setText("ULANG REGISTRASI");
                                            lbpesan.setText("Tunggu... Token akan dikirim melalui SMS/Whatsapp ");
                                            lbserver.setVisibility(View.INVISIBLE);
                                            cbserver.setVisibility(View.INVISIBLE);
                                            cekcenter.setVisibility(View.INVISIBLE);

                                            DatabaseHandler db= new DatabaseHandler(con);

                                            // One insert-or-replace with UNION SELECT writes all
                                            // the rows at once, and single quotes are doubled to
                                            // escape the SQL literals. idapp is built from the
                                            // integer Julian day followed by the first five
                                            // characters of passwd. dcount starts at 5 to count
                                            // token attempts.
                                            db.execQuery("insert or replace into setting(nama,isi) " +
                                                    "select 'idapp',cast(julianday('now') as int) || substr('" + passwd.replace("'","''") + "',1,5) " +
                                                    "union select 'password','" + passwd.replace("'","''") + "'" +
                                                    " union select 'user','" + user.replace("'","''") + "'" +
                                                    " union select 'csum','" + csum.replace("'","''") + "'" +
                                                    " union select 'server','" + trx.urlServer.replace("'","''") + "'" +
                                                    " union select 'msisdnk','" + msisdn.replace("'","''") + "'" +
                                                    " union select 'dcount','5'");
                                            db.close();
                                            // Only trx.user is set here. trx.password stays unset
                                            // until a token decrypts the password.
                                            trx.user = user;


                                        } else {
                                            count--;
                                            if (count <= 0) {
                                                Toast.makeText(con, "Anda sudah salah lebih dari 3X", Toast.LENGTH_LONG).show();
                                                finish();
                                            }
                                            String errmsg = jo.getString("message");
                                            if (errmsg.equals("invalid sign") || errmsg.equals("unknown user")) {
                                                errmsg = "Nomor HP atau Pin atau Server yang Anda masukan salah";
                                            }
                                            new AlertDialog.Builder(con).setMessage(errmsg).setPositiveButton("TUTUP", null).show();
                                        }
                                    } catch (Throwable t) {
                                        Toast.makeText(con, t.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                    trx.stopDialogProses();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    Toast.makeText(con, "Koneksi ke server gagal ", Toast.LENGTH_LONG).show();
                                    trx.stopDialogProses();
                                }
                            });
                        }

                    } else {
                        // Token stage. The typed token is the decryption key for the passwd
                        // received earlier.
                        if(edpin.getText().toString().equals("")) {
                            Toast.makeText(con, "Token masih kosong !", Toast.LENGTH_LONG).show();

                        } else {
                            try {
                                // The key arguments are the user followed by the token, and the
                                // token written twice. With user U1 and token 1234, they are
                                // "U11234" and "12341234".
                                String pws = Enkrip.decryptAES128(passwd, user + edpin.getText().toString().trim(), edpin.getText().toString().trim() + edpin.getText().toString().trim());
                                // The checksum from the server is compared with the MD5 of the
                                // decrypted text, which is how a wrong token is detected. A
                                // mismatch and a decryption exception are both counted as one
                                // failed attempt.
                                if (csum.equals(Enkrip.MD5(pws))) {
                                    DatabaseHandler db= new DatabaseHandler(con);

                                    // Stores the token as zkey, the still-encrypted password, the
                                    // user, the server, and a cek value: the MD5 of the Android ID
                                    // followed by the plain password.
                                    db.execQuery("insert or replace into setting(nama,isi) " +
                                            "select 'zkey','" + edpin.getText().toString().trim().replace("'","''") + "'" +
                                            " union select 'password','" + passwd.replace("'","''") + "'" +
                                            " union select 'user','" + user.replace("'","''") + "'" +
                                            " union select 'cek','" + Enkrip.MD5(Enkrip.getAndroidID() + pws).replace("'","''") + "'" +
                                            " union select 'server','" + trx.urlServer.replace("'","''") + "'");
                                    db.close();
                                    trx.user = user;
                                    trx.password = pws;
                                    // The return skips the dcount bookkeeping below, so only
                                    // failed tokens use up attempts.
                                    setting.gantiPassword = true;
                                    startActivity(new Intent(con, password.class));
                                    finish();
                                    return;
                                } else {
                                    Toast.makeText(con, "GAGAL: TOKEN yang anda masukan salah", Toast.LENGTH_LONG).show();
                                }
                            } catch (Throwable t) {
                                Toast.makeText(con, "GAGAL: TOKEN yang anda masukan salah" , Toast.LENGTH_LONG).show();
                            }
                            // Each failure lowers dcount by one until it reads 0, and that failure
                            // wipes the setting table and closes the screen. Starting from 5, the
                            // sixth wrong token triggers the wipe.
                            DatabaseHandler db = new DatabaseHandler(con);
                            Integer i = db.getdcount();
                            if(i<=0) {
                                db.execQuery("delete from setting");
                                finish();
                            } else {
                                db.insertSetting("dcount",String.valueOf(i-1));
                            }
                            db.close();
                        }
                    }
                } catch (Throwable t) {
                    // Any exception from the handler, such as a failing DatabaseHandler call, is
                    // shown as a toast instead of crashing the screen.
                    Toast.makeText(con, t.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The setting table decides which state to show. If wktreg is above zero, the SMS wait is
     * resumed. If the stored password equals the marker string, the token stage is restored.
     * Otherwise the fresh registration form is shown.
     */
    @Override
    public void onStart() {
        super.onStart();
        aktif = true;
        DatabaseHandler db = new DatabaseHandler(con);
        trx.password = db.getPassword();
        int wktreg=db.getwktReg();
        if(wktreg>0) {
            msisdn = db.getMsisdn();
            pin = db.getPin();
            String konek = db.getKonek();
            // An empty konek leaves the form as it is. A konek that does not parse is ignored
            // without a message.
            if (!konek.equals("")) {
                try {
                    JSONObject jo = null;
                    jo = new JSONObject(konek);
                    idapp = jo.getString("id");
                    token = jo.getString("token");
                    countapp = wktreg;
                    // Unlike the CONNECT path, this posts with no delay, so an interrupted
                    // registration polls again as soon as the screen starts.
                    if (!baktifkonfirm) {
                        happkonfirm.post(rappkonfirm);
                    }
                    // viewKirimSms replaces the layout. The form views found in onCreate stay
                    // assigned, but they are no longer on screen.
                    viewKirimSms(jo.getString("sms"),countapp);
                } catch (Throwable t) {

                }
            }
        } else if (trx.password.equals("XTOKEN BELUM MASUKX")) {
            user = db.getUser();
            passwd = db.getPasswordEnkrip();
            csum = db.getCsum();
            trx.user = user;
            edmsisdn.setText(user);
            lbmsisdn.setText("USER");
            lbpin.setText("MASUKAN TOKEN");
            edpin.setText("");
            edpin.setInputType(InputType.TYPE_CLASS_NUMBER);
            edpin.requestFocus();
            btdaftar.setText("LANJUT");
            btsignup.setText("ULANG REGISTRASI");
            lbpesan.setText("Tunggu... Token akan dikirim melalui SMS ");
            lbserver.setVisibility(View.INVISIBLE);
            cbserver.setVisibility(View.INVISIBLE);
            cekcenter.setVisibility(View.INVISIBLE);
        } else {
            lbmsisdn.setText("NO. HP");
            lbpin.setText("PIN");
            edpin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            if(setting.tampilListServer) {
                lbserver.setVisibility(View.VISIBLE);
                cbserver.setVisibility(View.VISIBLE);
                // Keeps the spinner hidden when the center box is already ticked, the same rule as
                // the checkbox listener.
                if(cekcenter.isChecked()) {
                    lbserver.setVisibility(View.INVISIBLE);
                    cbserver.setVisibility(View.INVISIBLE);
                }
            } else {
                lbserver.setVisibility(View.INVISIBLE);
                cbserver.setVisibility(View.INVISIBLE);
            }
            btdaftar.setText("REGISTRASI APLIKASI");
            if(setting.tampilsignup) {
                btsignup.setText("Belum punya member? \nsilahkan Daftar member");
            } else {
                btsignup.setText("");
            }
            lbpesan.setText("No. HP diisi nomor HP Member \n PIN diisi pin transaksi");
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        aktif=false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A reply already in flight may still repost the runnable, but its isDestroyed check then
        // skips konfirmasi.
        happkonfirm.removeCallbacks(rappkonfirm);
    }

    /**
     * The logout timer is refreshed only while the user is still inside the idle limit. With a
     * limit of 300000 ms, a touch 200 s after the last one refreshes it, but a touch after 400 s
     * leaves it expired.
     */
    @Override
    public void onUserInteraction() {
        if (System.currentTimeMillis() - setting.tmLogout <= setting.bataswaktu) {
            setting.tmLogout = System.currentTimeMillis();
        }
    }
    /**
     * Adds a hidden menu item whose action view is the loader image, and stores it in trx.loader
     * for use outside this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        trx.loader = menu.add("loader");
        trx.loader.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        ImageView iv=new ImageView(trx.con);
        iv.setImageResource(R.drawable.loader);
        iv.setClickable(true);
        trx.loader.setActionView(iv);
        trx.loader.setVisible(false);
        return true;
    }


    /**
     * Upper-cases only the first character. null or an empty string gives "", and text that
     * already starts in upper case is returned as is.
     */
    private String capitalize(String s) {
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
    /**
     * Builds the nama_hp value for CONNECT. Manufacturer "acme" with model "X1" gives "Acme X1". A
     * model that already starts with the manufacturer name is capitalized and returned alone. The
     * prefix test is case-sensitive.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    // polls the server until the registration SMS is confirmed or the registration time runs out
    public void konfirmasi() {
        try {
            // The flag is raised before the early exit, which finishes the activity anyway.
            baktifkonfirm=true;
            DatabaseHandler db = new DatabaseHandler(con);
            countapp = db.getwktReg();
            // Once the remaining time is below 1, the wktreg and konek rows are deleted, so later
            // starts no longer resume, and the user is sent to the password screen.
            if (countapp < 1) {
                db.execQuery("delete from setting where nama in ('wktreg','konek')");
            }
            db.close();
            if (countapp < 1) {
                startActivity(new Intent(con,password.class));
                finish();
                return;
            }
            if (aktif) {
                if (tvexpiredsms != null) tvexpiredsms.setText("Expired "+secondsToMinute(countapp));
            }
            // id is written without quotes, so the JSON carries it as the raw idapp text. msisdn
            // and the sign match the values used for CONNECT.
            String kirim="{\"command\":\"CONFIRM\",\"id\":" +idapp+",\"msisdn\":\""+msisdn+"\",\"sign\":\""+Enkrip.MD5(msisdn+" "+pin).toLowerCase()+"\"}";
            new StringEntity(kirim);
            HttpSend hs=new HttpSend();
            hs.setTimeout(90000);
            Log.e("kirim konfirmasi SMS",kirim);
            hs.post(con, urlgenapp,kirim,"application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String respon = new String(responseBody);
                    try {
                        Log.e("respon konfirmasi SMS",respon);
                        JSONObject jo = null;
                        jo = new JSONObject(respon);
                        // On ok, every setting except msisdnk is cleared before decryption. If
                        // decryption then fails, the activity closes with only msisdnk left.
                        if (jo.getBoolean("ok")) {
                            baktifkonfirm = false;
                            DatabaseHandler db = new DatabaseHandler(con);
                            db.execQuery("delete from setting where nama!='msisdnk'");
                            db.close();
                            passwd = jo.getString("passwd");
                            csum = jo.getString("csum");
                            user = jo.getString("user");
                            // The server URL for later requests is built from the partner named in
                            // the reply, replacing any choice made on the form.
                            trx.urlServer = "https://apps.example/h2h/?partner=" + jo.getString("partner");
                            try {
                                // Same key scheme as the token stage: the user followed by the
                                // token, and the token written twice. Here the token comes from
                                // CONNECT instead of being typed.
                                String pws = Enkrip.decryptAES128(passwd, user + token, token + token);
                                if (csum.equals(Enkrip.MD5(pws))) {
                                    DatabaseHandler db2 = new DatabaseHandler(con);
                                    db2.insertSetting("password",passwd);
                                    db2.insertSetting("zkey",token);
                                    db2.insertSetting("user",user);
                                    db2.insertSetting("server",trx.urlServer);
                                    db2.close();
                                    trx.user = user;
                                    trx.password = pws;
                                    // The test account goes straight to Mainc. Other accounts set
                                    // gantiPassword and open the password screen.
                                    if(msisdn.equals("6280000000000")) {
                                        startActivity(new Intent(con, Mainc.class));
                                    } else {
                                        setting.gantiPassword = true;
                                        startActivity(new Intent(con, password.class));
                                    }
                                    finish();
                                } else {
                                    Toast.makeText(con, "GAGAL: TOKEN INVALID" , Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } catch (Throwable t) {
                                Toast.makeText(con, "GAGAL: TOKEN INVALID" , Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                        else {
                            // A not-ok reply means the confirmation has not arrived yet, so the
                            // poll repeats after 5000 ms. baktifkonfirm stays true during these
                            // repeats.
                            happkonfirm.postDelayed(rappkonfirm,5000);
                        }
                    } catch (Throwable t) {
                        happkonfirm.postDelayed(rappkonfirm,5000);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Network failures and unparsable replies also retry after 5 s. The loop ends
                    // only on an ok reply, expiry found on a later run, destruction, or an
                    // exception while setting up the request.
                    happkonfirm.postDelayed(rappkonfirm,5000);
                }
            });
        } catch (Throwable t) {
            // Clearing the flag lets the next CONNECT success or onStart begin a new chain.
            t.printStackTrace();
            baktifkonfirm=false;
        }
    }
    /**
     * Replaces the whole content view with the SMS screen. Its buttons cancel the registration,
     * copy the message, open the SMS app, or open WhatsApp. dtik is only formatted once here;
     * konfirmasi refreshes the label on later polls.
     */
    private void viewKirimSms(String pesan, int dtik) {
        setContentView(R.layout.lkirimsms);
        tvpesansms = (TextView) findViewById(R.id.tvkirimsmspesan);
        tvexpiredsms = (TextView) findViewById(R.id.tvkirimsmsexpired);
        Button btbatal = (Button) findViewById(R.id.btkirimsmsbatal);
        Button btcopy = (Button) findViewById(R.id.btkirimsmscopy);
        Button btkirim = (Button) findViewById(R.id.btkirimsms);
        Button btkirimwa = (Button) findViewById(R.id.btkirimsmswa);
        tvexpiredsms.setText("Expired " + secondsToMinute(dtik));
        tvpesansms.setText(pesan);
        btbatal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel wipes the entire setting table, so the next start shows the fresh form
                // instead of resuming.
                DatabaseHandler db = new DatabaseHandler(con);
                db.execQuery("delete from setting");
                db.close();
                finish();
            }
        });
        // For the test account only the cancel button remains.
        if(msisdn.equals("6280000000000")) {
            btcopy.setVisibility(View.GONE);
            btkirimwa.setVisibility(View.GONE);
            btkirim.setVisibility(View.GONE);
        }
        btcopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("kirim teks ini ke center",pesan);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(con,"kirimkan dengan Nomor Hp Transaksi anda", Toast.LENGTH_LONG).show();
            }
        });
        btkirim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(con,"kirimkan dengan Nomor Hp Transaksi anda", Toast.LENGTH_LONG).show();
                // The sms: URI addresses nocenter directly and passes the message as sms_body. The
                // user still has to press send in the SMS app.
                Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + nocenter));
                smsIntent.putExtra("sms_body", pesan);
                startActivity(smsIntent);

            }
        });
        btkirimwa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(con,"kirimkan dengan Nomor Hp Transaksi anda", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String text = pesan;
                // WhatsApp expects the international form, so a leading 0 becomes 62. Because
                // nocenter is static, later SMS sends also use the 62 form.
                nocenter=nocenter.replaceAll("^0([\\d]+)$","62$1");

                try {
                    // The message is URL-encoded as UTF-8. setPackage limits the intent to
                    // WhatsApp, so when it is missing, startActivity throws and the catch shows a
                    // toast.
                    String url = "https://api.whatsapp.com/send?phone="+ nocenter + "&text=" + URLEncoder.encode(text, "UTF-8");
                    intent.setPackage("com.whatsapp");
                    intent.setData(Uri.parse(url));
                    con.startActivity(intent);
                } catch (Throwable t) {
                    t.printStackTrace();
                    Toast.makeText(con,"kirim gagal, Aplikasi whatsapp tidak terdeteksi", Toast.LENGTH_SHORT).show();

                }
            }
        });

    }
    /**
     * Formats seconds as mm:ss with zero padding and no hour field. 125 gives "02:05", and 3725
     * gives "62:05".
     */
    private String secondsToMinute(int seconds) {
        String hasil="";
        int m = seconds / 60;
        seconds = seconds % 60;
        hasil=String.format("%02d:%02d", m, seconds);
        return hasil;
    }

    /**
     * None of these callbacks keeps any state. onLocationChanged only reads the coordinates into
     * locals.
     */
    public abstract class MyCurrentLoctionListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            String msg = "Latitude = " + location.getLatitude() + " Longitude = " + location.getLongitude();

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    /**
     * Handles the contact picker started with code 11. Any other code, or a result other than
     * RESULT_OK, leaves the center field unchanged.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case (11):
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    if (c.getCount() > 0) {

                        // the last picked number ends up in the center field
                        while (c.moveToNext()) {
                            String nohp = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Only dashes are removed, so "0812-3456" becomes "08123456", while
                            // spaces and a leading + stay.
                            nohp=nohp.replace("-","");
                            edcenter.setText(nohp);
                        }
                    }
                    c.close();
                }
                break;
        }
    }

    /**
     * Asks the signup endpoint of the chosen partner whether signup is open. An ok reply opens
     * Signup, and otherwise the contact returned in cs is shown.
     */
    public void cekSignup() {
        try {
            // The visibility of the spinner decides the partner, not setting.tampilListServer.
            // With the center box ticked, the spinner is hidden and setting.partner is used.
            if(cbserver.getVisibility()==View.VISIBLE) {
                trx.urlServer = "https://apps.example/h2h/daftar.php?partner=" + cbserver.getSelectedItem().toString().replace(" ","");
            } else {
                trx.urlServer = "https://apps.example/h2h/daftar.php?partner=" + setting.partner;
            }
            HttpSend hs = new HttpSend();
            hs.setTimeout(90000);
            hs.get(con, trx.urlServer, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String respon = new String(responseBody);
                    try {
                        JSONObject jo = new JSONObject(respon);
                        // A reply without ok or cs raises an exception, which shows the same
                        // message without a contact.
                        if(jo.getBoolean("ok")) {
                            startActivity(new Intent(con, Signup.class));
                        } else {
                            Toast.makeText(Daftar.this,"Silahkan hubungi CS kami \n" + jo.getString("cs"), Toast.LENGTH_LONG).show();

                        }
                    } catch (Throwable t) {
                        Toast.makeText(Daftar.this,"Silahkan hubungi CS kami \n", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Toast.makeText(Daftar.this,"Silahkan hubungi CS kami", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }
}
