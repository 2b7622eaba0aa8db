/*
 * Exercises the main screen Mainc under Robolectric. Each test starts from the state that Uji's
 * @Before sets, registers through masuk or masukLaluKeluar, and then drives the screen with clicks
 * on the bottom navigation and home buttons. tunggu pumps the main looper until H2hStub's replies
 * appear in DatabaseHandler tables or in the static fields of trx and setting. The tests then
 * assert on stored rows, view texts and the intents the activity started. masukLaluKeluar clears
 * setting.mainAktif and resets the wrong-password counter, so a later buka of Mainc runs as the
 * launcher would start it next time.
 */
package com.zaltefen.asb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.loopj.android.image.SmartImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MaincTest extends Uji {

    /**
     * Uses a new DatabaseHandler on each call, so a tunggu condition built from it queries the
     * table again on every poll.
     */
    static String kolom(Mainc m, String query) {
        return new DatabaseHandler(m).getQueryValue(query);
    }

    @Test
    public void unregisteredGoesToRegistration() {
        // With no stored user, Mainc is expected to start Daftar. Once onlyDaftarBySMS is set, a
        // second Mainc must start DaftarbySMS instead, so the flag is read each time the screen is
        // created.
        Mainc m = buka(Mainc.class);
        ikuti(m, Daftar.class);
        setting.onlyDaftarBySMS = true;
        Mainc n = buka(Mainc.class);
        ikuti(n, DaftarbySMS.class);
    }

    @Test
    public void withoutKeyAsksForOneThenRunsTheStartupChecks() throws Exception {
        // mulai empties trx.chalkey, so this start has to fetch a key. The wait also needs cjadwal
        // to reach 2 before the startup checks count as done.
        Mainc m = masuk("M0001", "rahasia1");
        tunggu(() -> !new DatabaseHandler(m).getChalkey().equals("") && trx.cjadwal == 2);
        assertEquals(trx.chalkey, new DatabaseHandler(m).getChalkey());
        // rchalkey is expected to be the key reversed character by character; for example "abc"
        // gives "cba".
        assertEquals(new StringBuilder(trx.chalkey).reverse().toString(), trx.rchalkey);
        assertTrue(ListJadwal.sjson.contains("081211112222"));
    }

    @Test
    public void withKeyChecksRateAndPendingRows() throws Exception {
        // Uses masukLaluKeluar rather than masuk, so the later buka runs the startup path again
        // instead of as an already active session.
        Mainc m = masukLaluKeluar("M0001", "rahasia1");
        tunggu(() -> !new DatabaseHandler(m).getChalkey().equals(""));
        DatabaseHandler db = new DatabaseHandler(m);
        // The symbol is stored before restart so that the rate fetched on restart formats amounts
        // with "$ " instead of the default "Rp ".
        db.insertSetting("simbolkurs", "$ ");
        // Row 5001 carries a trx_id and is expected to resolve to sukses with its info text. Row
        // 5002 has none and is expected to end as gagal.
        db.execQuery("insert into transaksi(id,jenis,nomor,denom,trx_id) values (5001,'PULSA','081211112222','S10','T5001')");
        db.execQuery("insert into transaksi(id,jenis,nomor,denom) values (5002,'PULSA','081211113333','S5')");
        // Only the static key is cleared; the one saved in the database stays, so the new Mainc
        // starts with a stored key.
        trx.chalkey = "";
        buka(Mainc.class);
        tunggu(() -> kolom(m, "select status from transaksi where id=5002").equals("gagal")
                && kolom(m, "select status from transaksi where id=5001").equals("sukses") && setting.kurs == 15500d);
        assertEquals("Pulsa S10 081211112222 SN 0412345678", kolom(m, "select info from transaksi where id=5001"));
        assertEquals("15500.0", kolom(m, "select isi from setting where nama='kurs'"));
        // Worked number: 2000000 / 15500 = 129.032…, printed to two decimals with a comma as
        // decimal mark after the symbol, giving "$ 129,03".
        assertEquals("$ 129,03", Enkrip.toCurencyConvert(2000000));
    }

    @Test
    public void complaintTabTurnsIntoCsContact() {
        Mainc m = masukLaluKeluar("M0001", "rahasia1");
        // A cs value of the form "whatsapp: <number>" is expected to rename the complaint tab and
        // make it open a chat link, with an empty text parameter.
        new DatabaseHandler(m).insertSetting("cs", "whatsapp: 6281200000099");
        Mainc wa = buka(Mainc.class);
        BottomNavigationView nav = wa.findViewById(R.id.btnavmainc);
        assertEquals("CS WA", nav.getMenu().findItem(R.id.mnkomplain).getTitle().toString());
        klik(nav.findViewById(R.id.mnkomplain));
        Intent i = shadowOf(wa).getNextStartedActivity();
        assertEquals("https://api.whatsapp.com/send?phone=6281200000099&text=", i.getDataString());

        new DatabaseHandler(m).insertSetting("cs", "tg @csasb");
        // The controller is kept so the same activity can be cycled through pause, stop, restart
        // and resume below.
        ActivityController<Mainc> c = Robolectric.buildActivity(Mainc.class).setup();
        Mainc tg = c.get();
        nav = tg.findViewById(R.id.btnavmainc);
        assertEquals("CS TELEGRAM", nav.getMenu().findItem(R.id.mnkomplain).getTitle().toString());
        klik(nav.findViewById(R.id.mnkomplain));
        assertEquals("tg://resolve?domain=csasb", shadowOf(tg).getNextStartedActivity().getDataString());

        // a contact with no chat number: back to the tab's own title, and it opens the complaint screen
        new DatabaseHandler(m).insertSetting("cs", "Hubungi CS kami di telepon 024 7600 1234");
        // No new activity is built here. The title change after the lifecycle cycle shows that the
        // setting is read again when the screen comes back.
        c.pause().stop().restart().resume();
        assertEquals("Komplain", nav.getMenu().findItem(R.id.mnkomplain).getTitle().toString());
        klik(nav.findViewById(R.id.mnkomplain));
        assertNotNull(cari(tg.getWindow().getDecorView(), "KOMPLAIN"));
    }

    @Test
    public void backTwiceExitsAndIdleSessionEnds() {
        Mainc m = masuk("M0001", "rahasia1");
        // The first back press only shows a toast; a second back press finishes the activity.
        m.onBackPressed();
        assertFalse(m.isFinishing());
        assertEquals("Tekan sekali lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        m.onBackPressed();
        assertTrue(m.isFinishing());
        Mainc n = buka(Mainc.class);
        // tmLogout is moved back past bataswaktu by one extra second, so the next user interaction
        // finds the idle limit passed and closes the screen.
        setting.tmLogout = System.currentTimeMillis() - setting.bataswaktu - 1000;
        n.onUserInteraction();
        assertTrue(n.isFinishing());
    }

    @Test
    public void homeShowsBalanceBannersAndEntries() throws Exception {
        Mainc m = masuk("M0001", "rahasia1");
        // The balance appears only after the server reply, formatted with dots as thousands
        // separators.
        tunggu(() -> teks(m, R.id.tvfhomesaldo).contains("Rp 2.000.000"));
        assertTrue(teks(m, R.id.tvfhomesaldo).contains("Poin 150"));
        assertTrue(setting.petugasReward);
        assertTrue(setting.listpoin.contains("RW50"));
        ViewPager vp = m.findViewById(R.id.vpfhome);
        assertEquals(2, vp.getAdapter().getCount());
        // The adapter count alone is not enough. The test waits until both slider pages exist and
        // the first image has loaded before clicking.
        tunggu(() -> vp.getChildCount() == 2 && ((SmartImageView) vp.getChildAt(0).findViewById(R.id.ivsliderimage)).getDrawable() != null);
        for (int i = 0; i < 2; i++) klik(vp.getChildAt(i).findViewById(R.id.ivsliderimage));
        // The test does not fix the order of the two started intents. The one with no component is
        // the outside link and the one with a component is ViewWeb, so they are swapped if needed.
        Intent keluar = shadowOf(m).getNextStartedActivity(), dalam = shadowOf(m).getNextStartedActivity();
        if (keluar.getComponent() != null) {
            Intent x = keluar;
            keluar = dalam;
            dalam = x;
        }
        assertEquals("http://apps.example/info", keluar.getDataString());
        // ViewWeb is opened with the banner's intent, and its WebView, the first child of the
        // content view, must have loaded the promo URL.
        ViewWeb web = Robolectric.buildActivity(ViewWeb.class, dalam).setup().get();
        WebView wv = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://apps.example/promo", shadowOf(wv).getLastLoadedUrl());
        klik(m, R.id.btfhometopup);
        ikuti(m, Topup.class);
        klik(m, R.id.btfhomekereta);
        ikuti(m, Keretaa.class);
        klik(((BottomNavigationView) m.findViewById(R.id.btnavmainc)).findViewById(R.id.mnprofile));
        // This entry exists on the profile tab only because setting.petugasReward was set from
        // this member's data.
        klik(m, "PETUGAS REWARD");
        ikuti(m, petugasReward.class);
    }

    @Test
    public void historyAndFavouritesListTheirRows() {
        Mainc m = masukLaluKeluar("M0001", "rahasia1");
        DatabaseHandler db = new DatabaseHandler(m);
        // Rows are inserted straight into the tables, so the history and favourites tabs must read
        // the database when selected.
        db.execQuery("insert into transaksi(id,jenis,nomor,denom,status,trx_id) values (7,'KAI','KAI101','KAI101','sukses','T9')");
        db.execQuery("insert into favorit(nama,jenis,idpel,denom) values ('Rumah','PLN','532100001111','PLN50')");
        Mainc n = buka(Mainc.class);
        BottomNavigationView nav = n.findViewById(R.id.btnavmainc);
        klik(nav.findViewById(R.id.mnriwayat));
        assertNotNull(cari(n.getWindow().getDecorView(), "KAI101"));
        // cari matches the whole text, so the label is given with its surrounding spaces.
        klik(n, " detail ");
        dialogDetail d = ikuti(n, dialogDetail.class);
        // The detail dialog is expected to list the row's filled columns as "name: value" lines in
        // this order.
        assertTrue(semuaTeks(d).contains("jenis: KAI\nnomor: KAI101\ndenom: KAI101\nstatus: sukses\ntrx_id: T9"));
        klik(nav.findViewById(R.id.mnfavorit));
        assertNotNull(cari(n.getWindow().getDecorView(), "532100001111"));
        assertNotNull(cari(n.getWindow().getDecorView(), "Rumah"));
    }

    @Test
    public void complaintAndAccountTabsOpenTheirScreens() throws Exception {
        Mainc m = masukLaluKeluar("M0002", "rahasia2");
        DatabaseHandler db = new DatabaseHandler(m);
        String[] nama = {"namaprof", "alamatprof", "kelurahanprof", "kecamatanprof", "kotaprof", "provinsiprof", "kodeposprof"};
        // Each profile setting gets its own name without "prof", upper-cased, e.g. "kelurahanprof"
        // becomes "KELURAHAN", so the composed address can be checked field by field.
        for (String n : nama) db.insertSetting(n, n.replace("prof", "").toUpperCase());
        // An empty cs value keeps the complaint tab on its own title and behaviour.
        db.insertSetting("cs", "");
        Mainc n = buka(Mainc.class);
        // M0002's balance differs from M0001's, which shows that the reply for this member was
        // loaded.
        tunggu(() -> teks(n, R.id.tvfhomesaldo).contains("Rp 50.000"));
        BottomNavigationView nav = n.findViewById(R.id.btnavmainc);
        klik(nav.findViewById(R.id.mnkomplain));
        klik(n, "KOMPLAIN");
        ikuti(n, Komplain.class);
        klik(nav.findViewById(R.id.mnprofile));
        assertTrue(semuaTeks(n).contains("NAMA\nALAMAT\nKELURAHAN, KECAMATAN\nKOTA, PROVINSI KODEPOS"));
        // Unlike M0001, this member is expected to have no petugas reward, so the profile tab must
        // not show that entry.
        assertNull(cari(n.getWindow().getDecorView(), "PETUGAS REWARD"));
        klik(n, "POIN REWARD");
        ikuti(n, poin.class);
        klik(n, "TRANSAKSI TERJADWAL");
        ikuti(n, ListJadwal.class);
        klik(n, "GANTI PASSWORD");
        ikuti(n, password.class);
        // Opening the password screen from this menu sets gantiPassword, which puts that screen
        // into its change-password mode.
        assertTrue(setting.gantiPassword);
    }

    @Test
    public void serverRefusesAWrongSignature() throws Exception {
        masuk("M0001", "rahasia1");
        tunggu(() -> !trx.chalkey.equals(""));
        // Once a key is held, a wrong stored password makes the signed balance request fail, and
        // the server's refusal is expected to show as a toast.
        trx.password = "bukan";
        trx.cekSaldo();
        tungguToast("invalid sign");
    }
}
