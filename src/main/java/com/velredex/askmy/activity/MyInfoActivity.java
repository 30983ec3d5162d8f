/*
 * Lists the locally stored messages and lets the user open one or delete several at once. onCreate
 * reads every row from MessageDB into the info array, turns the rows into Message objects in
 * mDataList, and hands them to MyInfoAdapter. A row tap in normal mode marks that message with
 * state "1" and opens MyInfoLookActivity. The delete icon starts a select mode in which taps
 * toggle row checkboxes, while the three bottom buttons drive the adapter's static selection and
 * checkbox maps together with the isDel array. After a deletion, init rebuilds isDel to match the
 * adapter's new row count.
 */
package com.velredex.askmy.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.velredex.askmy.R;
import com.velredex.askmy.adapter.MyInfoAdapter;
import com.velredex.askmy.db.MessageDB;
import com.mrwujay.cascade.model.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 我的消息
 */
public class MyInfoActivity extends Activity implements View.OnClickListener {

	MyInfoAdapter myInfoAdapter;
	boolean isupDelete = false;//控制显示多选框
	boolean isAll = false;//全选和反全选
	/**
	 * Indexed by list position, like the adapter's selection map; init sizes it to the adapter's
	 * current count, so it must be rebuilt whenever the rows change.
	 */
	private boolean isDel[];//记录单个是否被选中	
	Button btnAll, btnCancle, btnDelete;
	LinearLayout lydelete;
	private ListView listMyinfo;
	/**
	 * One row per stored message, five columns in query order; initData reads them as id, title,
	 * content, creation time and state. Stays null when the query returns no rows.
	 */
	public String[][] info = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo);
		findViewById(R.id.ivBtnBack).setOnClickListener(this);
		findViewById(R.id.iv_delete).setOnClickListener(this);
		listMyinfo = (ListView) findViewById(R.id.listMyinfo);
		setListViewHeight(listMyinfo);
		btnAll = (Button) findViewById(R.id.choocedAll);
		btnAll.setOnClickListener(this);
		btnCancle = (Button) findViewById(R.id.choocedCancle);
		btnCancle.setOnClickListener(this);
		btnDelete = (Button) findViewById(R.id.choocedDelete);
		btnDelete.setOnClickListener(this);
		lydelete = (LinearLayout) findViewById(R.id.lydelete);
		
		Cursor cursor = MessageDB.queryStudentAll(MyInfoActivity.this);
		int i = 0;
		// With no rows only the toast runs, since the block below is skipped, so mDataList, the
		// adapter and the item listener are never set up.
		if (cursor.getCount() == 0) {
			Toast.makeText(MyInfoActivity.this, "目前暂没有消息", Toast.LENGTH_LONG)
					.show();
		}
		if (cursor.getCount() > 0){
			info = new String[cursor.getCount()][5];
		while (cursor.moveToNext()) {
			info[i][0] = cursor.getString(0);
			info[i][1] = cursor.getString(1);
			info[i][2] = cursor.getString(2);
			info[i][3] = cursor.getString(3);
			info[i][4] = cursor.getString(4);
			i++;
		}
		cursor.close();
		// Order matters here: initData fills mDataList for the adapter, and init sizes isDel from
		// the adapter's count.
		initData();
		myInfoAdapter = new MyInfoAdapter(mDataList,MyInfoActivity.this);
		init();
		listMyinfo.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override 
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, 
					long arg3) { 
				// In select mode a tap flips the row's checkbox through its view holder and copies
				// the new value into both the adapter's map and isDel, keeping the two in step.
				if (isupDelete) {
					MyInfoAdapter.ViewHolder holder = (MyInfoAdapter.ViewHolder) arg1.getTag(); 
					holder.cb.toggle(); 
					myInfoAdapter.getIsSelected().put(position, holder.cb.isChecked()); 
					if (holder.cb.isChecked() == false) { 
						isDel[position] = false; 
					} else { 
						isDel[position] = true; 
					} 
				}else {
					Intent look = new Intent(MyInfoActivity.this,
							MyInfoLookActivity.class);
					Log.e("aaa",	
								"============arg2==================" +position+ "   "+arg3+"  "+info[position][0]);
					// Outside select mode the message is marked with state "1" before its msg_id
					// is sent as the "id" extra, which MyInfoLookActivity uses to load the
					// message.
					MessageDB.edituser_state(MyInfoActivity.this, "1", myInfoAdapter.list.get(position).getMsg_id());
					look.putExtra("id", myInfoAdapter.list.get(position).getMsg_id());
					MyInfoActivity.this.startActivity(look);
				}
				}
		});
	}

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBtnBack:
			finish();
			break;
		case R.id.iv_delete:
			 // 没有消息时无可删除的项
			 if (mDataList == null) {
				 break;
			 }
			 isupDelete = true; 
			 // Turns on the checkbox for every row, then shows the bottom bar with the select-all,
			 // cancel and delete buttons.
			 for (int i = 0; i < mDataList.size(); i++) { 
				 MyInfoAdapter.getIsCheckBoxShown().put(i, true);
				 } 
			 lydelete.setVisibility(View.VISIBLE); 
			 myInfoAdapter.notifyDataSetChanged();
			break;
		case R.id.choocedAll:
			isAll = true; 
			for (int i = 0; i < mDataList.size(); i++) { 
				MyInfoAdapter.getIsSelected().put(i, true); 
				isDel[i] = true; 
				} 
			myInfoAdapter.notifyDataSetChanged(); 
			break;
		case R.id.choocedCancle:
			 // Cancel clears every selection, hides every checkbox and leaves select mode, so a
			 // later tap opens a message again.
			 for (int i = 0; i < mDataList.size(); i++) { 
				 myInfoAdapter.getIsSelected().put(i, false); 
				 MyInfoAdapter.getIsCheckBoxShown().put(i, false); 
				 isDel[i] = false; 
				 myInfoAdapter.notifyDataSetChanged(); 
				 } 
			 isAll = true; isupDelete = false;
				   lydelete.setVisibility(View.GONE);
			break;
		case R.id.choocedDelete:
			// delItem must run first, while isDel still lines up with the rows as they were; after
			// that the checkboxes are hidden and select mode ends.
			delItem();
			for (int i = 0; i < mDataList.size(); i++) {  
				MyInfoAdapter.getIsCheckBoxShown().put(i, false);  
				} 
			isAll = false;
			isupDelete = false;
			break;
		default:
			break;
		}
	}
	/** 
	 * 按照isDel[]数组来删除选中的项 
	 */ 
	private void delItem() { 
		Collection<String> delWhich = new ArrayList<String>(); 
		// For example, with four rows and isDel {false, true, false, true}, the ids of rows 1 and
		// 3 are collected and their selection entries are cleared before the adapter removes them.
		for (int i = 0; i < isDel.length; i++) { 
			if (isDel[i]) { 
				delWhich.add(myInfoAdapter.list.get(i).getMsg_id()); 
				MyInfoAdapter.isSelected.put(i, false);
			} 
		} 
		myInfoAdapter.delItem(delWhich); 
		// Reattaches the adapter and resizes isDel to the smaller row count, so stale flags are
		// never read against shifted positions.
		init();
		lydelete.setVisibility(View.GONE);
	} 
	private void init() { 
	  isAll=false;
	  listMyinfo.setAdapter(myInfoAdapter);
	  // A new boolean array already starts all false; the loop below only restates that.
	  isDel = new boolean[myInfoAdapter.getCount()]; 
	  Log.e("aaa",	"------isDel.length-------" + isDel.length+"   "+myInfoAdapter.getCount());
	  for (int i = 0; i < isDel.length; i++) 
	  { 
	   isDel[i] = false; 
	  } 
	}

	private List<Message> mDataList;

	/**
	 * Builds one Message per info row, using column 0 as msg_id, 1 as title, 2 as content, 3 as
	 * creation time and 4 as state. The list is left empty when info is null.
	 */
	private void initData() {
		mDataList = new ArrayList<Message>();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
			     Message msg = new Message();
				msg.setTitle(info[i][1]); 
				msg.setContent(info[i][2]);
				msg.setCreatTime(info[i][3]); 
				msg.setMsg_id(info[i][0]);
				msg.setState(info[i][4]);
				mDataList.add(msg);
			}

		}

	}

	/**
	 * Measures every item the adapter produces and sets the list to their combined height plus the
	 * dividers between them. It does nothing when no adapter is attached.
	 */
	public void setListViewHeight(ListView listview) {
		ListAdapter listAdapter = listview.getAdapter();
		if (listAdapter != null) {
			int totalHeight = 0;
			for (int i = 0; i < listAdapter.getCount(); i++) {
				View listItem = listAdapter.getView(i, null, listview);
				listItem.measure(0, 0); // 计算子项View 的宽高
				totalHeight += listItem.getMeasuredHeight();
				// 统计所有子项的总高度
			}
			ViewGroup.LayoutParams params = listview.getLayoutParams();
			// For example, three items of 100 px each with a 2 px divider give 300 + 2 × 2 = 304
			// px.
			params.height = totalHeight + (listview.getDividerHeight() * (listAdapter.getCount() - 1));
			listview.setLayoutParams(params);

		}
	}
}
