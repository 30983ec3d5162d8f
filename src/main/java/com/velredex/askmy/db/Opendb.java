/*
 * Returns a database opened from PiDai.sqlite in the app's files directory. When that file is
 * absent, the bundled asset of the same name is copied there first. After the copy the method
 * calls itself, and because the file now exists the second pass simply opens it. On an IOException
 * the stack trace is printed and null is returned.
 */
package com.velredex.askmy.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Opendb {
	static String pathStr="/sdcard/askmy";
	public  static String head_portrait="/sdcard/askmy/";
	//创建或打开数据库
		public static  SQLiteDatabase openDatabase(Context Maincontext){
	    	
	        SQLiteDatabase database = null;
	        // 数据库所在的路径
	       String filePath = Maincontext.getFilesDir().toString() +"/PiDai.sqlite";
	       	System.out.println("filePath:"+filePath);
	        // 判断数据库是否存在
	        File jhPath = new File(filePath);
	        if (jhPath.exists()) {
	        	Log.i("huiyi", "存在数据库");
	            // 查询获得数据库
	            database = SQLiteDatabase.openOrCreateDatabase(jhPath, null);
	     
	        } else {
	        	//创建目录
	        	 File path = new File(pathStr);
	        	  Log.i("huiyi", "pathStr="+path);  //有文件对象但没有创建真实的文件
	        	  // The result of mkdirs is only logged; this directory is separate from the files
	        	  // directory that receives the database.
	        	  if (path.mkdirs()) {
	        	   Log.i("huiyi", "创建成功");
	        	  } else {
	        	   Log.i("huiyi", "创建失败");
	        	  }
	            // 不存在数据库文件，那么将assets里的原始数据库文件拷贝过去
	        	InputStream is;
				try {
					is = Maincontext.getAssets().open("PiDai.sqlite");
		        	Log.i("huiyi", ""+is);
		        	FileOutputStream fos = new FileOutputStream(jhPath);
		        	Log.i("huiyi", "fos="+fos);
		        	Log.i("huiyi", "jhPath="+jhPath);
		            byte[] buffer = new byte[1024];
		            int count = 0;
		        
		          // Copies in 1024-byte chunks until read returns -1 at end of stream.
		          while ((count=is.read(buffer))>0) {
		        	Log.i("huiyi", "得到");
		                fos.write(buffer, 0,count);
		            }
		            fos.flush();
		            fos.close();
		            is.close();
		            //得到特定的数据库对象
		            database =openDatabase(Maincontext);
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	        return database;
	    }
	
}
