/*
 * Shows the scheduled transactions held as JSON in sjson as a scrollable list, with a search
 * filter, per-row delete and edit dialogs, and a button that opens Mainc. The static loadTabel
 * reads sjson and draws one inflated row per matching entry into svhistori, using the static views
 * and the context that onCreate stores. onStart redraws the list unless the idle timeout has
 * passed, in which case it opens the password screen instead. Delete and edit only collect input
 * and confirmation, then hand the row's id and values to trx.HapusJadwal or trx.tambahJadwal.
 */
package com.zaltefen.asb;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListJadwal extends AppCompatActivity {
    static EditText edcari;
    public static ScrollView svhistori;
    static Button btcari, btkeluar, bttambah;
    static Context con;

    /**
     * JSON text that loadTabel parses on every call; while it is empty, loadTabel only clears the
     * list and returns.
     */
    public static String sjson = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.llistterjadwal);


        // loadTabel is static and inflates its rows with con, so this and the view lookups below
        // must run before any call to it.
        con=this;
        //action bar dan back
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        edcari = (EditText)findViewById(R.id.edlistterjadwalCari);

        svhistori = (ScrollView) findViewById(R.id.svlistterjadwal);

        btkeluar=(Button)findViewById(R.id.btlistterjadwalKeluar);
        btkeluar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        btcari = (Button)findViewById(R.id.btListterjadwalCari);
        btcari.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The raw field text is used as the filter, so matching is case-sensitive and
                // leading or trailing spaces count.
                loadTabel(edcari.getText().toString());
            }
        });

        bttambah = (Button)findViewById(R.id.btlistterjadwalTambah);
        bttambah.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i=new Intent(con,Mainc.class);
                startActivity(i);
            }
        });

    }

    /**
     * True from onStart until onStop, so other code can tell whether this screen is in the
     * foreground.
     */
    public static Boolean aktif=false;

    @Override
    public void onStart() {
        super.onStart();

        aktif = true;
        // The delete confirmation and the date pickers built in loadTabel use trx.con, so it must
        // point at this activity before the list is drawn.
        trx.con = this;

        //cek timeout
        if ((System.currentTimeMillis() - setting.tmLogout) > setting.bataswaktu && setting.masuk) {
            // Reached only while setting.masuk holds and more than setting.bataswaktu ms have
            // passed since setting.tmLogout; the list is not drawn and this screen closes behind
            // the password screen.
            Intent i = new Intent(trx.con, password.class);
            startActivity(i);
            ListJadwal.this.finish();
        } else {
            // Each return to the screen redraws the full list with no filter, even if edcari still
            // shows an old search text.
            loadTabel("");
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        aktif = false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // The action-bar up arrow enabled in onCreate closes this screen instead of navigating
            // up.
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onUserInteraction() {
        // The timestamp is refreshed only while the session is still within the limit; once
        // expired it stays old, so the next onStart still sends the user to the password screen.
        if ((System.currentTimeMillis()-setting.tmLogout)<=setting.bataswaktu){
            setting.tmLogout=System.currentTimeMillis();
        }
    }


    /**
     * Rebuilds the list from sjson, keeping only entries whose JSON text contains ssearch; an
     * empty ssearch keeps all.
     */
    public static void loadTabel(String ssearch){
        // Views are cleared before the empty check, so an empty sjson leaves a blank list rather
        // than stale rows.
        svhistori.removeAllViews();
        if (sjson.equals(""))return;
        //rootnya vertical liner
        LinearLayout lvroot=new LinearLayout(con);
        lvroot.setOrientation(LinearLayout.VERTICAL);
        svhistori.addView(lvroot);

        // Any missing key or bad JSON stops the loop and is ignored; rows added before the failure
        // stay on screen and later entries are not shown.
        try{
            final JSONObject jobjson=new JSONObject(sjson);
            // When "ok" is false, the list stays as an empty vertical layout.
            if (jobjson.getBoolean("ok")) {
                JSONArray jsonArray=jobjson.getJSONArray("jadwal");

                // trx.cjadwal receives the count of all schedules, whatever the filter hides.
                trx.cjadwal = jsonArray.length();

                for (int i=0; i<jsonArray.length(); i++){
                    JSONObject jdata=jsonArray.getJSONObject(i);
                    // The search runs over the whole serialized entry, field names included, so a
                    // term such as "tujuan" matches every entry whose detail has that key.
                    if (ssearch.equals("") || jdata.toString().contains(ssearch)) {
                        final String sid = jdata.getString("id");
                        String stgl_proses = jdata.getString("tgl_proses");
                        String stgl_akhir = jdata.getString("tgl_akhir");
                        // A tgl_akhir of exactly 1899-12-30 is shown as "Tanpa Akhir", and that
                        // text is also what the edit dialog later prefills.
                        if (stgl_akhir.equals("1899-12-30")) stgl_akhir = "Tanpa Akhir";
                        String speriode = jdata.getString("periode");

                        // These hold the values later passed to trx.tambahJadwal; a jenis other
                        // than the four handled below leaves them empty and the three text views
                        // keep their layout text.
                        String tujuan,produk,hppel;
                        tujuan=produk=hppel="";

                        // Each row gets its own copy of llaporan, so the lookups below find the
                        // views of this row only.
                        final View llapContainer = LayoutInflater.from(con).inflate(R.layout.llaporan, null);
                        lvroot.addView(llapContainer);

                        final String sjenis = jdata.getString("jenis");
                        JSONObject jdetail = jdata.getJSONObject("detail");


                        TextView tvidpel = (TextView) llapContainer.findViewById(R.id.tvlapidpel);
                        TextView tvdenon = (TextView) llapContainer.findViewById(R.id.tvlapdenom);
                        TextView tvstatus = (TextView) llapContainer.findViewById(R.id.tvlapstatus);

                        // Per jenis, the idpel, denom and status views show: PULSA tujuan, denom,
                        // blank; PPOB idpel, hppel, produk; PLN idpel, hppel, denom; GAME tujuan,
                        // blank, produk.
                        if (sjenis.equals("PULSA")) {
                            tujuan = jdetail.getString("tujuan");
                            produk = jdetail.getString("denom");

                            hppel = "";
                            tvidpel.setText(jdetail.getString("tujuan"));
                            tvdenon.setText(jdetail.getString("denom"));
                            tvstatus.setText("");
                        } else if (sjenis.equals("PPOB")) {
                            tujuan = jdetail.getString("idpel");
                            produk = jdetail.getString("produk");
                            hppel = jdetail.getString("hppel");

                            tvidpel.setText(jdetail.getString("idpel"));
                            tvdenon.setText(jdetail.getString("hppel"));
                            tvstatus.setText(jdetail.getString("produk"));

                        } else if (sjenis.equals("PLN")) {
                            tujuan = jdetail.getString("idpel");
                            produk = jdetail.getString("denom");
                            hppel = jdetail.getString("hppel");

                            tvidpel.setText(jdetail.getString("idpel"));
                            tvdenon.setText(jdetail.getString("hppel"));
                            tvstatus.setText(jdetail.getString("denom"));
                        } else if (sjenis.equals("GAME")) {
                            tujuan = jdetail.getString("tujuan");
                            produk = jdetail.getString("produk");

                            tvidpel.setText(jdetail.getString("tujuan"));
                            tvdenon.setText("");
                            tvstatus.setText(jdetail.getString("produk"));
                            hppel = "";
                        }

                        TextView tvlapjenis = (TextView) llapContainer.findViewById(R.id.tvlapjenis);
                        tvlapjenis.setText(sjenis);
                        TextView tvidtrx = (TextView) llapContainer.findViewById(R.id.tvlaptrxid);
                        tvidtrx.setText("id : " + sid);
                        TextView tvwaktu = (TextView) llapContainer.findViewById(R.id.tvlapwaktu);
                        tvwaktu.setText("Tgl proses " + stgl_proses + " | periode " + speriode);
                        TextView tvinfo1 = (TextView) llapContainer.findViewById(R.id.tvlapinfo1);

                        tvinfo1.setText("Berakhir : " + stgl_akhir);
                        TextView tvinfo2 = (TextView) llapContainer.findViewById(R.id.tvlapinfo2);
                        tvinfo2.setText("");

                        //delete
                        TextView btsaldo = (TextView) llapContainer.findViewById(R.id.btLapdetail);

                        // The layout's detail button is reused as the delete control for this row.
                        btsaldo.setText("Hapus");
                        btsaldo.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Deletion runs only after "YA" is pressed; sid is the row's id
                                // captured when the row was built.
                                new AlertDialog.Builder(trx.con)
                                        .setMessage("Apakah Anda Ingin Menghapus jadwal transaksi dg id " + sid + " ?")
                                        .setPositiveButton("YA", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                trx.HapusJadwal(sid);
                                            }
                                        })
                                        .setNegativeButton("Tidak", null).show();
                            }
                        });

                        //<edit jadwal>
                        TextView btedit = (TextView) llapContainer.findViewById(R.id.btLapedit);
                        btedit.setText("Edit");
                        btedit.setVisibility(View.VISIBLE);

                        // Final copies let the edit listener capture this row's values; sidpel
                        // holds hppel, which is blank for PULSA and GAME.
                        final String stujuan,sproduk,sidpel;
                        stujuan=tujuan;
                        sproduk=produk;
                        sidpel=hppel;

                        final String d_tgl_proses=stgl_proses;
                        final String d_tgl_akhir=stgl_akhir;
                        final String d_periode=speriode;
                        final String d_jenis=sjenis;

                        btedit.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                //view model dialog
                                View dView = LayoutInflater.from(con).inflate(R.layout.itemjadwal, null);
                                final EditText e_tgl_proses=(EditText)dView.findViewById(R.id.editemjadwaltglproses);
                                final EditText e_tgl_akhir=(EditText)dView.findViewById(R.id.editemjadwaltglakhir);
                                final EditText e_periode=(EditText)dView.findViewById(R.id.editemjadwalperiode);
                                final Spinner ce_periode=(Spinner)dView.findViewById(R.id.cbitemjadwalperiode);

                                // Spinner index 0 is chosen when the stored periode contains
                                // "bulan", otherwise index 1.
                                if (d_periode.contains("bulan"))ce_periode.setSelection(0);
                                else ce_periode.setSelection(1);

                                // Stripping all lowercase letters leaves the number part, e.g.
                                // "2bulan" becomes "2".
                                e_periode.setText(d_periode.replaceAll("[a-z]+",""));

                                //onclick dengan datapicker dialog
                                e_tgl_proses.setText(d_tgl_proses);
                                // The picker opens on today's date, not on the date already in the
                                // field.
                                e_tgl_proses.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Calendar cal = Calendar.getInstance();
                                        int year = cal.get(Calendar.YEAR);
                                        int month = cal.get(Calendar.MONTH);
                                        int day = cal.get(Calendar.DAY_OF_MONTH);
                                        DatePickerDialog datePickerDialog = new DatePickerDialog(trx.con, new DatePickerDialog.OnDateSetListener() {
                                            @Override
                                            public void onDateSet(DatePicker datePicker, int yr, int mn, int dd) {
                                                String sbulan="";
                                                String shari="";

                                                String stgl=String.valueOf(yr)+"-";
                                                // mn is zero-based, so mn below 9 gets a leading
                                                // zero after adding one: mn=8 gives "09-", mn=9
                                                // gives "10-"; dd=5 gives "05", making yyyy-mm-dd.
                                                if (mn<9)sbulan="0"+String.valueOf(mn+1)+"-";
                                                else sbulan=String.valueOf(mn+1)+"-";

                                                if (dd<=9)shari="0"+String.valueOf(dd);
                                                else shari=String.valueOf(dd);

                                                stgl = stgl+sbulan+shari;

                                                e_tgl_proses.setText(stgl);
                                            }
                                        }, year,month,day);

                                        datePickerDialog.show();
                                    }
                                });

                                //onclick dengan datapicker dialog
                                e_tgl_akhir.setText(d_tgl_akhir);
                                e_tgl_akhir.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Calendar cal = Calendar.getInstance();
                                        int year = cal.get(Calendar.YEAR);
                                        int month = cal.get(Calendar.MONTH);
                                        int day = cal.get(Calendar.DAY_OF_MONTH);
                                        DatePickerDialog datePickerDialog = new DatePickerDialog(trx.con, new DatePickerDialog.OnDateSetListener() {
                                            @Override
                                            public void onDateSet(DatePicker datePicker, int yr, int mn, int dd) {
                                                String sbulan="";
                                                String shari="";

                                                String stgl=String.valueOf(yr)+"-";
                                                // Same zero-padding as the start-date picker: mn=0
                                                // becomes "01-" and dd=9 becomes "09".
                                                if (mn<9)sbulan="0"+String.valueOf(mn+1)+"-";
                                                else sbulan=String.valueOf(mn+1)+"-";

                                                if (dd<=9)shari="0"+String.valueOf(dd);
                                                else shari=String.valueOf(dd);

                                                stgl = stgl+sbulan+shari;
                                                e_tgl_akhir.setText(stgl);
                                            }
                                        }, year,month,day);

                                        datePickerDialog.show();
                                    }
                                });

                                // Nothing is sent until "Simpan" is pressed; "Batal" just closes
                                // the dialog.
                                new AlertDialog.Builder(con)
                                        .setView(dView)
                                        .setTitle("Edit jadwal id " + sid)
                                        .setPositiveButton("Simpan", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                String sperio,sperio_jenis;

                                                sperio_jenis = ce_periode.getSelectedItem().toString();
                                                sperio = e_periode.getText().toString().trim();
                                                // The saved periode is the typed number followed by
                                                // the spinner's text, e.g. "2" plus the index-0
                                                // item.
                                                sperio = sperio + sperio_jenis;

                                                String stgl=e_tgl_akhir.getText().toString().trim();
                                                String stgl_proses=e_tgl_proses.getText().toString().trim();

                                                // Passes the row's id, jenis and the captured detail
                                                // values together with the edited periode and dates,
                                                // trimmed, with no format check here.
                                                trx.tambahJadwal(sid,d_jenis,stujuan,sproduk,sidpel,sperio,stgl_proses,stgl);
                                            }
                                        })
                                        .setNegativeButton("Batal", null).show();

                            }
                        });

                        //</edit jadwal>

                    }
                }

            }
        }catch (Throwable t){

        }
    }

}
