/*
 * Keeps user account records in the myb table, one row per mobile_num, through the Mysqlite
 * helper. Each method opens its own connection. Inserts, edits and deletes close it when done,
 * whereas the queries return a Cursor left open for the caller to iterate. Edits address a row
 * only by mobile_num, so a number with no row leaves the table unchanged.
 */
package com.velredex.askmy.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class StudentDB {
	public static void addstu(Context context,String mobile_num,String user_password,String nick_name,
			String email,String name,String sex,String age,String current_city,
			String person_img,String eq_code,String authorizeCode,String address)throws Exception{
		SQLiteDatabase db=new Mysqlite(context).getReadableDatabase();
		// This order must match the column list in the insert below, since values bind to each ?
		// by position.
		Object []args={mobile_num,user_password,nick_name,email,name,sex,age,current_city,person_img,eq_code,authorizeCode,address};
		try{
			// A mobile_num that is already stored violates the primary key and throws; finally
			// closes the connection either way.
			db.execSQL("insert into myb(mobile_num,user_password,nick_name,email,name,sex,age,current_city,person_img,eq_code,authorizeCode,address) values(?,?,?,?,?,?,?,?,?,?,?,?)", args);
		}finally{
			db.close();
		}
	}
	
	public static void edituser_password( Context context,String mobile_num,  String user_password) {
		SQLiteDatabase db=new Mysqlite(context).getReadableDatabase();
		Object []args1={user_password,mobile_num};
		db.execSQL("update myb set user_password=? where mobile_num=?",args1);
		db.close();
	}
public static void editeq_code( Context context,String mobile_num,  String eq_code) {
	SQLiteDatabase db=new Mysqlite(context).getReadableDatabase();
	Object []args1={eq_code,mobile_num};
	db.execSQL("update myb set eq_code=? where mobile_num=?",args1);
	db.close();
}
	public static void edituser( Context context,String mobile_num,  String nick_name ,
			  String email,
			  String name,      
			  String sex ,    
			  String age ,    
			 String current_city) {
		// Each field gets its own update statement, all keyed by the same mobile_num; person_img,
		// eq_code and authorizeCode keep their values.
		SQLiteDatabase db=new Mysqlite(context).getReadableDatabase();
		Object []args1={nick_name,mobile_num};
		db.execSQL("update myb set nick_name=? where mobile_num=?",args1);
		Object []args2={email,mobile_num};
		db.execSQL("update myb set email=? where mobile_num=?",args2);
		Object []args3={name,mobile_num};
		db.execSQL("update myb set name=? where mobile_num=?",args3);
		Object []args4={sex,mobile_num};
		db.execSQL("update myb set sex=? where mobile_num=?",args4);
		Object []args5={age,mobile_num};
		db.execSQL("update myb set age=? where mobile_num=?",args5);
		Object []args6={current_city,mobile_num};
		db.execSQL("update myb set current_city=? where mobile_num=?",args6);
		db.close();
	}
	
	public static void editauthorizeCode( Context context,String mobile_num,  String authorizeCode) {
		SQLiteDatabase db=new Mysqlite(context).getReadableDatabase();
		Object []args1={authorizeCode,mobile_num};
		db.execSQL("update myb set authorizeCode=? where mobile_num=?",args1);
		db.close();
	}
	
	public static void delstu(Context context,String mobile_num){
		SQLiteDatabase db=new Mysqlite(context).getReadableDatabase();
		String []args={mobile_num};
		db.execSQL("delete from myb where mobile_num=?", args);
		db.close();
	}
	
public static Cursor queryStudentAll(Context context){
		
		Mysqlite msq=new Mysqlite(context);
		SQLiteDatabase db=msq.getReadableDatabase();
		String sql="SELECT * FROM myb";
		Cursor cursor=db.rawQuery(sql, null);
		 return cursor;
	}

/**
 * Exact match on the key, so the Cursor holds zero or one row.
 */
public static Cursor queryStudent(Context context,String mobile_num){
	SQLiteDatabase db=new Mysqlite(context).getReadableDatabase();
	String []params={mobile_num};
	String sql="SELECT * FROM myb where mobile_num=?";
	Cursor cursor=db.rawQuery(sql, params);
	return cursor;
	}

public static Cursor queryStudent(Context context,String name,String touxname){
	
	
	SQLiteDatabase db=new Mysqlite(context).getReadableDatabase();
	// Substring match on name and person_img. An empty name matches every name, so ("", "a.png")
	// finds every row whose image path contains a.png.
	String []params={"%"+name+"%","%"+touxname+"%"};
	String sql="SELECT * FROM myb where name like ? and  person_img like ?";
	Cursor cursor=db.rawQuery(sql, params);
	 return cursor;
}
}
