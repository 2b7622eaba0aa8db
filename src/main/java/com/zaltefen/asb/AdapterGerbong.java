/*
 * Builds the ViewPager pages of a wagon seat picker, one page per entry of the static JSON array
 * ja, each drawn from that entry's "wagon" and "seats" data. instantiateItem labels a page from
 * the first two "wagon" values and adds one row per "seats" item, filling it with fixed-size cells
 * whose look depends on each integer in "rows". Tapping a cell whose value is 0 writes that seat
 * into the first passenger in setting.japassenger whose "nomor" is above 20, hands that marker to
 * the next passenger in cyclic order and updates the matching radio buttons in Keretad.rgp. That
 * radio group needs one child per passenger, in the same order as setting.japassenger.
 */
package com.zaltefen.asb;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterGerbong extends PagerAdapter {
    private Context con;
    private LayoutInflater inflater;
    /**
     * Static, so each constructor call replaces the data that every instance of this adapter
     * reads.
     */
    public static JSONArray ja;
    LinearLayout.LayoutParams lparam;
    RadioGroup.LayoutParams rparam;

    public AdapterGerbong(Context con) {

        this(con, new JSONArray());
    }

    public AdapterGerbong(Context con, JSONArray ja) {
        this.con = con;
        AdapterGerbong.ja = ja;
        // Every cell shares this one 36 x 32 dp LayoutParams object, with a 3 dp margin on each
        // side set below.
        lparam = new LinearLayout.LayoutParams(convertDpToPixel(36, this.con), convertDpToPixel(32, this.con));
        rparam = new RadioGroup.LayoutParams(convertDpToPixel(50, this.con), convertDpToPixel(32, this.con));
        int maring = convertDpToPixel(3, this.con);
        lparam.setMargins(maring, maring, maring, maring);
        rparam.setMargins(maring, maring, maring, maring);
    }

    @Override
    public int getCount() {
        // The page count follows the static array, so an empty array gives no pages.
        return ja.length();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int i) {
        inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the page is attached to the container only after all its rows
        // are built.
        View v = inflater.inflate(R.layout.lwagon, null);
        // A missing key or wrong JSON type stops filling the page at that point and is only
        // printed, so a partly built page is still added and returned.
        try {
            JSONObject jsonObject = ja.getJSONObject(i);
            final JSONArray wagon = jsonObject.getJSONArray("wagon");
            JSONArray seats = jsonObject.getJSONArray("seats");
            LinearLayout lnwagon = (LinearLayout) v.findViewById(R.id.lnwagon);
            TextView tvwagonnama = (TextView) v.findViewById(R.id.tvwagonnama);
            // For a "wagon" array such as ["EKS", "2"] the title reads "EKS-2".
            tvwagonnama.setText(wagon.getString(0) + "-" + wagon.getString(1));
            for (int j = 0; j < seats.length(); j++) {
                JSONArray rows = seats.getJSONObject(j).getJSONArray("rows");
                View vt = LayoutInflater.from(con).inflate(R.layout.litemgerbong, null);
                LinearLayout lnigerbong = (LinearLayout) vt.findViewById(R.id.lnigerbong);
                TextView tvigerbong = (TextView) vt.findViewById(R.id.tvigerbong);
                final String namarow = seats.getJSONObject(j).getString("col");
                tvigerbong.setText(namarow);
                // An empty "col" marks a header row: it shows numbers counting from 1, one per
                // entry of "rows", whatever the values are, so 4 entries give 1 2 3 4.
                if (seats.getJSONObject(j).getString("col").equals("")) {
                    for (int k = 0; k < rows.length(); k++) {
                        TextView tv = new TextView(con);
                        tv.setLayoutParams(lparam);
                        tv.setText(String.valueOf(k + 1));
                        tv.setGravity(Gravity.CENTER);
                        lnigerbong.addView(tv);
                    }
                } else {
                    for (int k = 0; k < rows.length(); k++) {
                        // A missing or non-numeric entry falls back to 1 and is drawn as a
                        // skursiisi cell.
                        int seat = rows.optInt(k, 1);
                        if (seat == -1) {
                            TextView tv = new TextView(con);
                            tv.setLayoutParams(lparam);
                            tv.setText("");
                            tv.setGravity(Gravity.CENTER);
                            lnigerbong.addView(tv);
                        } else if (seat == 0) {
                            TextView tv = new TextView(con);
                            tv.setLayoutParams(lparam);
                            tv.setText("");
                            tv.setGravity(Gravity.CENTER);
                            tv.setBackgroundResource(R.drawable.skursikosong);
                            // The loop index is copied so the listener keeps this cell's row
                            // index; the seat number shown to the user is that index plus 1.
                            final int finalK = k;
                            tv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // The group's check is cleared first so that only the next
                                        // passenger's button ends up checked.
                                        Keretad.rgp.clearCheck();
                                        for (int j = 0; j < setting.japassenger.length(); j++) {
                                            JSONObject jop = setting.japassenger.getJSONObject(j);
                                            // The first passenger with "nomor" above 20 gets this
                                            // seat, and subtracting 10 lowers its value, for
                                            // example from 21 to 11.
                                            if (jop.getInt("nomor") > 20) {
                                                jop.put("wagon", wagon);
                                                jop.put("col", namarow);
                                                jop.put("row", finalK);
                                                jop.put("nomor", jop.getInt("nomor") - 10);
                                                String kursi = String.valueOf(finalK + 1);
                                                String gerbong = namarow;
                                                // Index 0 of the passenger's "seat" array holds the
                                                // seat number and index 1 the column name, so that
                                                // array must already exist.
                                                jop.getJSONArray("seat").put(0, kursi);
                                                jop.getJSONArray("seat").put(1, gerbong);
                                                int nomor = j + 1;
                                                // The next passenger wraps around: with 3 passengers
                                                // and j = 2, nomor is 3 and d is 3 % 3 = 0, so the
                                                // first passenger gets the +10 marker and its button
                                                // is checked. The tapped passenger's button then
                                                // reads, for example, "3. NAME / EKS-2 / 5A".
                                                int d = nomor % setting.japassenger.length();
                                                setting.japassenger.getJSONObject(d)
                                                        .put("nomor", setting.japassenger.getJSONObject(d).getInt("nomor") + 10);
                                                ((RadioButton) Keretad.rgp.getChildAt(d)).setChecked(true);
                                                ((RadioButton) Keretad.rgp.getChildAt(j))
                                                        .setText(nomor + ". " + jop.getString("name") + "\n    "
                                                                + jop.getJSONArray("wagon").getString(0) + "-"
                                                                + jop.getJSONArray("wagon").getString(1) + " / " + kursi + gerbong);
                                                // Stops after one passenger, so each tap assigns
                                                // exactly one seat.
                                                break;
                                            }
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            lnigerbong.addView(tv);
                        } else if (seat == 1) {
                            TextView tv = new TextView(con);
                            tv.setLayoutParams(lparam);
                            tv.setText("");
                            tv.setGravity(Gravity.CENTER);
                            tv.setBackgroundResource(R.drawable.skursiisi);
                            lnigerbong.addView(tv);
                        } else if (seat > 20) {
                            TextView tv = new TextView(con);
                            tv.setLayoutParams(lparam);
                            int nomor = seat - 20;
                            tv.setText(String.valueOf(nomor));
                            tv.setGravity(Gravity.CENTER);
                            tv.setTypeface(Typeface.DEFAULT_BOLD);
                            tv.setBackgroundResource(R.drawable.skursipilihok);
                            lnigerbong.addView(tv);
                        } else if (seat > 10) {
                            TextView tv = new TextView(con);
                            tv.setLayoutParams(lparam);
                            int nomor = seat - 10;
                            tv.setText(String.valueOf(nomor));
                            tv.setGravity(Gravity.CENTER);
                            tv.setTypeface(Typeface.DEFAULT_BOLD);
                            tv.setBackgroundResource(R.drawable.skursipilih);
                            lnigerbong.addView(tv);
                        }
                    }
                }
                lnwagon.addView(vt);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        ((ViewPager) container).addView(v, 0);
        // The returned view is the key that isViewFromObject and destroyItem compare against.
        return v;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    public int convertDpToPixel(int dp, Context context) {
        // Scales by densityDpi / 160 and rounds, so 36 dp on a 320 dpi screen gives 72 px.
        int px = Math.round(dp * ((float) context.getResources().getDisplayMetrics().densityDpi / 160f));
        return px;
    }
}
