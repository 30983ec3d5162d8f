/*
 * Stores messages in the message table, keyed by msg_id, through the Mysqlite helper. Static
 * methods open a connection per call. Inserts, state updates and deletes close it, while queries
 * return an open Cursor. Only queryStudent(context, state) reads the static db field, which each
 * constructor call replaces, so an instance must exist before that method is used.
 */
package com.velredex.askmy.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MessageDB {
	static SQLiteDatabase db;
	Context context;
	public MessageDB(Context context) {
		this.context=context;
		db=new Mysqlite(context).getReadableDatabase();
	}
	
	
	/**
	 * Every column, create_time and state included, is bound as text. A repeated msg_id makes
	 * execSQL throw, and the finally block then closes the connection.
	 */
	public static void addstu(Context context,String msg_id,String title,String content,String create_time,String state)throws Exception{
		SQLiteDatabase db=new Mysqlite(context).getReadableDatabase();
		Object []args={msg_id,title,content,create_time,state};
		try{
			db.execSQL("insert into message(msg_id,title,content,create_time,state) values(?,?,?,?,?)", args);
		}finally{
			db.close();
		}
	}
	
	public static void edituser_state( Context context,String state,String msg_id) {
		SQLiteDatabase db=new Mysqlite(context).getReadableDatabase();
		Object []args1={state,msg_id};
		db.execSQL("update message set state=? where msg_id=?",args1);
		db.close();
	}
	
	public static void delstu(Context context,String msg_id){
		SQLiteDatabase db=new Mysqlite(context).getReadableDatabase();
		String []args={msg_id};
		db.execSQL("delete from message where msg_id=?", args);
		db.close();
	}
	
public static Cursor queryStudentAll(Context context){
		
		Mysqlite msq=new Mysqlite(context);
		SQLiteDatabase db=msq.getReadableDatabase();
		String sql="SELECT * FROM message";
		Cursor cursor=db.rawQuery(sql, null);
		 return cursor;
	}

/**
 * context is unused; rows are selected by an exact match on the state value.
 */
public Cursor queryStudent(Context context,String state){
		
		String []param={state};
		String sql="SELECT * FROM message where state=?";
		Cursor cursor=db.rawQuery(sql,param);
		 return cursor;
	}

public static Cursor queryStudentbyid(Context context,String id){
	
	
	SQLiteDatabase db=new Mysqlite(context).getReadableDatabase();
	String []params={id};
	String sql="SELECT * FROM message where msg_id=?";
	Cursor cursor=db.rawQuery(sql, params);
	 return cursor;
}
}
