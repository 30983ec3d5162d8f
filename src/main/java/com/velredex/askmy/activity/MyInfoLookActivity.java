/*
 * Shows one message's title and body, looked up in MessageDB by the "id" extra that MyInfoActivity
 * sends. The back button closes the screen.
 */
package com.velredex.askmy.activity;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velredex.askmy.R;
import com.velredex.askmy.db.MessageDB;
import com.mrwujay.cascade.model.Message;

public class MyInfoLookActivity extends Activity {
	TextView tv_Title, tv_Content;
	Message msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myinfolook_layout);

		msg = new Message();
		tv_Title = (TextView) findViewById(R.id.textView1);
		tv_Content = (TextView) findViewById(R.id.textView2);
			
		String id = getIntent().getExtras().getString("id"); 
		Cursor c = MessageDB.queryStudentbyid(MyInfoLookActivity.this, id);  
		// If several rows match, the last one wins; if none match, the views keep their layout
		// text.
		while (c.moveToNext()) { 
			tv_Title.setText(c.getString(1));  
			// Two full-width spaces indent the first line of the body.
			tv_Content.setText("　　" + c.getString(2));
			}   
		c.close();  
		
		findViewById(R.id.ivBtnBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyInfoLookActivity.this.finish();
			}
		});

	}
}
