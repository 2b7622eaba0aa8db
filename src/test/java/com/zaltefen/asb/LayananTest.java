/*
 * Exercises complaint filing, point exchange, staff redemption and cancellation of rewards, and
 * the scheduled-transaction list through their screens. Most tests start with siap, which logs a
 * member in and waits for the session key and point list. They then open a screen directly with
 * buka and compare what it shows with the stub's member data and the local DatabaseHandler tables.
 * The complaint test instead registers a new member through RegistrasiTest and logs in through the
 * password screen.
 */
package com.zaltefen.asb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Complaints, reward points, staff reward and scheduled transactions. */
public class LayananTest extends Uji {

    static void siap(String kode, String passwordApp) throws Exception {
        masuk(kode, passwordApp);
        // Screens opened afterwards need both the session key and the point list, so both must be
        // non-empty first.
        tunggu(() -> !trx.chalkey.equals("") && !setting.listpoin.equals(""));
    }

    static View baris(android.app.Activity a, String teks) {
        // The text view that matches is inside a row, and its parent is the row whose buttons the
        // tests tap.
        return (View) cari(a.getWindow().getDecorView(), teks).getParent();
    }

    @Test
    public void complaintIsFiledCheckedAndDeleted() throws Exception {
        RegistrasiTest.daftarLewatHp("081300000003", "3333", "M0003");
        setting.mainAktif = false;
        password p = buka(password.class);
        // The password is only typed once tvpasswdcs has been hidden.
        tunggu(() -> p.findViewById(R.id.tvpasswdcs).getVisibility() == View.GONE);
        ketik(p, R.id.edPasswordLogin, "kunci");
        klik(p, R.id.btMasukLogin);
        Mainc m = ikuti(p, Mainc.class);
        BottomNavigationView nav = m.findViewById(R.id.btnavmainc);
        assertEquals("Komplain", nav.getMenu().findItem(R.id.mnkomplain).getTitle().toString());
        klik(nav.findViewById(R.id.mnkomplain));
        klik(m, "KOMPLAIN");
        Komplain k = ikuti(m, Komplain.class);
        // Sending an empty complaint is refused with a toast.
        klik(k, R.id.btKomplainKirim);
        assertEquals("Masukan kompain masih kosong", ShadowToast.getTextOfLatestToast());
        ketik(k, R.id.edKomplain, "pulsa T5003 belum masuk");
        klik(k, R.id.btKomplainKirim);
        LinearLayout list = k.findViewById(R.id.lnkomplianlist);
        tunggu(() -> list.getChildCount() == 1);
        assertEquals("[kirim]: pulsa T5003 belum masuk", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.tvkdetkirim)).getText().toString());
        // The row shows the trx_id of the last complaint the stub received, which is the one just
        // sent.
        assertEquals(stub.komplain.getJSONObject(stub.komplain.length() - 1).getString("trx_id"), ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.tvkdettrxid)).getText().toString());
        klik(list.getChildAt(0).findViewById(R.id.btkdetcek));
        // Checking asks for confirmation first. The reply arrives as a dialog and then as a
        // response line added to the same row.
        jawab(DialogInterface.BUTTON_POSITIVE);
        tungguDialog("Transaksi T5003 status sukses");
        tunggu(() -> semuaTeks(k).contains("[respon]: Transaksi T5003 status sukses: Pulsa S5"));
        klik(list.getChildAt(0).findViewById(R.id.tvkdethapus));
        jawab(DialogInterface.BUTTON_POSITIVE);
        // Deletion is checked right after confirming, with no wait.
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void pointsAreExchangedUntilTooFew() throws Exception {
        siap("M0005", "rahasia5");
        poin p = buka(poin.class);
        assertEquals("POIN ANDA\n150", teks(p, R.id.tvpoinreward));
        View rw10 = baris(p, "RW10");
        klik(rw10.findViewById(R.id.btdenomharga));
        // RW10 costs 100 points here: 150 minus 100 leaves 50.
        tunggu(() -> teks(p, R.id.tvpoinreward).equals("POIN ANDA\n50"));
        DatabaseHandler db = new DatabaseHandler(p);
        assertEquals("sukses", db.getQueryValue("select status from transaksi where jenis='TUKAR POIN' order by id limit 1"));
        // The toast ends with "TRX ID " and an id, which must equal the trx_id of the first TUKAR
        // POIN row.
        assertEquals(ShadowToast.getTextOfLatestToast().replaceAll(".*TRX ID ", ""), db.getQueryValue("select trx_id from transaksi where jenis='TUKAR POIN' order by id limit 1"));
        klik(rw10.findViewById(R.id.btdenomharga));
        // With 50 points left, a second exchange of 100 is refused, recorded as "gagal", and
        // setting.poinReward stays 50.
        tungguToast("Poin anda tidak cukup");
        assertEquals("gagal", db.getQueryValue("select status from transaksi where jenis='TUKAR POIN' order by id desc limit 1"));
        assertEquals(Integer.valueOf(50), setting.poinReward);
    }

    @Test
    public void staffRedeemsAndCancelsRewards() throws Exception {
        siap("M0001", "rahasia1");
        petugasReward r = buka(petugasReward.class);
        klik(r, R.id.btpetugasProses);
        assertEquals("Kode Member masih Kosong", ShadowToast.getTextOfLatestToast());
        ketik(r, R.id.edpetugasMember, "M0002");
        klik(r, R.id.btpetugasProses);
        assertEquals("TRX ID masih Kosong", ShadowToast.getTextOfLatestToast());
        ketik(r, R.id.edpetugasTrxid, "R777");
        klik(r, R.id.btpetugasProses);
        // An unknown TRX ID produces a not-found message in the info text.
        tunggu(() -> teks(r, R.id.tvpetugasinfo).equals("Data reward tidak ditemukan"));

        ketik(r, R.id.edpetugasTrxid, "R901");
        klik(r, R.id.btpetugasProses);
        tunggu(() -> teks(r, R.id.tvpetugasinfo).contains("Status: menunggu"));
        klik(r, R.id.btpetugasBatal);
        // a new lookup offers TUKAR and BATAL again, so its left button redeems
        int poinSebelum = stub.member("M0002").getInt("poin");
        ketik(r, R.id.edpetugasTrxid, "R900");
        klik(r, R.id.btpetugasProses);
        tunggu(() -> teks(r, R.id.tvpetugasinfo).contains("Hadiah: Pulsa 10.000"));
        assertEquals(View.VISIBLE, r.findViewById(R.id.lnpetugasbt).getVisibility());
        assertEquals("BATAL", teks(r, R.id.btpetugasBatal));
        klik(r, R.id.btpetugasTukar);
        tunggu(() -> teks(r, R.id.tvpetugasinfo).equals("Reward R900 sudah ditukar"));
        // Redeeming a reward leaves the member's points unchanged.
        assertEquals(poinSebelum, stub.member("M0002").getInt("poin"));

        ketik(r, R.id.edpetugasTrxid, "R901");
        klik(r, R.id.btpetugasProses);
        tunggu(() -> teks(r, R.id.tvpetugasinfo).contains("Status: menunggu"));
        klik(r, R.id.btpetugasBatal);
        // Cancelling first turns the info text into a question and relabels the left button "Ya".
        assertEquals("Apakah anda ingin membatalkan poin reaward ini ?", teks(r, R.id.tvpetugasinfo));
        assertEquals("Ya", teks(r, R.id.btpetugasTukar));
        klik(r, R.id.btpetugasTukar);
        tunggu(() -> teks(r, R.id.tvpetugasinfo).equals("Reward R901 dibatalkan, 100 poin dikembalikan"));
        // Confirming returns the reward's 100 points: poinSebelum plus 100.
        assertEquals(poinSebelum + 100, stub.member("M0002").getInt("poin"));
        klik(r, R.id.btpetugasTukar);
        // Confirming again reports that the reward is already cancelled.
        tunggu(() -> teks(r, R.id.tvpetugasinfo).equals("Reward R901 sudah dibatalkan"));
        klik(r, R.id.btpetugasBatal);
        assertTrue(r.isFinishing());
    }

    @Test
    public void schedulesAreListedSearchedDeletedAndEdited() throws Exception {
        siap("M0002", "rahasia2");
        // The test waits until trx.cjadwal counts two schedules before opening the list.
        tunggu(() -> trx.cjadwal == 2);
        ListJadwal j = buka(ListJadwal.class);
        LinearLayout rows = (LinearLayout) ((ScrollView) j.findViewById(R.id.svlistterjadwal)).getChildAt(0);
        assertEquals(2, rows.getChildCount());
        ketik(j, R.id.edlistterjadwalCari, "PLN");
        klik(j, R.id.btListterjadwalCari);
        // The rows are read again from the ScrollView after the search, and then number one.
        rows = (LinearLayout) ((ScrollView) j.findViewById(R.id.svlistterjadwal)).getChildAt(0);
        assertEquals(1, rows.getChildCount());
        assertTrue(semuaTeks(j).contains("Berakhir : 2027-04-04"));

        klik(baris(j, "id : 4").findViewById(R.id.btLapedit));
        View edit = shadowOf(dialog()).getView();
        ((EditText) edit.findViewById(R.id.editemjadwalperiode)).setText("2");
        ((Spinner) edit.findViewById(R.id.cbitemjadwalperiode)).setSelection(0);
        ((EditText) edit.findViewById(R.id.editemjadwaltglakhir)).setText("2027-12-31");
        jawab(DialogInterface.BUTTON_POSITIVE);
        // The period is set to 2 with spinner index 0, which shows as "periode 2bulan" next to the
        // new end date.
        tunggu(() -> semuaTeks(j).contains("Tgl proses 2027-01-04 | periode 2bulan\nBerakhir : 2027-12-31"));

        klik(baris(j, "id : 3").findViewById(R.id.btLapdetail));
        // Confirming this dialog removes schedule 3, so cjadwal drops to 1 and its row disappears.
        jawab(DialogInterface.BUTTON_POSITIVE);
        tunggu(() -> trx.cjadwal == 1);
        assertNull(cari(j.getWindow().getDecorView(), "id : 3"));

        klik(j, R.id.btlistterjadwalTambah);
        // The add button leads to the main screen.
        ikuti(j, Mainc.class);
    }
}
