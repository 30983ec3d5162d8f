/*
 * Keeps paired devices in the mydevice table, keyed by mac, through the Mysqlite helper. Static
 * methods open a connection per call. Writes close that connection, while queries hand back a live
 * Cursor for the caller to read. The instance queryStudent instead uses the static db field, so a
 * DeviceDB must be constructed before it is called.
 */
package com.velredex.askmy.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DeviceDB {
	static SQLiteDatabase db;
	public DeviceDB(Context context) {
		db=new Mysqlite(context).getReadableDatabase();
	}
	
	
	/**
	 * A mac that is already stored breaks the primary key and execSQL throws; the finally block
	 * still closes the connection.
	 */
	public static void addstu(Context context,String mac,String name,String code)throws Exception{
		SQLiteDatabase db=new Mysqlite(context).getReadableDatabase();
		Object []args={mac,name,code};
		try{
			db.execSQL("insert into mydevice(mac,name,code) values(?,?,?)", args);
		}finally{
			db.close();
		}
	}
	
	public static void edituser_name( Context context,String mac,  String name) {
		SQLiteDatabase db=new Mysqlite(context).getReadableDatabase();
		Object []args1={name,mac};
		db.execSQL("update mydevice set name=? where mac=?",args1);
		db.close();
	}
	public static void editeq_code( Context context,String mac,  String code) {
		SQLiteDatabase db=new Mysqlite(context).getReadableDatabase();
		Object []args1={code,mac};
		db.execSQL("update mydevice set code=? where mac=?",args1);
		db.close();
	}
	
	public static void delstu(Context context,String mac){
		SQLiteDatabase db=new Mysqlite(context).getReadableDatabase();
		String []args={mac};
		db.execSQL("delete from mydevice where mac=?", args);
		db.close();
	}
	
public static Cursor queryStudentAll(Context context){
		
		Mysqlite msq=new Mysqlite(context);
		SQLiteDatabase db=msq.getReadableDatabase();
		String sql="SELECT * FROM mydevice";
		Cursor cursor=db.rawQuery(sql, null);
		 return cursor;
	}

/**
 * context is unused here; the query runs on the connection opened by the latest constructor call.
 */
public Cursor queryStudent(Context context,String mac){
		
		String []param={mac};
		String sql="SELECT * FROM mydevice where mac=?";
		Cursor cursor=db.rawQuery(sql,param);
		 return cursor;
	}

public static Cursor queryStudent(Context context,String name,String mac){
	
	
	SQLiteDatabase db=new Mysqlite(context).getReadableDatabase();
	// Both terms match as substrings, so with name "" and mac "AB" a row whose mac is "00:AB:11"
	// is returned.
	String []params={"%"+name+"%","%"+mac+"%"};
	String sql="SELECT * FROM mydevice where name like ? and  mac like ?";
	Cursor cursor=db.rawQuery(sql, params);
	 return cursor;
}
}
