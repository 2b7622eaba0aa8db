/*
 * Maintains the app's local SQLite store. On first open it creates every table, index, trigger and
 * seed row; on later opens it migrates older schemas step by step in onUpgrade. It also offers
 * small helpers, most of which read or write single rows of the key–value setting table. Each
 * helper opens its own handle, runs one or a few statements and closes the handle before
 * returning, so no connection is kept between calls. Most getters swallow any failure and fall
 * back to a fixed default, and two readers also copy values into static fields of other classes.
 */
package com.zaltefen.asb;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
	// All Static variables
	private static final int DATABASE_VERSION = 19;
    private static final String DATABASE_NAME = "milanoapp";

    public DatabaseHandler(Context context) {		
        // The null cursor factory makes every query return the platform's default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // setting is the key–value store used by nearly every helper below; nama is the primary
        // key, so "insert or replace" on an existing nama overwrites its isi instead of adding a
        // row.
        String CREATE_TABLE_SETTING = "CREATE TABLE setting ([nama] varchar(50) primary key,[isi] varchar(250))";
        db.execSQL(CREATE_TABLE_SETTING);
        
        // Because id is "integer primary key", it aliases the rowid; getMaxId derives new ids from
        // the current maximum of this column.
        db.execSQL("CREATE TABLE transaksi([id] integer primary key, [jenis] varchar(50), [nomor] varchar(100),[denom] varchar(200),[status] varchar(100) default 'pending',[info] varchar(3000) default '',[trx_id] varchar(100) default '',[info1] varchar(3000) default '',[info2] varchar(3000) default '',[hppel] varchar(500) default '',[waktu] timestamp default (datetime('now','localtime')))");
        db.execSQL("CREATE INDEX if not exists [idxtrx_jenis] ON [transaksi] ([jenis])");
        db.execSQL("CREATE INDEX if not exists [idxtrx_nomor] ON [transaksi] ([nomor],[denom],[status],[trx_id])");
                
        db.execSQL("CREATE TABLE pin ([nama] TEXT PRIMARY KEY)");
        db.execSQL("CREATE TABLE pelanggan ([jenis] varchar(20),[idpel] varchar(50),[waktu] timestamp default (datetime('now','localtime')), PRIMARY KEY (jenis,idpel))");
        db.execSQL("CREATE TABLE hppel ([nomor] varchar(50) PRIMARY KEY,[waktu] timestamp default (datetime('now','localtime')))");
        db.execSQL("CREATE TABLE deposit ([waktu] timestamp primary key default(datetime('now','localtime')),[nominal] varchar(50),[expired] timestamp,[trx_id] varchar(20),[info] varchar(30))");
        db.execSQL("CREATE TABLE produk (nama varchar(500) PRIMARY KEY,perintah TEXT,jenis TEXT,jml INTEGER default 0)");
        db.execSQL("CREATE TABLE komplain (trx_id varchar(200) PRIMARY KEY,[pesan] varchar(500),[balasan] varchar(500),[waktu] timestamp default (datetime('now','localtime')))");
        db.execSQL("CREATE TABLE favorit ([nama] varchar(100),[jenis] varchar(500), [idpel] varchar(100), [denom] varchar(100) default '', [hppel] varchar(100) default '081', PRIMARY KEY (jenis,idpel,denom))");
        db.execSQL("CREATE TABLE voucher ([jenis] varchar (50),[sn] varchar(500),[vcr] varchar(500),[trx_id] varchar(200),[status] varchar(50) default '-',[waktu] timestamp  default (datetime('now','localtime')),[info] varchar(500), PRIMARY KEY (jenis,vcr))");
        
        // The primary key is the (status, info) pair rather than id, so logging the same pair
        // twice replaces the older row (new id and fresh waktu) instead of adding a second one.
        db.execSQL("CREATE TABLE status([id] integer ,[status] varchar(100) default 'pending',[info] varchar(3000) default '',[waktu] timestamp default (datetime('now','localtime')), PRIMARY KEY([status],[info]))");
        db.execSQL("CREATE INDEX if not exists [idx_status] ON [status] ([waktu] DESC)");
        // Every new transaksi row is copied into status, so status works as a log of states that
        // getMaxId and the other helpers never touch directly.
        db.execSQL("CREATE TRIGGER if not exists [trigStatus] AFTER INSERT ON [transaksi] FOR EACH ROW BEGIN INSERT OR REPLACE INTO status(id,status,info) VALUES (NEW.[id],NEW.[status], NEW.[info]); END;");
        // Only a change of info is logged; a status change with the same info is not. Because
        // SQL's != yields NULL when either side is NULL, the trigger also stays silent when the
        // old or new info is NULL.
        db.execSQL("CREATE TRIGGER if not exists [trigStatusAU] AFTER UPDATE ON [transaksi] FOR EACH ROW WHEN (OLD.info!=NEW.info) BEGIN INSERT OR REPLACE INTO status(id,status,info) VALUES (NEW.[id],NEW.[status], NEW.[info]); END;");
         
        // historitrx has the same column layout as transaksi but no triggers, so rows written here
        // never reach the status table.
        db.execSQL("CREATE TABLE historitrx([id] integer primary key, [jenis] varchar(50), [nomor] varchar(100),[denom] varchar(200),[status] varchar(100) default 'pending',[info] varchar(3000) default '',[trx_id] varchar(100) default '',[info1] varchar(3000) default '',[info2] varchar(3000) default '',[hppel] varchar(500) default '',[waktu] timestamp default (datetime('now','localtime')))");
        
        //MENU 
        db.execSQL("CREATE TABLE pilihan ([produk] varchar(500),[perintah] varchar(500),urutan INTEGER PRIMARY KEY)");
        db.execSQL("CREATE TABLE populer ([jenis] varchar(200),[produk] varchar(500),[perintah] varchar(500),[waktu] timestamp default (datetime('now','localtime')), PRIMARY KEY (jenis,produk))");
        db.execSQL("CREATE INDEX if not exists [populer_waktu] ON [populer] ([waktu])");        
        // Seeds seven menu rows with urutan 1 to 7 as their key; "insert or replace" lets this
        // same statement run again in onUpgrade without duplicate-key errors.
        db.execSQL("insert or replace into pilihan (produk,perintah,urutan)  select 'Pulsa','PULSA',1  "     +
                                             "UNION ALL select 'Paket Data','PAKET DATA',2  "     +
                                             "UNION ALL select 'Token PLN','PLN TOKEN',3  "       +
                                             "UNION ALL select 'PLN Tagihan','PLN',4  "           +
                                             "UNION ALL select 'PDAM','PDAM',5  "                 +
                                             "UNION ALL select 'TELKOM','TELKOM',6  "             +
                                             "UNION ALL select 'BPJS','BPJS',7 ");
        db.execSQL("CREATE TABLE denom ([jenis] varchar(200),[produk] varchar(500),[perintah] varchar(500),[urutan] INTEGER, PRIMARY KEY (jenis,produk))");

        //KA
        db.execSQL("create table stasiun (id varchar(50) primary key,kota varchar(200),nama varchar(200))");
        db.execSQL("CREATE INDEX if not exists [stasiunk] ON [stasiun] ([kota])");
        db.execSQL("CREATE INDEX if not exists [stasiunn] ON [stasiun] ([nama])");
        // Seeds nine station rows keyed by id; kota groups them, and the two indexes above support
        // lookups by kota or nama.
        db.execSQL("insert or replace into stasiun (id,kota,nama)  select 'GMR','JAKARTA','GAMBIR'  "                 +
                                             "UNION ALL select 'PSE','JAKARTA','PASAR SENEN'  "             +
                                             "UNION ALL select 'BD','BANDUNG','BANDUNG'  "                  +
                                             "UNION ALL select 'KAC','BANDUNG','KIARACONDONG'  "            +
                                             "UNION ALL select 'SMT','SEMARANG','SEMARANG TAWANG'  "        +
                                             "UNION ALL select 'SMC','SEMARANG','SEMARANG PONCOL'  "        +
                                             "UNION ALL select 'YK','YOGYAKARTA','YOGYAKARTA'  "            +
                                             "UNION ALL select 'SBI','SURABAYA','SURABAYA PASARTURI'  "     +
                                             "UNION ALL select 'SGU','SURABAYA','SURABAYA GUBENG' ");
        
        // stasiunbeli copies the stasiun layout but starts empty, and its kota defaults to ''
        // rather than NULL.
        db.execSQL("create table stasiunbeli (id varchar(50) primary key,kota varchar(200) default '',nama varchar(200))");
        db.execSQL("CREATE INDEX if not exists [stasiunbk] ON [stasiunbeli] ([kota])");
        db.execSQL("CREATE INDEX if not exists [stasiunbn] ON [stasiunbeli] ([nama])");
         
        //ENDKA
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// The blocks are cumulative: an upgrade from 16 to 19 runs the <17, <18 and <19 blocks in
    	// order. Only a database at version 1 drops komplain, losing its rows, before recreating
    	// it.
    	if (oldVersion==1 && newVersion!=1)
        {
    		db.execSQL("drop table if exists komplain");
    		db.execSQL("CREATE TABLE komplain (trx_id varchar(200) PRIMARY KEY,[pesan] varchar(500),[balasan] varchar(500),[waktu] timestamp default (datetime('now','localtime')))");
        }
        if (oldVersion<=2){        	
        	db.execSQL("CREATE INDEX if not exists [idx_jenis] ON [transaksi] ([jenis])");        		
        }
        if (oldVersion<=3){
	        db.execSQL("CREATE TABLE favorit ([nama] varchar(100),[jenis] varchar(500), [idpel] varchar(100), [denom] varchar(100) default '', [hppel] varchar(100) default '081', PRIMARY KEY (jenis,idpel,denom))");
	    }
        if (oldVersion<=4){
        	// ALTER TABLE adds these columns to existing rows with NULL values, whereas onCreate
        	// gives them a default of ''.
        	db.execSQL("alter table transaksi add column [info1] varchar(3000)");
        	db.execSQL("alter table transaksi add column [info2] varchar(3000)");
        	db.execSQL("alter table transaksi add column [hppel] varchar(500)");
        	db.execSQL("CREATE INDEX if not exists [idxtrx_nomor] ON [transaksi] ([nomor],[denom],[status],[trx_id])");
	    }
        if (oldVersion<=5){
        	db.execSQL("CREATE TABLE voucher ([jenis] varchar (50),[sn] varchar(500),[vcr] varchar(500),[trx_id] varchar(200),[status] varchar(50) default '-',[waktu] timestamp default (datetime('now','localtime')),[info] varchar(500), PRIMARY KEY (jenis,vcr))");
	    }
        // The test switches from <= to < here, so a database at version 10 or above skips this
        // block; versions 6 to 9 have no blocks of their own and all land here.
        if (oldVersion<10){
        	db.execSQL("CREATE TABLE status([id] integer ,[status] varchar(100) default 'pending',[info] varchar(3000) default '',[waktu] timestamp default (datetime('now','localtime')), PRIMARY KEY([status],[info]))");
        	db.execSQL("CREATE INDEX if not exists [idx_status] ON [status] ([waktu] DESC)");
        	// These triggers are identical to the ones in onCreate, so upgraded and fresh
        	// databases log status changes the same way.
        	db.execSQL("CREATE TRIGGER if not exists [trigStatus] AFTER INSERT ON [transaksi] FOR EACH ROW BEGIN INSERT OR REPLACE INTO status(id,status,info) VALUES (NEW.[id],NEW.[status], NEW.[info]); END;");
        	db.execSQL("CREATE TRIGGER if not exists [trigStatusAU] AFTER UPDATE ON [transaksi] FOR EACH ROW WHEN (OLD.info!=NEW.info) BEGIN INSERT OR REPLACE INTO status(id,status,info) VALUES (NEW.[id],NEW.[status], NEW.[info]); END;");
        }
        // Seeds the same seven menu rows as onCreate; the upgrade path does this in one block with
        // the table creation.
        if (oldVersion<12){
        	db.execSQL("CREATE TABLE pilihan (produk varchar(500) ,perintah varchar(500),urutan INTEGER PRIMARY KEY)");
        	db.execSQL("CREATE TABLE populer ([jenis] varchar(200),[produk] varchar(500),[perintah] varchar(500),[waktu] timestamp default (datetime('now','localtime')), PRIMARY KEY (jenis,produk))");
        	db.execSQL("CREATE INDEX if not exists [populer_waktu] ON [populer] ([waktu])");        	
        	db.execSQL("insert or replace into pilihan (produk,perintah,urutan)  select 'Pulsa','PULSA',1  "     +
	                                             "UNION ALL select 'Paket Data','PAKET DATA',2  "     +
	                                             "UNION ALL select 'Token PLN','PLN TOKEN',3  "       +
	                                             "UNION ALL select 'PLN Tagihan','PLN',4  "           +
	                                             "UNION ALL select 'PDAM','PDAM',5  "                 +
	                                             "UNION ALL select 'TELKOM','TELKOM',6  "             +
	                                             "UNION ALL select 'BPJS','BPJS',7 ");
        }
        if (oldVersion<13){
        	db.execSQL("CREATE TABLE denom ([jenis] varchar(200),[produk] varchar(500),[perintah] varchar(500),[urutan] INTEGER, PRIMARY KEY (jenis,produk))");
        }
        if (oldVersion<14){
        	// REPLACE rewrites every occurrence of the old text inside the single 'server' row;
        	// when the text is absent, the row is left as it is.
        	db.execSQL("UPDATE setting set isi=REPLACE(isi,'http://203.0.113.10','http://apps.topup.example') where nama='server'");
        }
        
        if (oldVersion<15){
        	// Removes every occurrence of the text ':99' from the stored server value.
        	db.execSQL("UPDATE setting set isi=REPLACE(isi,':99','') where nama='server'");
        }        

        if (oldVersion<16){
        	// Turns each 'http:' in the stored server value into 'https:'; a value that already
        	// uses https is unchanged.
        	db.execSQL("UPDATE setting set isi=REPLACE(isi,'http:','https:') where nama='server'");
        }

        if (oldVersion<17){
            // Unlike onCreate, this block creates the station table without seeding any rows.
            db.execSQL("create table stasiun (id varchar(50) primary key,kota varchar(200),nama varchar(200))");
            db.execSQL("CREATE INDEX if not exists [stasiunk] ON [stasiun] ([kota])");
            db.execSQL("CREATE INDEX if not exists [stasiunn] ON [stasiun] ([nama])");
        }
        
        if (oldVersion<18){
            db.execSQL("create table stasiunbeli (id varchar(50) primary key,kota varchar(200) default '',nama varchar(200))");
            db.execSQL("CREATE INDEX if not exists [stasiunbk] ON [stasiunbeli] ([kota])");
            db.execSQL("CREATE INDEX if not exists [stasiunbn] ON [stasiunbeli] ([nama])");            
        }
        
        if (oldVersion<19){
            // The substitutions run in version order, so a database upgraded from below 14 gets
            // the rewrites of blocks 14, 15, 16 and 19 applied one after another.
            db.execSQL("UPDATE setting set isi=REPLACE(isi,'topup-old.example','topup.example') where nama='server'");
        }                
    }
    
    /**
     * Runs one statement with no result on a writable handle and closes it. Errors are not caught
     * here, so they reach the caller.
     */
    public void execQuery(String query){
    	SQLiteDatabase db  = this.getWritableDatabase();
    	db.execSQL(query);
		db.close();
    }
    
    /**
     * String.valueOf turns a null nama into the text "null", while a null isi is bound as SQL
     * NULL.
     */
    public void insertSetting(String nama,String isi)
    {
    	SQLiteDatabase db  = this.getWritableDatabase();
		db.execSQL("insert or replace into setting (nama,isi) values (?,?)", new Object[]{String.valueOf(nama), isi});
		db.close();
    }
    
    public void insertWktreg()
    {
    	SQLiteDatabase db  = this.getWritableDatabase();
		// datetime('now') without 'localtime' stores UTC. getwktReg compares against 'now', also
		// in UTC, so the two stay consistent.
		db.execSQL("insert or replace into setting (nama,isi) values ('wktreg',(datetime('now')))");
		db.close();
    }
    
    /**
     * Returns the first matching isi, or "" when there is no row, the value is NULL, or anything
     * throws. The single-key getters below follow the same pattern with different keys and
     * defaults.
     */
    public String getTujuanMkiosHybrid() {
    	String result="";
    	try {
	    	SQLiteDatabase db  = this.getReadableDatabase();
			Cursor cursordb = db.rawQuery("select isi from setting where nama='MKIOSHYBRID'", null);
			if (cursordb.moveToFirst()){				
				result=cursordb.getString(0);
			}
			else result="";
			cursordb.close();
			db.close();
    	}
		catch(Throwable e)
		{			
		}
    	// A NULL isi reaches here as null from getString and is mapped to "".
    	return (result==null) ? "" : result;
    }
    
    public String getPasswordMasuk() {
    	String result="";
    	try {
	    	SQLiteDatabase db  = this.getReadableDatabase();
			Cursor cursordb = db.rawQuery("select isi from setting where nama='passwordmasuk'", null);
			if (cursordb.moveToFirst()){				
				result=cursordb.getString(0);
			}
			else result="";
			cursordb.close();
			db.close();
    	}
		catch(Throwable e)
		{			
		}
    	return (result==null) ? "" : result;
    }
    
    public String getPrinter() {
    	String result="";
    	try {
	    	SQLiteDatabase db  = this.getReadableDatabase();
			Cursor cursordb = db.rawQuery("select isi from setting where nama='printer'", null);
			if (cursordb.moveToFirst()){				
				result=cursordb.getString(0);
			}
			else result="";
			cursordb.close();
			db.close();
    	}
		catch(Throwable e)
		{			
		}
    	return (result==null) ? "" : result;
    }
    
    /**
     * Needs all three of the password, user and zkey rows and returns the decrypted password. It
     * returns a fixed marker text when the key is not present and "" for any other shape of data.
     */
    public String getPassword() {
    	String result="";
    	try {
	    	SQLiteDatabase db  = this.getReadableDatabase();
			// Ascending order by nama puts the rows as password, user, zkey, so ts[0], ts[1] and
			// ts[2] hold those values. Because nama is unique, at most three rows can match, so ts
			// never overflows.
			Cursor cursordb = db.rawQuery("select isi from setting where nama in ('password','user','zkey') order by nama asc", null);
			String[]  ts= {"","",""};
			int i=0;
			if (cursordb.moveToFirst()){
				do{
					ts[i]=cursordb.getString(0);
					i++;
				}while (cursordb.moveToNext());
			}
			cursordb.close();
			db.close();
			// Exactly two rows means one of the three keys is absent, whichever it is, and the
			// marker text is returned. Zero or one row falls through to "".
			if (i==2)
			{
				result="XTOKEN BELUM MASUKX";
			} 
			else if (i==3)
			{
				// A present but NULL or empty zkey is treated the same as a missing one.
				if (ts[2]==null || ts[2].equals(""))
					result="XTOKEN BELUM MASUKX";
				else
				{
					// The user name is copied into the static trx.user before decryption, so it is
					// set even if decryption then throws and the method returns "".
					trx.user=ts[1];
					// The decryption call gets the stored password, then user followed by zkey,
					// then zkey written twice; for user "ab" and zkey "k9" these are "abk9" and
					// "k9k9".
					result=Enkrip.decryptAES128(ts[0], ts[1]+ts[2], ts[2]+ts[2]);
				}
			}
			else result=""; 
    	}
		catch(Throwable e)
		{			
		}
    	return result;
    }
    
    public String getKonek() 
    {
    	String result="";
    	try {
	    	SQLiteDatabase db  = this.getReadableDatabase();
			// nama is unique, so the loop sees at most one row; it would keep the last row's value
			// if there were more.
			Cursor cursordb = db.rawQuery("select isi from setting where nama='konek' ", null);
			String  ts= "";
			if (cursordb.moveToFirst()){
				do{
					ts=cursordb.getString(0);					
				}while (cursordb.moveToNext());
			}
			cursordb.close();
			db.close();			
			result=ts;
    	}
		catch(Throwable e)
		{		
			// Unlike most getters here, this one prints the stack trace before returning "".
			e.printStackTrace();
		}
    	return (result==null) ? "" : result;
    }
    
    /**
     * Returns the seconds left before 30 minutes have passed since the stored 'wktreg' time, or -1
     * when there is no row or a failure. A writable handle is used because expiry deletes rows.
     */
    public int getwktReg() 
    {
    	Integer result=-1;
    	try {
	    	SQLiteDatabase db  = this.getWritableDatabase();
			// The stored time minus (now − 30 minutes) in epoch seconds: if wktreg is 10:00:00 and
			// now is 10:20:00, this gives 10:00:00 − 09:50:00 = 600.
			Cursor cursordb = db.rawQuery("select strftime('%s',isi)-strftime('%s','now','-30 minutes') from setting where nama='wktreg'", null);			
			if (cursordb.moveToFirst()){				
					result=cursordb.getInt(0);
					
					// Once the window has run out (0 or less), both 'wktreg' and 'konek' are
					// removed, so getKonek returns "" from then on; the non-positive value is
					// still returned.
					if (result<1)
					{
						db.execSQL("delete from setting where nama in ('wktreg','konek')");
					}
			}
			cursordb.close();
			db.close();
    	}
		catch(Throwable e)
		{		
			e.printStackTrace();
			return -1;
		}
    	return (result==null) ? -1 : result;    	
    }
    
    /**
     * Returns true only when all seven profile keys hold non-empty values and the name is not
     * blank. It then fills the static Profile fields; any failure gives false.
     */
    public Boolean getprofil() {
    	try
    	{
		    	SQLiteDatabase db  = this.getReadableDatabase();
				// Rows with empty isi are filtered out, so a count below seven means at least one
				// field is missing or empty. Ascending nama order fixes the positions: alamat,
				// kecamatan, kelurahan, kodepos, kota, nama, provinsi.
				Cursor cursordb = db.rawQuery("select isi from setting where nama in ('alamatprof','kecamatanprof','kelurahanprof','kodeposprof','kotaprof','namaprof','provinsiprof') and isi!='' order by nama asc", null);
				String[]  ts= {"","","","","","",""};
				int i=0;
				if (cursordb.getCount()<7)
				{
					cursordb.close();
					db.close();
					return false;
				}
				else
				{
					if (cursordb.moveToFirst()){
						do{
							ts[i]=cursordb.getString(0);					
							i++;
						}while (cursordb.moveToNext());
					}
					
					// The indexes follow the alphabetical order of the seven keys above; adding or
					// renaming a key would shift every position after it.
					Profile.alamat=ts[0];
					Profile.kec=ts[1];
					Profile.kel=ts[2];
					Profile.kodepos=ts[3];
					Profile.kota=ts[4];
					Profile.nama=ts[5];
					Profile.provinsi=ts[6];
					
					cursordb.close();
					db.close();
					// The SQL filter only drops exact empty strings, so a name of spaces passes it
					// and is rejected here by trim.
					if (Profile.nama.trim().equals("")) return false;
					return true;
				}
		}
		catch(Throwable e)
		{			
			return false;
		}
    }
    
    public String getCsum() {
    	String result="";
    	try {
	    	SQLiteDatabase db  = this.getReadableDatabase();
			Cursor cursordb = db.rawQuery("select isi from setting where nama='csum'", null);
			if (cursordb.moveToFirst()){				
				result=cursordb.getString(0);
			}
			else result="";
			cursordb.close();
			db.close();
    	}
		catch(Throwable e)
		{			
		}
    	return (result==null) ? "" : result;
    }
    
    public String getCekMD5() {
    	String result="";
    	try {
	    	SQLiteDatabase db  = this.getReadableDatabase();
			Cursor cursordb = db.rawQuery("select isi from setting where nama='cek'", null);
			if (cursordb.moveToFirst()){				
				result=cursordb.getString(0);
			}
			else result="";
			cursordb.close();
			db.close();
    	}
		catch(Throwable e)
		{			
		}
    	return (result==null) ? "" : result;
    }
    
    public String getServer() {
    	String result="";
    	try {
	    	SQLiteDatabase db  = this.getReadableDatabase();
			Cursor cursordb = db.rawQuery("select isi from setting where nama='server'", null);
			if (cursordb.moveToFirst()){				
				result=cursordb.getString(0);
			}
			else result="";
			cursordb.close();
			db.close();			
    	}
		catch(Throwable e)
		{			
		}
    	// Any empty or missing 'server' value is replaced by a fixed built-in address, so callers
    	// never get "" from this method.
    	if (result==null || result.equals("") ) result="https://apps.topup.example/h2h/?partner=SEMARANG";
    	
    	return (result==null) ? "" : result;
    }
    
    public String getUser() {
    	String result="";
    	try {
    		SQLiteDatabase db  = this.getReadableDatabase();
    		Cursor cursordb = db.rawQuery("select isi from setting where nama='user'", null);
    		if (cursordb.moveToFirst()){
    			result=cursordb.getString(0);
    		}
    		else result="";
    		cursordb.close();
    		db.close();
    	}
    	catch(Throwable e)
    	{
    	}
    	return (result==null) ? "" : result;
    }
    
    public String getMsisdn() {
    	String result="";
    	try {
    		SQLiteDatabase db  = this.getReadableDatabase();
    		Cursor cursordb = db.rawQuery("select isi from setting where nama='msisdnk'", null);
    		if (cursordb.moveToFirst()){
    			result=cursordb.getString(0);
    		}
    		else result="";
    		cursordb.close();
    		db.close();
    	}
    	catch(Throwable e)
    	{
    	}
    	return (result==null) ? "" : result;
    }
    
    public String getPin() {
    	String result="";
    	try {
	    	SQLiteDatabase db  = this.getReadableDatabase();
			Cursor cursordb = db.rawQuery("select isi from setting where nama='pink'", null);
			if (cursordb.moveToFirst()){				
				result=cursordb.getString(0);
			}
			else result="";
			cursordb.close();
			db.close();
    	}
		catch(Throwable e)
		{			
		}
    	return (result==null) ? "" : result;
    }
    
    public String getPasswordEnkrip() {
    	String result="";
    	try {
	    	SQLiteDatabase db  = this.getReadableDatabase();
			Cursor cursordb = db.rawQuery("select isi from setting where nama='password'", null);
			if (cursordb.moveToFirst()){				
				result=cursordb.getString(0);
			}
			else result="";
			cursordb.close();
			db.close();
    	}
		catch(Throwable e)
		{			
		}
    	return (result==null) ? "" : result;
    }
        
    public String getBankRek() 
    {
    	String result="";
    	try {
	    	SQLiteDatabase db  = this.getReadableDatabase();
			Cursor cursordb = db.rawQuery("select isi from setting where nama='bank'", null);
			if (cursordb.moveToFirst()){				
				result=cursordb.getString(0);
			}
			else result="";
			cursordb.close();
			db.close();
    	}
		catch(Throwable e)
		{			
		}
    	return (result==null) ? "" : result;
    }
    
    /**
     * Runs any query and returns the first column of its first row as text; a missing row, NULL or
     * failure all give "".
     */
    public String getQueryValue(String query) 
    {
    	String result="";
    	try {
	    	SQLiteDatabase db  = this.getReadableDatabase();
			Cursor cursordb = db.rawQuery(query, null);
			if (cursordb.moveToFirst()){				
				result=cursordb.getString(0);
			}
			else result="";
			cursordb.close();
			db.close();
    	}
		catch(Throwable e)
		{			
		}
    	return (result==null) ? "" : result;
    }
    
    public String getChalkey() 
    {
    	String result="";
    	try {
	    	SQLiteDatabase db  = this.getReadableDatabase();
			Cursor cursordb = db.rawQuery("select isi from setting where nama='chalkey'", null);
			if (cursordb.moveToFirst()){				
				result=cursordb.getString(0);
			}
			else result="";
			cursordb.close();
			db.close();
    	}
		catch(Throwable e)
		{			
		}
    	return (result==null) ? "" : result;
    }
    
    /**
     * Returns true when the challenge key has just been reset, which happens when the 'wchalkey'
     * row is missing or more than a day old. Otherwise, or on failure, it returns false.
     */
    public Boolean cekChalkey() 
    {    	
    	Boolean result=false;
    	try {
	    	SQLiteDatabase db  = this.getWritableDatabase();
			// Matches only when the stored time plus one day is still in the future, in local
			// time: a time of 08:00 stays valid until 08:00 the next day.
			Cursor cursordb = db.rawQuery("select isi from setting where nama='wchalkey' and datetime(isi,'1 day')>(datetime('now','localtime')) ", null);
			if (!cursordb.moveToFirst())
			{
				// challenge key is older than one day: drop it and restart the timer
				db.execSQL("delete from setting where nama='chalkey'");
				// The new 'wchalkey' is stored in local time, the same clock the check above uses.
				db.execSQL("insert or replace into setting (nama,isi) values ('wchalkey',datetime('now','localtime'))");
				result=true;
			}
			cursordb.close();
			db.close();
    	}
		catch(Throwable e)
		{			
		}
    	return result;
    }
    
    public String getMaxId() {
    	String result="1";
    	try {
	    	SQLiteDatabase db  = this.getReadableDatabase();
			// Picks the larger of (largest transaksi id + 1, or 1 when the table is empty) and the
			// current epoch seconds shifted by seven hours. An id above the clock value wins;
			// otherwise the clock value does.
			Cursor cursordb = db.rawQuery("select max((select coalesce((max(id)+1),1) from transaksi),cast(strftime('%s','now','+7 hours') as int));", null);
			if (cursordb.moveToFirst()){				
				result=cursordb.getString(0);
			}
			else result="1";
			cursordb.close();
			db.close();
    	}
		catch(Throwable e)
		{			
		}
    	// Falls back to "1" on a missing row, NULL or failure, so callers always get a value.
    	return (result==null) ? "1" : result;
    }
    
    public String getIdAPP() {
    	String result="";
    	try {
	    	SQLiteDatabase db  = this.getReadableDatabase();
			Cursor cursordb = db.rawQuery("select isi from setting where nama='idapp'", null);
			if (cursordb.moveToFirst()){				
				result=cursordb.getString(0);
			}
			else 
			{
				// Builds the id from the whole-number Julian day followed by the first five
				// characters of the stored password. If there is no 'password' row, the SELECT
				// yields nothing, no row is inserted, and the method returns "".
				db.execSQL("insert or replace into setting(nama,isi) select 'idapp',cast(julianday('now') as int) || substr(isi,1,5) from setting where nama='password'");
				// The first cursor is closed before the second one is read; the second is closed
				// further down.
				cursordb.close();
				cursordb = db.rawQuery("select isi from setting where nama='idapp'", null);
				if (cursordb.moveToFirst()){		
					result=cursordb.getString(0);
				}
				else result="";
			}
			cursordb.close();
			db.close();
    	}
		catch(Throwable e)
		{			
		}
    	return (result==null) ? "" : result;
    }
    
    public String getMaxInquiry() {
    	String result="0";
    	try {
	    	SQLiteDatabase db  = this.getReadableDatabase();
			Cursor cursordb = db.rawQuery("select isi from setting where nama='maxinquiry'", null);
			if (cursordb.moveToFirst()){				
				result=cursordb.getString(0);
			}
			else result="0";
			cursordb.close();
			db.close();
    	}
		catch(Throwable e)
		{			
		}
    	return (result==null) ? "0" : result;
    }
    
    public String getSimbolkurs() {
    	String result="Rp ";
    	try {
	    	SQLiteDatabase db  = this.getReadableDatabase();
			Cursor cursordb = db.rawQuery("select isi from setting where nama='simbolkurs'", null);
			if (cursordb.moveToFirst()){				
				result=cursordb.getString(0);
			}
			else result="Rp ";
			cursordb.close();
			db.close();
    	}
		catch(Throwable e)
		{			
		}
    	return (result==null) ? "Rp " : result;
    }
    
    /**
     * getDouble converts the stored text to a number; 1.00 is the fallback when there is no row or
     * a failure.
     */
    public Double getkurs() {
    	Double result=1.00;
    	try {
	    	SQLiteDatabase db  = this.getReadableDatabase();
			Cursor cursordb = db.rawQuery("select isi from setting where nama='kurs'", null);
			if (cursordb.moveToFirst()){				
				result=cursordb.getDouble(0);
			}
			else result=1.00;
			cursordb.close();
			db.close();
    	}
		catch(Throwable e)
		{			
		}
    	return (result==null) ? 1.00 : result;
    }
    
    /**
     * Reads 'dcount' as an integer, with 0 when it is missing or unreadable.
     */
    public Integer getdcount() {
    	Integer result=0;
    	try {
	    	SQLiteDatabase db  = this.getReadableDatabase();
			Cursor cursordb = db.rawQuery("select isi from setting where nama='dcount'", null);
			if (cursordb.moveToFirst()){				
				result=cursordb.getInt(0);
			}
			else result=0;
			cursordb.close();
			db.close();
    	}
		catch(Throwable e)
		{			
		}
    	return (result==null) ? 0 : result;
    }
        
    public void setPelanggan(String jenis,String idpel)
    {    	    	
    	SQLiteDatabase db  = this.getWritableDatabase();
		// The (jenis, idpel) primary key means saving a pair again only refreshes it instead of
		// duplicating it; waktu keeps its default timestamp.
		db.execSQL("insert or replace into pelanggan (jenis,idpel) values (?,?)", new Object[]{String.valueOf(jenis), String.valueOf(idpel)});
		db.close();
    }
    
    public void setHppel(String nomor)
    {    	    	
    	SQLiteDatabase db  = this.getWritableDatabase();
		// Re-saving a known nomor replaces its row, so each number appears once in getHppel.
		db.execSQL("insert or replace into hppel (nomor) values (?)", new Object[]{String.valueOf(nomor)});
		db.close();
    }
    
    /**
     * Unlike the setting getters, this has no try block, so database errors reach the caller. With
     * no match it returns an empty list, sorted by idpel.
     */
    public List<String> getPelanggan(String jenis)
    {
    	List<String> nopels =new ArrayList<String>();
    	SQLiteDatabase db  = this.getReadableDatabase();		
		Cursor cursordb = db.rawQuery("select idpel from pelanggan where jenis=? order by idpel", new String[]{String.valueOf(jenis)});
		if (cursordb.moveToFirst()) {
	        do {
	        	nopels.add(cursordb.getString(0));
	        } while (cursordb.moveToNext());
	    }
		cursordb.close();
		db.close();
		return nopels;
    }
    
    /**
     * Returns every saved number sorted as text, or an empty list; errors are not caught here
     * either.
     */
    public List<String> getHppel()
    {
    	List<String> nopels =new ArrayList<String>();
    	SQLiteDatabase db  = this.getReadableDatabase();		
		Cursor cursordb = db.rawQuery("select nomor from hppel order by nomor", null);
		if (cursordb.moveToFirst()) {
	        do {
	        	nopels.add(cursordb.getString(0));
	        } while (cursordb.moveToNext());
	    }
		cursordb.close();
		db.close();
		return nopels;
    }
    
    
    public Integer getValueintSetting(String nama) {
    	Integer result=0;
    	try {
	    	SQLiteDatabase db  = this.getReadableDatabase();
			// Doubling each single quote keeps the name inside the SQL literal: O'x becomes
			// 'O''x'. A null nama throws here and is caught, so the method returns 0.
			Cursor cursordb = db.rawQuery("select isi from setting where nama='"+nama.replace("'","''")+"'", null);
			if (cursordb.moveToFirst()){
				result=cursordb.getInt(0);
			}
			else result=0;
			cursordb.close();
			db.close();
    	}
		catch(Throwable e)
		{
		}
    	return (result==null) ? 0 : result;
    }
    
}
