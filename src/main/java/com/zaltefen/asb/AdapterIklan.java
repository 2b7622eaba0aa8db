/*
 * Feeds a ViewPager of banner images from the static list listgambar, which must be filled before
 * the pager draws, because the page count follows its size. Each page loads its image from a fixed
 * base address plus the item's getImg() value. If the item's link is not blank, tapping the image
 * opens it in one of two ways. When getUrl_out() is true it goes to an outside app through
 * ACTION_VIEW; otherwise it opens inside the app through the ViewWeb activity. Items with a blank
 * link get no click handler.
 */
package com.zaltefen.asb;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

public class AdapterIklan extends PagerAdapter {
    private Context con;
    private LayoutInflater inflater;
    /**
     * Static and shared, so every instance of this adapter shows the same list.
     */
    public static List<DataIklan> listgambar = new ArrayList<>();

    public AdapterIklan(Context con) {
        this.con = con;
    }

    @Override
    public int getCount() {
        return listgambar.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.lsliderimage, null);
        SmartImageView siv = (SmartImageView) v.findViewById(R.id.ivsliderimage);
        siv.setImageUrl("https://apps.example/h2h/img/" + listgambar.get(position).getImg());
        // A link that is empty or only whitespace leaves the image with no click handler.
        if (!listgambar.get(position).getUrl().trim().equals("")) {
            final String link = listgambar.get(position).getUrl().trim();
            if (listgambar.get(position).getUrl_out()) {
                siv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = link;
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        con.startActivity(browserIntent);
                    }
                });
            } else {
                siv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The trimmed link is passed to ViewWeb under the "link" extra.
                        Intent i = new Intent(con, ViewWeb.class);
                        i.putExtra("link", link);
                        con.startActivity(i);
                    }
                });
            }

        }
        ((ViewPager) container).addView(v, 0);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

}
