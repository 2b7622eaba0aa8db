/*
 * Drives the train-ticket screens under Robolectric, from the home button through search, the
 * schedule list, the passenger form, the seat map and payment. The static helpers build on one
 * another: keretaa logs member M0006 in and opens the search screen, jadwal fills in stations,
 * date and passenger counts and follows into the schedule list, and kursi goes on through the
 * passenger form to the seat screen. Tests also share state through the "kereta" SharedPreferences
 * file, which they read and rewrite to point a freshly opened screen at another train or booking,
 * and through the stub and trx objects inherited from Uji.
 */
package com.zaltefen.asb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zaltefen.HttpSend;

import java.time.LocalDate;
import java.time.ZoneId;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Train tickets: search, schedule and filter, booking, seats and payment. */
public class KeretaTest extends Uji {
    /**
     * Tomorrow in the UTC+7 zone, so the default travel date does not depend on the machine's time
     * zone. It is computed once, when the class loads.
     */
    static final LocalDate besok = LocalDate.now(ZoneId.of("GMT+07:00")).plusDays(1);

    static Keretaa keretaa() throws Exception {
        Mainc m = masuk("M0006", "rahasia6");
        // The home button is only tapped after trx.chalkey is no longer empty.
        tunggu(() -> !trx.chalkey.equals(""));
        klik(m, R.id.btfhomekereta);
        return ikuti(m, Keretaa.class);
    }

    static void pilihStasiun(Keretaa a, int sisi, String nama) {
        klik(a, sisi);
        // cari finds the station's text view, and its parent is the row that is clicked in the
        // station sheet.
        klik((View) cari(a.bsdstasiun.getWindow().getDecorView(), nama).getParent());
    }

