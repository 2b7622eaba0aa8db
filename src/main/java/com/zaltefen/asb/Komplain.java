/*
 * Shows the complaint screen. The user types a complaint that trx.getKomplain sends, and the
 * newest 50 rows of the local komplain table are listed with buttons to check for a reply or
 * delete. The views, context and loadTabel are static, so loadTabel works on whichever instance
 * last ran onCreate. Starting the screen and pressing send first check the idle timeout, and once
 * it has passed they open the password screen instead.
 */
package com.zaltefen.asb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class Komplain extends AppCompatActivity {
    static EditText edkomplain;
    static Button btkirim;
    static LinearLayout lnlap;
    public static Activity act;
    /**
     * aktif is true only between onStart and onStop.
     */
    public static Boolean aktif=false;
    /**
     * loadTabel reads columns by position, so this select must keep trx_id, pesan, balasan and
     * waktu in that order.
     */
    public static String query="select trx_id,pesan,balasan,waktu from komplain order by waktu desc limit 50";
    static Context con;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lkomplain);
        con=this;
        act=this;
        // topupAktif stays true from onCreate until onDestroy.
        setting.topupAktif =true;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        edkomplain=(EditText)findViewById(R.id.edKomplain);
        lnlap=(LinearLayout)findViewById(R.id.lnkomplianlist);
        btkirim=(Button)findViewById(R.id.btKomplainKirim);
        edkomplain.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-down goes through the button's click path, so it gets the same
                // timeout and empty checks. Returning true consumes the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    btkirim.performClick();
                    return true;
                }
                return false;
            }
        });
        btkirim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session counts as timed out when more than setting.bataswaktu milliseconds
                // have passed since setting.tmLogout while setting.masuk is set. In that case the
                // password screen replaces this one.
                if ((System.currentTimeMillis()-setting.tmLogout)>setting.bataswaktu&&setting.masuk){
                    startActivity(new Intent(con,password.class));
                    finish();
                }else {
                    if (edkomplain.getText().toString().trim().equals("")){
                        Toast.makeText(con,"Masukan kompain masih kosong",Toast.LENGTH_LONG).show();
                    }else{
                        // The trimmed text is sent and the field is cleared; the list is not
                        // reloaded here.
                        trx.getKomplain(edkomplain.getText().toString().trim());
                        edkomplain.setText("");
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        aktif=true;
        trx.con=this;
        if ((System.currentTimeMillis()-setting.tmLogout)>setting.bataswaktu&&setting.masuk){
            startActivity(new Intent(trx.con,password.class));
            finish();
        }else {
            // The list is rebuilt on every start, once the timeout check passes.
            loadTabel();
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
        setting.topupAktif =false;
    }

    @Override
    public void onUserInteraction(){
        // Interaction refreshes tmLogout only while still inside the limit. Once the limit has
        // passed, a tap cannot reset it, and the next start or send routes to the password screen.
        if ((System.currentTimeMillis()-setting.tmLogout)>setting.bataswaktu){
        }else{
            setting.tmLogout=System.currentTimeMillis();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The loader item always sits in the action bar but starts hidden. Keeping it in
        // trx.loader lets code holding that field show it.
        trx.loader=menu.add("loader");
        trx.loader.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        ImageView img1=new ImageView(trx.con);
        img1.setImageResource(R.drawable.loader);
        img1.setClickable(true);
        trx.loader.setActionView(img1);
        trx.loader.setVisible(false);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home://action bar
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Rebuilds the list from scratch. It clears it, inflates one row per cursor row with time,
     * sent text, response and trx_id, and then closes the cursor and database. An empty table
     * leaves the list empty.
     */
    public static void loadTabel(){
        lnlap.removeAllViews();
        DatabaseHandler db=new DatabaseHandler(con);
        final SQLiteDatabase p=db.getWritableDatabase();
        Cursor c=p.rawQuery(query,null);
        if(c.moveToFirst()){
            do{
                // sid is captured per row, so each row's buttons act on that row's trx_id.
                final String sid =c.getString(0);
                View item= LayoutInflater.from(con).inflate(R.layout.lkomplaindetail,null);
                lnlap.addView(item);
                ((TextView)item.findViewById(R.id.tvkdetwaktu)).setText(c.getString(3));
                ((TextView)item.findViewById(R.id.tvkdetkirim)).setText("[kirim]: "+c.getString(1));
                ((TextView)item.findViewById(R.id.tvkdetrespon)).setText("[respon]: "+c.getString(2));
                ((TextView)item.findViewById(R.id.tvkdettrxid)).setText(c.getString(0));
                ((TextView)item.findViewById(R.id.btkdetcek)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(con).setMessage("Apakah anda ingin cek balasan trx_id:"+sid).setPositiveButton("Cek", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton){
                                // Checking only calls trx.cekKomplain; this list is not refreshed
                                // here.
                                trx.cekKomplain(sid);
                            }
                        }).setNegativeButton("Batal",null).show();
                    }
                });
                ((TextView)item.findViewById(R.id.tvkdethapus)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(con).setMessage("Apakah anda ingin hapus trx_id:"+sid).setPositiveButton("Hapus", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton){
                                DatabaseHandler db=new DatabaseHandler(con);
                                // Deletes every complaint with this trx_id, doubling quotes for
                                // the SQL literal, and then rebuilds the list.
                                db.execQuery("delete from komplain where trx_id='"+(sid == null ? null : sid.replace("'","''"))+"'");
                                db.close();
                                loadTabel();
                            }
                        }).setNegativeButton("Batal",null).show();
                    }
                });
            }while (c.moveToNext());
        }
        c.close();
        p.close();
        db.close();
    }
}
