/*
 * Holds the app's session in static fields and sends every signed command to the H2H server. Each
 * public method builds a command and hands it to kirim, together with a Balasan that decides what
 * the reply does: store values in setting or the local tables, and refresh a screen only when that
 * screen's aktif flag says it is showing. con must point at a live screen before any call, because
 * the dialogs, toasts, database and post all use it. getChalkey has to succeed before the other
 * commands, since their sign includes chalkey and its reverse, rchalkey.
 */
package com.zaltefen.asb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.zaltefen.HttpSend;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared session state and the signed requests to the H2H server.
 */
public class trx {
    /**
     * The screen that requests, dialogs and toasts use; screens set it when they start.
     */
    public static Context con;
    /**
     * Menu items shown while a request is open. Either one may be null.
     */
    public static MenuItem loader, loadertrx;
    /**
     * rchalkey holds chalkey reversed; getChalkey sets the two together.
     */
    public static String user = "", password = "", chalkey = "", rchalkey = "";
    public static String urlServer = "https://apps.topup.example/h2h/?partner=SEMARANG";
    public static String urltiket = "https://apps.example/h2h/tiket/";
    /**
     * When true, getChalkey also asks for the balance once the key has arrived.
     */
    public static Boolean bsaldo = false;
    /**
     * The balance in rupiah. Screens convert it for display with Enkrip.toCurencyConvert.
     */
    public static double SALDO = 0;
    /**
     * The number of scheduled transactions in the last GETCOUNTJADWAL reply.
     */
    public static int cjadwal = 0;
    static ProgressDialog dialogProses;

