/*
 * Defines the askmy.db schema at version 3: myb keyed by mobile_num, mydevice by mac and message
 * by msg_id, with every column VARCHAR.
 */
package com.velredex.askmy.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Mysqlite extends SQLiteOpenHelper{
	public Mysqlite(Context context ) {
		// The null factory gives default cursors; raising the 3 makes existing installs run
		// onUpgrade.
		super(context, "askmy.db", null,3);
		 
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE myb ( mobile_num  VARCHAR PRIMARY KEY," + 
				"user_password  VARCHAR,nick_name  VARCHAR,email  VARCHAR," + 
				"name  VARCHAR,sex  VARCHAR,age  VARCHAR,current_city  VARCHAR," +
				"person_img  VARCHAR,eq_code  VARCHAR,authorizeCode  VARCHAR,address VARCHAR)");
		db.execSQL("CREATE TABLE mydevice ( mac  VARCHAR PRIMARY KEY," + 
				"name  VARCHAR,code VARCHAR)");
		db.execSQL("CREATE TABLE message ( msg_id  VARCHAR PRIMARY KEY," +
				"title  VARCHAR,content  VARCHAR,create_time  VARCHAR,state VARCHAR)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(oldVersion!=newVersion){
			 //版本变化时删除所有表后重建
			 db.execSQL("drop table if exists myb");
			 db.execSQL("drop table if exists mydevice");
			 db.execSQL("drop table if exists message");
			 // Reuses onCreate so the rebuilt schema stays identical to a fresh install, with
			 // every table starting empty.
			 onCreate(db);
		  }
	}
}
