package com.zaltefen.asb;

/**
 * One top-up category: its code and name.
 */
public class DKategori {
    private String kode, nama;

    public DKategori(String kode, String nama) {
        this.kode = kode;
        this.nama = nama;
    }

    public String getKode() {
        return kode;
    }

    public String getNama() {
        return nama;
    }
}
