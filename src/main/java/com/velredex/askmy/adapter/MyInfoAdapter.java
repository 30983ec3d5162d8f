/*
 * Binds a list of Message rows, each with a title, a time, a body, an unread dot and a checkbox
 * for delete mode. Two static maps keyed by row position record whether each checkbox is shown and
 * whether it is checked. The constructor resets both maps to false for every current row, and
 * getView reads them, so outside code changes entries through the static getters and then
 * refreshes the list. delItem removes messages by id from both the database and the list.
 */
package com.velredex.askmy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mrwujay.cascade.model.Message;
import com.velredex.askmy.R;
import com.velredex.askmy.db.MessageDB;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * 我的消息列表，删除模式下每行显示多选框
 */
public class MyInfoAdapter extends BaseAdapter {
	public List<Message> list;
	Context context;
	/** 每行的多选框是否选中 */
	public static HashMap<Integer, Boolean> isSelected;
	/** 每行的多选框是否显示（删除模式） */
	static HashMap<Integer, Boolean> isCheckBoxShown;

	public MyInfoAdapter(List<Message> list, Context context) {
		this.list = list;
		this.context = context;
		isSelected = new HashMap<Integer, Boolean>();
		isCheckBoxShown = new HashMap<Integer, Boolean>();
		for (int i = 0; i < list.size(); i++) {
			isSelected.put(i, false);
			isCheckBoxShown.put(i, false);
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Row views are reused: a recycled view keeps its ViewHolder in its tag, so findViewById
		// runs once per inflated row. Every field is set again below because the row may still
		// show another message.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.listdetail, null);
			holder.v = convertView.findViewById(R.id.v);
			holder.cb = (CheckBox) convertView.findViewById(R.id.cb_chooce);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Message msg = list.get(position);
		holder.tv_title.setText(msg.getTitle());
		holder.tvTime.setText(msg.getCreatTime());
		holder.tv_content.setText(msg.getContent());
		// state "0" 为未读
		holder.v.setVisibility("0".equals(msg.getState()) ? View.VISIBLE : View.INVISIBLE);
		// Boolean.TRUE.equals treats a missing or null entry as false, so a position with no map
		// entry shows no checkbox and no check.
		holder.cb.setVisibility(Boolean.TRUE.equals(isCheckBoxShown.get(position)) ? View.VISIBLE : View.GONE);
		holder.cb.setChecked(Boolean.TRUE.equals(isSelected.get(position)));
		return convertView;
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	public static HashMap<Integer, Boolean> getIsCheckBoxShown() {
		return isCheckBoxShown;
	}

	/** 从数据库和列表中删除这些消息 */
	public void delItem(Collection<String> ids) {
		// Iterating over a copy lets list.remove run inside the loop without a
		// ConcurrentModificationException; each matching message is deleted from the database
		// before it leaves the list.
		for (Message msg : new ArrayList<Message>(list)) {
			if (ids.contains(msg.getMsg_id())) {
				MessageDB.delstu(context, msg.getMsg_id());
				list.remove(msg);
			}
		}
		notifyDataSetChanged();
	}

	public static class ViewHolder {
		public CheckBox cb;
		TextView tv_title, tvTime, tv_content;
		View v;
	}
}