    static void pilihTanggal(Keretaa a, LocalDate t) {
        klik(a, R.id.lnkeretaatgl);
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero while LocalDate months run from 1 to 12, so March is
        // passed as 2.
        dp.updateDate(t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth());
        klik(dp.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    static void penumpang(Keretaa a, int dewasa, int bayi) {
        klik(a, R.id.lnkeretaajumlah);
        // The counter starts at one adult, so only dewasa - 1 taps are made. With 2 adults there
        // is a single tap.
        for (int i = 1; i < dewasa; i++) klik(a.bsdkursi.findViewById(R.id.tvkursidewasaplus));
        for (int i = 0; i < bayi; i++) klik(a.bsdkursi.findViewById(R.id.tvkursibayiplus));
        klik(a.bsdkursi.findViewById(R.id.btkursipilih));
    }

    /**
     * Same search with the date fixed to tomorrow.
     */
    static Keretab jadwal(Keretaa a, String dari, String ke, int dewasa, int bayi) throws Exception {
        return jadwal(a, dari, ke, besok, dewasa, bayi);
    }

    static Keretab jadwal(Keretaa a, String dari, String ke, LocalDate tanggal, int dewasa, int bayi) throws Exception {
        pilihStasiun(a, R.id.lnkeretaadari, dari);
        pilihStasiun(a, R.id.lnkeretaake, ke);
        pilihTanggal(a, tanggal);
        penumpang(a, dewasa, bayi);
        klik(a, R.id.btkeretaainquiry);
        // The search screen finishes once the inquiry has succeeded, and only then is the schedule
        // screen followed.
        tunggu(a::isFinishing);
        return ikuti(a, Keretab.class);
    }

    /**
     * Each schedule row is one child of lnkeretap, so this counts the trains still shown after
     * filtering.
     */
    static int baris(Keretab b) {
        return ((LinearLayout) b.findViewById(R.id.lnkeretap)).getChildCount();
    }

    /**
     * Each adult row gets the name "Dewasa n", an ID ending in its index, a phone number and a
     * birth date. Each infant row gets a fixed birth date. Because the index is appended as one
     * digit, the IDs and dates stay well formed only for up to nine rows. The last test checks
     * that none of these values reaches the log.
     */
    static void isiPenumpang(Keretac c) {
        LinearLayout d = c.findViewById(R.id.lnkeretabdewasa), b = c.findViewById(R.id.lnkeretabbayi);
        for (int i = 0; i < d.getChildCount(); i++) {
            ((EditText) d.getChildAt(i).findViewById(R.id.edkeretaibdnama)).setText("Dewasa " + (i + 1));
            ((EditText) d.getChildAt(i).findViewById(R.id.edkeretaibdnik)).setText("320100000000000" + i);
            ((EditText) d.getChildAt(i).findViewById(R.id.edkeretaibdtelp)).setText("08120000000" + i);
            ((TextView) d.getChildAt(i).findViewById(R.id.tvkeretaibdtgl)).setText("1990-01-0" + (i + 1));
        }
        for (int i = 0; i < b.getChildCount(); i++) {
            ((EditText) b.getChildAt(i).findViewById(R.id.edkeretaibbnama)).setText("Bayi " + (i + 1));
            ((EditText) b.getChildAt(i).findViewById(R.id.edkeretaibbnik)).setText("320100000000009" + i);
            ((TextView) b.getChildAt(i).findViewById(R.id.tvkeretaibbtgl)).setText("2026-01-01");
        }
    }

    /** From the launcher's main screen to the seat screen: Gambir to all of Surabaya, 2 adults and an infant. */
    static Keretad kursi(LocalDate tanggal) throws Exception {
        Keretab b = jadwal(keretaa(), "GAMBIR", "Semua stasiun di SURABAYA", tanggal, 2, 1);
        // The train name is a text view deep inside its card, so the loop climbs parents until it
        // reaches the CardView that takes the click.
        View kartu = cari(b.lndata, "ARGO BROMO ANGGREK (1)");
        while (!(kartu instanceof CardView)) kartu = (View) kartu.getParent();
        klik(kartu);
        Keretac c = ikuti(b, Keretac.class);
        isiPenumpang(c);
        klik(c, R.id.btkeretabproses);
        // The booking request has to finish before the seat screen can be followed.
        tunggu(c::isFinishing);
        return ikuti(c, Keretad.class);
    }

    /** The seats of one column of a wagon, as the seat screen shows them now. */
    static LinearLayout kolom(ViewPager vp, String wagon, String col) {
        // The page holding this wagon is the parent of its label. The column label's parent holds
        // the seat list lnigerbong. The lookup must be repeated after the pager redraws, because
        // earlier references may no longer be on screen.
        View halaman = (View) cari(vp, wagon).getParent();
        return ((View) cari(halaman, col).getParent()).findViewById(R.id.lnigerbong);
    }

    static int gambar(View kursi) {
        // Robolectric records which drawable resource a background was inflated from, so seat
        // states are compared as resource ids.
        return shadowOf(kursi.getBackground()).getCreatedFromResId();
    }

    static SharedPreferences pref() {
        // Mode 0 is Context.MODE_PRIVATE. Tests read and write the keys "kereta", "penumpang",
        // "pdewasa" and "pbayi" in this file.
        return trx.con.getApplicationContext().getSharedPreferences("kereta", 0);
    }

    @Test
    public void searchListsTrainsOfTheTimetable() throws Exception {
        Keretaa a = keretaa();
        klik(a, R.id.lnkeretaadari);
        View sheet = a.bsdstasiun.getWindow().getDecorView();
        assertNotNull(cari(sheet, "Semua stasiun di JAKARTA"));
        a.edcari.setText("SURA");
        // Typing "SURA" filters the open sheet. The check waits until a non-matching station has
        // gone before asserting on a matching one.
        tunggu(() -> cari(sheet, "GAMBIR") == null);
        assertNotNull(cari(sheet, "SURABAYA GUBENG"));
        // The sheet is closed so that jadwal can reopen it through pilihStasiun.
        a.bsdstasiun.dismiss();

        Keretab b = jadwal(a, "Semua stasiun di JAKARTA", "Semua stasiun di SURABAYA", 1, 0);
        assertEquals(2, baris(b));
        // With city groups on both sides, the title is built from the group names.
        assertEquals("JAKARTA ke SURABAYA", b.getSupportActionBar().getTitle().toString());
        assertNotNull(cari(b.lndata, "sisa 39 kursi"));
        assertNotNull(cari(b.lndata, "Rp 450.000"));
    }

    @Test
    public void searchChecksFieldsPassengerLimitsAndEmptyDays() throws Exception {
        Keretaa a = keretaa();
        klik(a, R.id.btkeretaainquiry);
        assertEquals("Anda belum memilih stasiun keberangkatan", ShadowToast.getTextOfLatestToast());
        pilihStasiun(a, R.id.lnkeretaadari, "GAMBIR");
        klik(a, R.id.btkeretaainquiry);
        assertEquals("Anda belum memilih stasiun tujuan", ShadowToast.getTextOfLatestToast());
        pilihStasiun(a, R.id.lnkeretaake, "YOGYAKARTA");
        klik(a, R.id.btkeretaainquiry);
        assertEquals("Anda belum memilih Tanggal keberangkatan", ShadowToast.getTextOfLatestToast());
        // A date three days before tomorrow gets past the date check, because the next error is
        // about seat count. Searching with it later yields no schedule.
        pilihTanggal(a, besok.minusDays(3));
        klik(a, R.id.btkeretaainquiry);
        assertEquals("Anda belum mengisi jumlah kursi", ShadowToast.getTextOfLatestToast());

        klik(a, R.id.lnkeretaajumlah);
        // Going below one adult is refused with a toast.
        klik(a.bsdkursi.findViewById(R.id.tvkursidewasamin));
        assertEquals("Booking tiket minimal 1 kursi dewasa", ShadowToast.getTextOfLatestToast());
        klik(a.bsdkursi.findViewById(R.id.tvkursibayiplus));
        klik(a.bsdkursi.findViewById(R.id.tvkursibayiplus));
        // With one adult, the second infant tap is refused, so the count stays at one infant.
        assertEquals("Jumlah penumpang Bayi tidak boleh melebihi penumpang dewasa", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 4; i++) klik(a.bsdkursi.findViewById(R.id.tvkursidewasaplus));
        // Starting from one adult, three taps reach 4 and the fourth is refused, which is why the
        // label reads "4 Dewasa, 1 Bayi".
        assertEquals("1 kali Booking tiket maksimal 4 kursi dewasa", ShadowToast.getTextOfLatestToast());
        klik(a.bsdkursi.findViewById(R.id.btkursipilih));
        assertEquals("4 Dewasa, 1 Bayi", teks(a, R.id.tvkeretaajumlah));

        klik(a, R.id.btkeretaainquiry);
        tungguToast("Tidak ada Jadwal keberangkatan");
        // When no schedule is found, the search screen stays open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void scheduleFilterAndSoldOutRows() throws Exception {
        Keretab b = jadwal(keretaa(), "Semua stasiun di JAKARTA", "Semua stasiun di SURABAYA", 1, 0);
        assertEquals(2, baris(b));
        klik(b.bsdf.findViewById(R.id.rbkeretafwktd));
        klik(b.bsdf.findViewById(R.id.tvkeretaffilter));
        // The time-of-day option leaves only one of the two trains.
        assertEquals(1, baris(b));
        assertNotNull(cari(b.lndata, "MAJAPAHIT (3)"));
        // The close button clears the filter, and both rows come back.
        klik(b.bsdf.findViewById(R.id.ivkeretafkeluar));
        assertEquals(2, baris(b));
        // after X one tap ticks the box again
        klik(b.bsdf.findViewById(R.id.rbkeretafwktd));
        klik(b.bsdf.findViewById(R.id.tvkeretaffilter));
        assertEquals(1, baris(b));
        klik(b.bsdf.findViewById(R.id.ivkeretafkeluar));
        // The class checkbox is applied after the previous filter has been cleared, so it alone
        // narrows the list to the other train.
        klik(b.bsdf.findViewById(R.id.cekkeretafeksekutif));
        klik(b.bsdf.findViewById(R.id.tvkeretaffilter));
        assertEquals(1, baris(b));
        assertNotNull(cari(b.lndata, "ARGO BROMO ANGGREK (1)"));

        // buka opens a new search screen, because the first one has already finished.
        Keretab habis = jadwal(buka(Keretaa.class), "GAMBIR", "Semua stasiun di SEMARANG", 1, 0);
        assertNotNull(cari(habis.lndata, "Habis"));
        CardView cv = habis.findViewById(R.id.cvkeretaipilih);
        assertEquals(Color.parseColor("#f1f1f1"), cv.getCardBackgroundColor().getDefaultColor());
        // performClick returns false when no OnClickListener is attached, so the sold-out grey
        // card cannot be chosen.
        assertFalse(cv.performClick());
    }

    @Test
    public void bookingChecksPassengersAndRefusesASoldOutTrain() throws Exception {
        Keretab b = jadwal(keretaa(), "GAMBIR", "YOGYAKARTA", 1, 0);
        klik(b.findViewById(R.id.cvkeretaipilih));
        Keretac c = ikuti(b, Keretac.class);
        klik(c, R.id.btkeretabproses);
        // Processing an empty form stops at the first check, the adult names.
        assertEquals("Nama Penumpang Dewasa ada yg kosong", ShadowToast.getTextOfLatestToast());
        isiPenumpang(c);
        ((TextView) c.findViewById(R.id.tvkeretaibdtgl)).setText("");
        klik(c, R.id.btkeretabproses);
        assertEquals("Tanggal lahir Penumpang Dewasa ada yg tidak diisi", ShadowToast.getTextOfLatestToast());

        // The stored train is changed to another trainId and a new booking screen is opened. This
        // shows that the screen reads its train from this preference rather than from the earlier
        // screen.
        JSONObject kereta = new JSONObject(pref().getString("kereta", ""));
        kereta.put("trainId", "ARGO7");
        pref().edit().putString("kereta", kereta.toString()).commit();
        Keretac penuh = buka(Keretac.class);
        isiPenumpang(penuh);
        klik(penuh, R.id.btkeretabproses);
        tungguToast("Kursi kereta ARGO SINDORO (7) sudah habis");
    }

    @Test
    public void seatsAreMovedThenPaid() throws Exception {
        Keretad d = kursi(besok);
        // Two adults get seats and the infant does not, so there are two passenger radio buttons,
        // with the first selected.
        assertEquals(2, Keretad.rgp.getChildCount());
        assertTrue(((RadioButton) Keretad.rgp.getChildAt(0)).isChecked());
        ViewPager vp = d.findViewById(R.id.vpkeretad);
        assertEquals(2, vp.getAdapter().getCount());
        // The pager fills its pages after layout, so the test waits until the first wagon's label
        // exists.
        tunggu(() -> vp.getChildCount() > 0 && cari(vp, "EKS-1") != null);
        LinearLayout colA = kolom(vp, "EKS-1", "A"), colD = kolom(vp, "EKS-1", "D");
        assertEquals(R.drawable.skursiisi, gambar(colA.getChildAt(0)));
        assertEquals(R.drawable.skursipilihok, gambar(kolom(vp, "EKS-1", "C").getChildAt(0)));
        assertEquals("2", ((TextView) colD.getChildAt(0)).getText().toString());
        assertEquals(R.drawable.skursipilih, gambar(colD.getChildAt(0)));
        // Tapping a free seat in row 3 of column A moves the selected first passenger there and
        // moves the selection on to the second passenger.
        klik(colA.getChildAt(2));
        assertTrue(((RadioButton) Keretad.rgp.getChildAt(1)).isChecked());
        assertTrue(((RadioButton) Keretad.rgp.getChildAt(0)).getText().toString().endsWith("EKS-1 / 3A"));
        // The pager redraws after the move, so the columns are looked up again and the test waits
        // for the new seat state.
        tunggu(() -> cari(vp, "EKS-1") != null && gambar(kolom(vp, "EKS-1", "A").getChildAt(2)) == R.drawable.skursipilih);
        assertEquals("1", ((TextView) kolom(vp, "EKS-1", "A").getChildAt(2)).getText().toString());
        // The first passenger's old seat in column C becomes free again.
        assertEquals(R.drawable.skursikosong, gambar(kolom(vp, "EKS-1", "C").getChildAt(0)));
        assertEquals(R.drawable.skursipilihok, gambar(kolom(vp, "EKS-1", "D").getChildAt(0)));
        klik(d, R.id.btkeretadproses);
        tunggu(d::isFinishing);
        Keretae e = ikuti(d, Keretae.class);
        assertTrue(semuaTeks(e).contains("Dewasa 1\nEKS-1 / 3A"));
        assertTrue(semuaTeks(e).contains("Bayi 1\n"));
        assertTrue(teks(e, R.id.tvkeretabyrlimit).startsWith("00 : 5"));
        // The confirmation below breaks this total into HARGA 900.000 plus ADMIN 7500, which gives
        // 907.500. The same amount is taken from the member's balance.
        assertEquals("Rp 907.500", teks(e, R.id.tvkeretabyrhargat));

        double saldo = stub.member("M0006").getDouble("saldo");
        klik(e, R.id.btkeretabyrproses);
        tungguDialog("NAMA       : Dewasa 1\nKERETA     : ARGO BROMO ANGGREK (1)\nADMIN      : 7500\nHARGA      : Rp 900.000\nTAGIHAN    : Rp 907.500");
        assertTrue(pesanDialog().contains("Apakah Anda yakin bayar tiket ini?"));
        jawab(DialogInterface.BUTTON_POSITIVE);
        Keretaa a = ikuti(e, Keretaa.class);
        DatabaseHandler db = new DatabaseHandler(e);
        // Payment is confirmed asynchronously, so the test waits for the local KAI transaction row
        // to read "sukses".
        tunggu(() -> db.getQueryValue("select status from transaksi where jenis='KAI'").equals("sukses"));
        assertEquals(saldo - 907500, stub.member("M0006").getDouble("saldo"), 0.1);
        // The passenger name, ID prefix, phone prefix and birth date entered by isiPenumpang must
        // not appear in any log message.
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) assertFalse(l.msg, l.msg.matches("(?s).*(Dewasa 1|3201000000000|081200000000|1990-01-01).*"));
        // The paid booking records its two stations in stasiunbeli.
        assertEquals("2", db.getQueryValue("select count(*) from stasiunbeli"));
        // The transaction is put back to pending so that the history's check button has something
        // to refresh.
        db.execQuery("update transaksi set status='pending' where jenis='KAI'");
        Keretaa riwayat = buka(Keretaa.class);
        // The button label includes its surrounding spaces and has to be matched exactly.
        klik(riwayat, "  CEK  ");
        tunggu(() -> db.getQueryValue("select status from transaksi where jenis='KAI'").equals("sukses"));
        Keretaa lagi = buka(Keretaa.class);
        klik(lagi, " detail ");
        assertTrue(semuaTeks(ikuti(lagi, dialogDetail.class)).contains("status: sukses"));
        // The recently used stations are listed first: the departure station, then the train's
        // actual arrival station rather than the city group that was searched.
        klik(a, R.id.lnkeretaadari);
        assertEquals("GAMBIR", ((TextView) a.lnstasiun.getChildAt(0).findViewById(R.id.tvstasiunjudul)).getText().toString());
        assertEquals("SURABAYA PASARTURI", ((TextView) a.lnstasiun.getChildAt(1).findViewById(R.id.tvstasiunjudul)).getText().toString());
    }

    @Test
    public void takenSeatIsRefusedAndExpiredBookingsClose() throws Exception {
        // This uses a later date than seatsAreMovedThenPaid.
        Keretad d = kursi(besok.plusDays(1));
        ViewPager vp = d.findViewById(R.id.vpkeretad);
        tunggu(() -> vp.getChildCount() > 0 && cari(vp, "EKS-1") != null);
        // A second booking for the same train is sent straight to trx.urltiket under another
        // passenger's name, outside the screens, so that a seat is taken behind the seat screen's
        // back.
        JSONObject lain = new JSONObject().put("command", "TRAIN.BOOK").put("train", new JSONObject(pref().getString("kereta", "")))
                .put("passengers", new JSONObject().put("adults", new org.json.JSONArray().put(new JSONObject().put("name", "Orang lain"))));
        // An array is used so the anonymous handler can set a flag that the lambda below reads.
        boolean[] selesai = {false};
        new HttpSend().post(d, trx.urltiket, lain.toString(), "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                selesai[0] = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
        tunggu(() -> selesai[0]);
        klik(kolom(vp, "EKS-1", "A").getChildAt(1));
        klik(d, R.id.btkeretadproses);
        // The seat chosen in row 2 of column A is refused once the screen submits it.
        tungguToast("Kursi EKS-1 / 2A sudah terisi");

        JSONObject booking = new JSONObject(pref().getString("penumpang", ""));
        // The stub's stored booking gets a limit of 0, so the server refuses payment as late while
        // the app still has a time limit stored.
        stub.bookings.get(booking.getString("bookCode")).put("limit", 0);
        // The passenger lists are emptied so that the payment screen can be built directly from
        // preferences.
        pref().edit().putString("pdewasa", "[]").putString("pbayi", "[]").commit();
        // An ActivityController is used instead of buka so the screen can later be paused and
        // stopped.
        ActivityController<Keretae> layar = Robolectric.buildActivity(Keretae.class).setup();
        Keretae e = layar.get();
        klik(e, R.id.btkeretabyrproses);
        tungguToast("Booking sudah lewat batas waktu bayar");
        layar.pause().stop();
        String sisa = teks(e, R.id.tvkeretabyrlimit);
        lewat(3, 500);
        // After the screen has been stopped, its remaining-time label no longer changes while the
        // clock is advanced.
        assertEquals(sisa, teks(e, R.id.tvkeretabyrlimit));

        // With a time limit already in the past, opening the payment screen shows a toast,
        // finishes the screen and clears the stored booking.
        booking.put("timeLimit", "2020-01-01 00:00:00");
        pref().edit().putString("penumpang", booking.toString()).commit();
        Keretae lewat = buka(Keretae.class);
        tungguToast("Waktu bayar sudah habis");
        assertTrue(lewat.isFinishing());
        assertEquals("", pref().getString("penumpang", ""));
    }
}
