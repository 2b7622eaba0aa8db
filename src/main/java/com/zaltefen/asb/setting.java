/*
 * Static fields that hold process-wide configuration and session state, read and written by the
 * app's screens. Nothing here saves them, so they go back to these start values when the process
 * restarts.
 */
package com.zaltefen.asb;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class setting {
    public static JSONArray japassenger;
    public static Boolean gantiPassword = false;
    public static Boolean mainAktif = false;
    public static Boolean topupAktif = false;
    public static Boolean ppobAktif=false;
    /**
     * Set when the class loads; screens compare the current time minus this value with bataswaktu
     * to decide whether the session has timed out.
     */
    public static long tmLogout = System.currentTimeMillis();
    /**
     * 5 × 60 × 1000 = 300000 ms, the idle limit before the password screen is forced.
     */
    public static long bataswaktu = 5 * 60 * 1000;//5menit
    /**
     * The timeout redirect in the screens only applies while this is true.
     */
    public static  Boolean masuk = false;
    public static Boolean daftarmember=false;
    public static  Boolean transfermember=false;
    public static  Boolean groupowner=false;
    public static  String barcode="";
    /**
     * JSON text that poin.loadreward parses into the list of products bought with points.
     */
    public static String listpoin="";
    public static Double kurs=1d;
    public static String simbolkurs="Rp ";
    public static Boolean petugasReward=false;
    /**
     * Balance shown on the poin screen when it is created.
     */
    public static Integer poinReward=0;
    public static Boolean tampilHarga = true;
    public static Double minSaldo=100d;
    public static Integer maxInquiryMinSaldo=10;
    public static Boolean tampilMkiosHybrid = false;
    public static Boolean tampilsignup = true;
    public static Boolean hidetrxterjadwal=false;
    public static Boolean pakaiGPS = false;
    public static Boolean tampilListServer = false;
    public static String partner="ASB";
    public static String defaultReferensi="APP";
    public static boolean transferbank=true;
    public static boolean onlyDaftarBySMS=false;
    public static String smshash="";
    public static Boolean trxterjadwal=false;
    public static String menuVisible = "";
    /**
     * Mutable lists shared by every screen and not synchronized.
     */
    public static List<DKategori> listkategori = new ArrayList<>();
    public static List<DKategori> listkategorisimpan = new ArrayList<>();
    public static String msisdn = "";
}