    public static String getAppVersion() {
        try {
            return con.getPackageManager().getPackageInfo(con.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            return "";
        }
    }

    public static void startDialogProses(String pesan) {
        // Closing any earlier dialog first keeps only one on screen. con must be an activity for
        // the dialog to show.
        stopDialogProses();
        dialogProses = ProgressDialog.show(con, "", pesan, true);
    }

    public static void stopDialogProses() {
        // Does nothing when no dialog is open.
        if (dialogProses != null) dialogProses.dismiss();
        dialogProses = null;
    }

    /** What a request does with the server's reply. */
    abstract static class Balasan {
        abstract void ok(JSONObject r) throws Exception;

        /**
         * The default reaction to a refusal is the server's message in a long toast. Subclasses
         * that override this call super to keep the toast.
         */
        void gagal(String pesan) {
            Toast.makeText(con, pesan, Toast.LENGTH_LONG).show();
        }
    }

    private static void tampilLoader(boolean tampil) {
        // Each item is checked for null, since either can be missing when no menu holds it.
        if (loader != null) loader.setVisible(tampil);
        if (loadertrx != null) loadertrx.setVisible(tampil);
    }

    // One request to the server, signed with the MD5 of chalkey, user, the values, password and
    // rchalkey joined by spaces.
    static void kirim(String command, String[] nama, String[] nilai, final Balasan balasan) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("command", command);
            jo.put("user", user);
            // The sign text starts with the key and the user, adds each value in the order of
            // nama, and ends with the password and rchalkey. For example, with chalkey abc, user
            // u1, one value 08 and password pw, the sign is the MD5 of "abc u1 08 pw cba".
            StringBuilder sign = new StringBuilder(chalkey + " " + user);
            for (int i = 0; i < nama.length; i++) {
                // nama and nilai are paired by index, so nilai must be at least as long as nama.
                jo.put(nama[i], nilai[i]);
                sign.append(" ").append(nilai[i]);
            }
            jo.put("sign", Enkrip.MD5(sign + " " + password + " " + rchalkey));
            tampilLoader(true);
            // The post is asynchronous, so kirim returns before the reply arrives.
            new HttpSend().post(con, urlServer, jo.toString(), "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    tampilLoader(false);
                    try {
                        JSONObject r = new JSONObject(new String(responseBody));
                        // When ok is true, the whole reply goes to balasan.ok; any other value
                        // sends the server's message to gagal.
                        if (r.getBoolean("ok")) balasan.ok(r);
                        else balasan.gagal(r.getString("message"));
                    } catch (Throwable t) {
                        // A reply that is not JSON, has no ok field, or makes balasan.ok throw is
                        // only printed. The loader has already been hidden at this point.
                        t.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    tampilLoader(false);
                    // A network failure shows only a toast. balasan is not called, so no local row
                    // changes.
                    Toast.makeText(con, "Koneksi ke server gagal ", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // a null trxId keeps the row's trx_id
    private static void updateTransaksi(String id, String status, String info, String trxId) {
        DatabaseHandler db = new DatabaseHandler(con);
        SQLiteDatabase conn = db.getWritableDatabase();
        conn.execSQL("update transaksi set status=?, info=?, trx_id=ifnull(?, trx_id) where id=?", new Object[]{status, info, trxId, id});
        conn.close();
        db.close();
    }

    // the challenge key is asked for with an empty key, so the sign holds user and password only
    public static void getChalkey() {
        rchalkey = "";
        kirim("GETCHALKEY", new String[0], new String[0], new Balasan() {
            @Override
            void ok(JSONObject r) throws Exception {
                // The key is also kept in settings, and every later sign uses it together with its
                // reverse.
                chalkey = r.getString("chalkey");
                rchalkey = Enkrip.StringReserve(chalkey);
                DatabaseHandler db = new DatabaseHandler(con);
                db.insertSetting("chalkey", chalkey);
                db.close();
                // The exchange rate is requested only when the currency is not rupiah; with "Rp ",
                // setting.kurs keeps its value.
                if (!setting.simbolkurs.equals("Rp ")) cekNilaiTukar();
                // These follow-up requests are sent only once the key is known, because each of
                // them is signed with it.
                cekSemuaPending();
                getCountJadwal();
                if (bsaldo) cekSaldo();
            }
        });
    }

    public static void cekNilaiTukar() {
        kirim("CEKNILAITUKAR", new String[]{"simbol"}, new String[]{setting.simbolkurs}, new Balasan() {
            @Override
            void ok(JSONObject r) throws Exception {
                // toCurencyConvert divides rupiah amounts by this rate. The rate is saved as text
                // in settings.
                setting.kurs = r.getDouble("kurs");
                DatabaseHandler db = new DatabaseHandler(con);
                db.insertSetting("kurs", String.valueOf(setting.kurs));
                db.close();
            }
        });
    }

    public static void cekSemuaPending() {
        DatabaseHandler db = new DatabaseHandler(con);
        SQLiteDatabase conn = db.getReadableDatabase();
        // Each pending row gets its own CEKTRX request. The cursor is closed before any of the
        // replies come back.
        Cursor c = conn.rawQuery("select id,jenis,nomor,denom,trx_id from transaksi where status='pending'", null);
        while (c.moveToNext()) {
            CekTrx(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4));
        }
        c.close();
        conn.close();
        db.close();
    }

    public static void CekTrx(final String id, String jenis, String nomor, String denom, String trx_id) {
        // A null trx_id is sent as an empty string, so the sign and the body carry the same value.
        kirim("CEKTRX", new String[]{"id", "jenis", "nomor", "denom", "trx_id"}, new String[]{id, jenis, nomor, denom, trx_id == null ? "" : trx_id}, new Balasan() {
            @Override
            void ok(JSONObject r) throws Exception {
                // The reply's status, info and trx_id replace the row's values, so a pending row
                // takes whatever state the server reports.
                updateTransaksi(id, r.getString("status"), r.getString("info"), r.getString("trx_id"));
            }
        });
    }

    public static void getCountJadwal() {
        kirim("GETCOUNTJADWAL", new String[0], new String[0], new Balasan() {
            @Override
            void ok(JSONObject r) throws Exception {
                // The whole reply is kept for the schedule list, and the count is the length of
                // its jadwal array.
                ListJadwal.sjson = r.toString();
                cjadwal = r.getJSONArray("jadwal").length();
                // The list reloads only while its screen is showing.
                if (ListJadwal.aktif) ListJadwal.loadTabel("");
            }
        });
    }

    public static void HapusJadwal(String id) {
        kirim("HAPUSJADWAL", new String[]{"id"}, new String[]{id}, new Balasan() {
            @Override
            void ok(JSONObject r) {
                // After a schedule is deleted, the count and the list are fetched again.
                getCountJadwal();
            }
        });
    }

    public static void tambahJadwal(String id, String jenis, String tujuan, String produk, String hppel, String periode, String tgl_proses, String tgl_akhir) {
        kirim("TAMBAHJADWAL", new String[]{"id", "jenis", "tujuan", "produk", "hppel", "periode", "tgl_proses", "tgl_akhir"},
                new String[]{id, jenis, tujuan, produk, hppel, periode, tgl_proses, tgl_akhir}, new Balasan() {
                    @Override
                    void ok(JSONObject r) {
                        // The same refresh as after a delete.
                        getCountJadwal();
                    }
                });
    }

    // the balance, the points and their rewards, the staff flag and the banners
    public static void cekSaldo() {
        kirim("CEKSALDO", new String[0], new String[0], new Balasan() {
            @Override
            void ok(JSONObject r) throws Exception {
                // Any field missing from the reply makes its getter throw, which kirim catches. A
                // partial reply therefore changes only the fields read before the missing one.
                SALDO = r.getDouble("saldo");
                setting.poinReward = r.getInt("poin");
                setting.listpoin = r.getJSONObject("reward").toString();
                setting.petugasReward = r.getBoolean("petugas");
                List<DataIklan> iklan = new ArrayList<>();
                JSONArray ja = r.getJSONArray("iklan");
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    iklan.add(new DataIklan(jo.getString("img"), jo.getString("url"), jo.getBoolean("url_out")));
                }
                // The new banner list replaces the old one, and tampil redraws the balance and the
                // banners if the home tab has a view.
                AdapterIklan.listgambar = iklan;
                Fhome.tampil();
            }
        });
    }

    public static void getKomplain(final String pesan) {
        kirim("GETKOMPLAIN", new String[]{"pesan"}, new String[]{pesan}, new Balasan() {
            @Override
            void ok(JSONObject r) throws Exception {
                DatabaseHandler db = new DatabaseHandler(con);
                SQLiteDatabase conn = db.getWritableDatabase();
                // The complaint is stored under the server's trx_id with an empty reply, which
                // cekKomplain fills in later.
                conn.execSQL("insert or replace into komplain (trx_id,pesan,balasan) values (?,?,'')", new Object[]{r.getString("trx_id"), pesan});
                conn.close();
                db.close();
                if (Komplain.aktif) Komplain.loadTabel();
            }
        });
    }

    public static void cekKomplain(final String trx_id) {
        kirim("CEKKOMPLAIN", new String[]{"trx_id"}, new String[]{trx_id}, new Balasan() {
            @Override
            void ok(JSONObject r) throws Exception {
                String balasan = r.getString("balasan");
                DatabaseHandler db = new DatabaseHandler(con);
                SQLiteDatabase conn = db.getWritableDatabase();
                conn.execSQL("update komplain set balasan=? where trx_id=?", new Object[]{balasan, trx_id});
                conn.close();
                db.close();
                if (Komplain.aktif) Komplain.loadTabel();
                // The reply is also shown in a dialog over con, after the list has reloaded.
                new AlertDialog.Builder(con).setMessage(balasan).setPositiveButton("TUTUP", null).show();
            }
        });
    }

    public static void TukarPoin(String kode, final String id) {
        kirim("TUKARPOIN", new String[]{"kode", "id"}, new String[]{kode, id}, new Balasan() {
            @Override
            void ok(JSONObject r) throws Exception {
                // A successful exchange updates the transaction row and the points, and also the
                // points screen's text while that screen is showing.
                updateTransaksi(id, r.getString("status"), r.getString("info"), r.getString("trx_id"));
                setting.poinReward = r.getInt("poin");
                if (poin.aktif) poin.tvpoin.setText("POIN ANDA\n" + setting.poinReward);
                Toast.makeText(con, r.getString("info"), Toast.LENGTH_LONG).show();
            }

            @Override
            void gagal(String pesan) {
                // A refusal marks the row gagal with the server's message and keeps its trx_id,
                // then shows the default toast.
                updateTransaksi(id, "gagal", pesan, null);
                super.gagal(pesan);
            }
        });
    }

    // the staff screen shows each reply, or the server's message, in its info text
    static Balasan balasanPetugas(final boolean tampilTombol) {
        return new Balasan() {
            @Override
            void ok(JSONObject r) throws Exception {
                petugasReward.tvinfo.setText(r.getString("info"));
                // Only the list request shows the exchange and cancel buttons; the exchange and
                // cancel replies just update the info text.
                if (tampilTombol) {
                    petugasReward.bttukar.setText("TUKAR");
                    petugasReward.btbatal.setText("BATAL");
                    petugasReward.lnbtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            void gagal(String pesan) {
                petugasReward.tvinfo.setText(pesan);
            }
        };
    }

    public static void getListpetugasreward(String member, String trxid) {
        kirim("GETLISTPETUGASREWARD", new String[]{"member", "trxid"}, new String[]{member, trxid}, balasanPetugas(true));
    }

    public static void petugastukarpoin(String member, String trxid) {
        kirim("PETUGASTUKARPOIN", new String[]{"member", "trxid"}, new String[]{member, trxid}, balasanPetugas(false));
    }

    public static void petugasbatalkanreward(String member, String trxid) {
        kirim("PETUGASBATALKANREWARD", new String[]{"member", "trxid"}, new String[]{member, trxid}, balasanPetugas(false));
    }

    // an empty kode asks for the categories of the number, a category's kode for its denominations
    public static void getDenomKategori(final String tujuan, final String kode) {
        kirim("GETDENOMKATEGORI", new String[]{"tujuan", "kode"}, new String[]{tujuan, kode}, new Balasan() {
            @Override
            void ok(JSONObject r) throws Exception {
                if (kode.equals("")) {
                    JSONArray ja = r.getJSONArray("kategori");
                    setting.listkategori = new ArrayList<>();
                    for (int i = 0; i < ja.length(); i++) {
                        setting.listkategori.add(new DKategori(ja.getJSONObject(i).getString("kode"), ja.getJSONObject(i).getString("nama")));
                    }
                    // For example, three categories from the server become four cells, the last
                    // one being the KEMBALI entry with kode xbackx.
                    setting.listkategori.add(new DKategori("xbackx", "KEMBALI"));
                    // The list is stored even when the screen is gone; only the drawing depends on
                    // Topup.aktif.
                    if (Topup.aktif) Topup.tampilKategori(tujuan);
                } else if (Topup.aktif) {
                    Topup.tampilDenom(r.getJSONArray("denom"));
                }
            }
        });
    }

    public static void getPPOBBayar(final String id, String bill_id, String trx_id) {
        kirim("GETPPOBBAYAR", new String[]{"id", "bill_id", "trx_id"}, new String[]{id, bill_id, trx_id}, new Balasan() {
            @Override
            void ok(JSONObject r) throws Exception {
                // A payment keeps the row's trx_id and takes the new balance from the reply. A
                // refusal marks the row gagal, as in TukarPoin.
                updateTransaksi(id, r.getString("status"), r.getString("info"), null);
                SALDO = r.getDouble("saldo");
            }

            @Override
            void gagal(String pesan) {
                updateTransaksi(id, "gagal", pesan, null);
                super.gagal(pesan);
            }
        });
    }
}
