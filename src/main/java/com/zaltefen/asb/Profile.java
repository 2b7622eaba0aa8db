package com.zaltefen.asb;

/**
 * The member's profile, filled by DatabaseHandler.getprofil.
 */
public class Profile {
    public static String nama = "", alamat = "", kel = "", kec = "", kota = "", provinsi = "", kodepos = "";
}
