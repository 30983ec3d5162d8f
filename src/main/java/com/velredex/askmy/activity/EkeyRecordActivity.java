/*
 * Shows the authorizations the user has granted to others, taken from the application's
 * AuthorList. The first three columns of each entry are joined with "@@" into one string, and the
 * strings are handed to EkeyAdapter along with the application. With no AuthorList, a toast is
 * shown instead and the list stays empty.
 */
package com.velredex.askmy.activity;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velredex.askmy.R;
import com.velredex.askmy.adapter.EkeyAdapter;
import com.velredex.askmy.application.AskmyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 授权他人信息
 * */
public class EkeyRecordActivity extends Activity implements OnClickListener {

	private ListView lin;
	private TextView tv_delete_remind;
	/**
	 * One "@@"-joined string per AuthorList row, built in onCreate.
	 */
	private List<String> mDataList;
	String[][] devicee = null;
	AskmyApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = ((AskmyApplication) getApplication());
		setContentView(R.layout.ekey_record_layout);
		tv_delete_remind = (TextView) findViewById(R.id.tv_delete_remind);
		tv_delete_remind.getPaint().setFlags(
				Paint.UNDERLINE_TEXT_FLAG); // 给TextView设置下划线
		findViewById(R.id.ivBtnBack).setOnClickListener(this);
		lin = (ListView) findViewById(R.id.listView);
		if (app.AuthorList != null) {
			devicee = app.AuthorList;
			mDataList = new ArrayList<String>();
			if (devicee != null) {
				for (int i = 0; i < devicee.length; i++) {
					// For a row {"a", "b", "c"} this adds "a@@b@@c"; each row needs at least three
					// columns, and any beyond the third are dropped.
					mDataList.add(devicee[i][0] + "@@" + devicee[i][1] + "@@"
							+ devicee[i][2]);
				}
			}
			EkeyAdapter adapter = new EkeyAdapter(EkeyRecordActivity.this,
					mDataList, app);
			lin.setAdapter(adapter);
			lin.setOnItemClickListener(new ListviewListener());
		} else {
			Toast.makeText(EkeyRecordActivity.this, "没有授权给别人的设备", 1000).show();
		}

	}

	class ListviewListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBtnBack:
			finish();
			break;
		}
	}
}
