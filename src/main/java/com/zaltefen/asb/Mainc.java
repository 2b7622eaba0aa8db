/*
 * Hosts the main screen: a bottom navigation bar that swaps five fragments in one frame, with the
 * complaint tab opening WhatsApp or Telegram instead when a chat contact is configured. onCreate
 * loads stored credentials and settings through DatabaseHandler and redirects to registration when
 * they are missing; otherwise it starts several trx checks. The shared setting.tmLogout timestamp
 * closes the screen once setting.bataswaktu has passed without interaction. cekCS, run on each
 * onStart, reads the "cs" setting into sCS, which the complaint tab then reads.
 */
package com.zaltefen.asb;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Mainc extends AppCompatActivity {

    BottomNavigationView btnav;
    FrameLayout frameLayout;

    Fragment fraghome=null;
    Fragment fraghistori=null;
    Fragment fragfavorit=null;
    Fragment fragkomplain=null;
    Fragment fragakun=null;

    /**
     * Holds the selected tab number (1 home, 2 favorites, 3 history, 4 complaint, 5 account); 0
     * marks that back was pressed once.
     */
    public static byte ifmain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lmainc);
        // Other code builds dialogs and intents from trx.con, so it is set here and again in
        // onStart.
        trx.con=this;

        frameLayout=(FrameLayout)findViewById(R.id.fmainc);

        //menu navigator buttom bar
        btnav=(BottomNavigationView)findViewById(R.id.btnavmainc);
        // Each item returns whether it should show as selected; loadFragment returns false while
        // the fragments below are still null.
        btnav.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        Boolean fmant=false;
                        switch(item.getItemId()){
                            case R.id.mnberanda:
                                ifmain=1;
                                fmant=loadFragment(fraghome);
                                return fmant;
                            case R.id.mnriwayat:
                                ifmain=3;
                                fmant=loadFragment(fraghistori);
                                return fmant;
                            case R.id.mnfavorit:
                                ifmain=2;
                                fmant=loadFragment(fragfavorit);
                                return fmant;
                            case R.id.mnkomplain:
                                ifmain=4;
                                fmant=true;

                                // With a chat target from cekCS the tab opens that app and still
                                // returns true; only with no target is the complaint fragment
                                // shown.
                                if (sCS.contains("wa:")) {
                                    try {
                                        Intent sendIntent = new Intent("android.intent.action.VIEW");
                                        // The "wa:" prefix is removed so only the digits go into
                                        // the WhatsApp send link; if WhatsApp is not installed the
                                        // error is only printed.
                                        String url = "https://api.whatsapp.com/send?phone=" + sCS.replace("wa:", "") + "&text=";
                                        sendIntent.setPackage("com.whatsapp");
                                        sendIntent.setData(Uri.parse(url));
                                        startActivity(sendIntent);
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }else if (sCS.contains("tg:")) {
                                    try {
                                        Intent telegram = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain="+sCS.replace("tg:","")));
                                        startActivity(telegram);
                                    } catch (Throwable e) {
                                        //aplikasi telegram tidak ada, buka lewat web
                                        e.printStackTrace();
                                        // If no app handles the tg: link, the same name is opened
                                        // as a Telegram web link.
                                        Intent telegram = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.telegram.me/"+sCS.replace("tg:","")));
                                        startActivity(telegram);
                                    }
                                }
                                else {
                                    fmant = loadFragment(fragkomplain);
                                }
                                return fmant;
                            case R.id.mnprofile:
                                ifmain=5;
                                fmant=loadFragment(fragakun);
                                return fmant;
                        }
                        return fmant;
                    }
                }
        );

        //aktifkan database saldo & setting
        DatabaseHandler db = new DatabaseHandler(trx.con);

        try {
            // When setting.menuVisible contains "urlserver", the flag is cleared and the stored
            // server is not loaded into trx.urlServer.
            if (setting.menuVisible.contains("urlserver")){
                setting.menuVisible="";
            }else {
                trx.urlServer = db.getServer();
            }
            trx.user = db.getUser();
            trx.password = db.getPassword();
            trx.chalkey = db.getChalkey();

            setting.simbolkurs=db.getSimbolkurs();
            setting.kurs=db.getkurs();
            setting.msisdn=db.getMsisdn();

            // A missing user, missing password or the "XTOKEN BELUM MASUKX" placeholder sends the
            // user to registration, by SMS when setting.onlyDaftarBySMS is set, and closes this
            // screen.
            if (trx.user.equals("") ||
                    trx.password.equals("") ||
                    (trx.password.equals("XTOKEN BELUM MASUKX")) ) {
                if (setting.onlyDaftarBySMS) {
                    Intent i = new Intent(trx.con, DaftarbySMS.class);
                    startActivity(i);
                }else{
                    Intent i = new Intent(trx.con, Daftar.class);
                    startActivity(i);
                }
                finish();
            } else {
                // Without a chalkey one is requested; with one, its reversed form is stored and
                // the rate, pending and schedule checks run, the rate check only when the currency
                // symbol is not "Rp ".
                if (trx.chalkey.equals("")) {
                    trx.getChalkey();
                } else {
                    trx.rchalkey = Enkrip.StringReserve(trx.chalkey);
                    if (!setting.simbolkurs.equals("Rp ")) trx.cekNilaiTukar();
                    trx.cekSemuaPending();
                    trx.getCountJadwal();
                }
            }
        }catch(Throwable t){
            t.printStackTrace();
        }
        db.close();

        // Fragments are created even after a redirect to registration, so loadFragment below still
        // gets a non-null fragment.
        ifmain=1;
        //instant fragmen
        fraghome=new Fhome();
        fraghistori=new Fhistory();
        fragfavorit=new Ffavorit();
        fragkomplain=new Fkomplain();
        fragakun=new Fakun();

        loadFragment(fraghome);

        // Starting the idle clock here lets the onStart right after onCreate pass its timeout
        // check.
        setting.tmLogout = System.currentTimeMillis();
    }

    @Override
    protected void onStart() {
        super.onStart();
        trx.con=this;
        setting.mainAktif=true;
        // Returning after more than setting.bataswaktu ms closes the screen; otherwise the clock
        // restarts.
        if ((System.currentTimeMillis() - setting.tmLogout) <= setting.bataswaktu) {
            setting.tmLogout = System.currentTimeMillis();
        } else {
            finish();
        }

        cekCS();
    }

    @Override
    protected void onStop() {
        super.onStop();
        setting.mainAktif=false;
    }

    @Override
    public void onUserInteraction() {
        // Any touch or key within the limit restarts the idle clock; after it expires the screen
        // closes.
        if ((System.currentTimeMillis() - setting.tmLogout) <= setting.bataswaktu) {
            setting.tmLogout = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // First press sets ifmain to 0 and shows a hint, and after 3000 ms it goes back to 1; a
        // second press inside that time closes the screen.
        if (ifmain != 0) {
            ifmain=0;
            Toast.makeText(Mainc.this, "Tekan sekali lagi untuk keluar", Toast.LENGTH_SHORT).show();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ifmain=1;
                }
            }, 3000);

        } else if (ifmain == 0) {
            finish();
        }
    }

    /**
     * Replaces the content of fmainc; a null fragment changes nothing and returns false.
     */
    private boolean loadFragment(Fragment fragment) {
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fmainc, fragment).commit();
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        //hapus data lama
        try {
            DatabaseHandler db = new DatabaseHandler(trx.con);
            SQLiteDatabase datax = db.getWritableDatabase();
            // Purges by the waktu column against local time: transactions older than one year, the
            // other four tables older than four months.
            datax.execSQL("delete from transaksi where waktu<=datetime('now','localtime','-1 years')");
            datax.execSQL("delete from komplain where waktu<=datetime('now','localtime','-4 month')");
            datax.execSQL("delete from pelanggan where waktu<=datetime('now','localtime','-4 month')");
            datax.execSQL("delete from status where waktu<=datetime('now','localtime','-4 month')");
            datax.execSQL("delete from hppel where waktu<=datetime('now','localtime','-4 month')");
            datax.close();
            db.close();
        }catch (Throwable t){
            t.printStackTrace();
        }
        super.onDestroy();
    }

    String sCS="";

    /**
     * Reads the "cs" setting and stores a chat target in sCS as "wa:" or "tg:" plus the number or
     * name. When nothing matches, sCS is left empty and the tab keeps its own title and icon.
     */
    public void cekCS(){
        sCS="";
        // The tab's default icon and title are restored first, so a removed or changed cs setting
        // does not keep an old chat label.
        btnav.getMenu().findItem(R.id.mnkomplain).setIcon(R.drawable.iccallsms).setTitle("Komplain");
        DatabaseHandler db=new DatabaseHandler(trx.con);
        SQLiteDatabase datax=db.getReadableDatabase();
        String scs="";
        Cursor cursor=datax.rawQuery("select isi from setting where nama='cs'",null);
        if (cursor.moveToFirst()){
            scs=cursor.getString(0);
        }
        cursor.close();
        datax.close();
        db.close();

        if (scs.length()>1){
            //wa: 088888
            Pattern pr1=Pattern.compile("(?i)(wa|whatsapp)[\\! \\:\\x0a\\x0d]+(\\d{4,})", Pattern.DOTALL);

            Matcher mch1 = pr1.matcher(scs);
            if (mch1.find()){
                sCS="wa:"+mch1.group(2);
                MenuItem menu=btnav.getMenu().findItem(R.id.mnkomplain);
                menu.setIcon(R.drawable.whatsapp);
                menu.setTitle("CS WA");
            }else {

                //tg @usernameug
                //telegram: 088888
                Pattern pr2=Pattern.compile("(?i)(telegram|tg)[\\! \\:\\x0a\\x0d]+(\\d{4,}|\\@[\\w]+)", Pattern.DOTALL);
                // Checked only when no WhatsApp match is found; accepts "telegram" or "tg" with
                // the same separators, then four or more digits or an @ name.
                Matcher mch2 = pr2.matcher(scs);
                if (mch2.find()) {
                    // The '@' is dropped, so "tg @abc" gives sCS "tg:abc".
                    sCS="tg:"+mch2.group(2).replace("@","");
                    MenuItem menu = btnav.getMenu().findItem(R.id.mnkomplain);
                    menu.setIcon(R.drawable.telegram);
                    menu.setTitle("CS TELEGRAM");
                }
            }

        }
    }

}
