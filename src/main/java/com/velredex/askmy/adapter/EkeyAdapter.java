/*
 * Shows each stored string as a row whose toggle cancels that entry's authorization on the server.
 * getView splits an item on "@@" into two labels and an address, all kept in a ViewHolder. A
 * toggle click hands that holder to a fresh CancelListener. Its worker thread calls
 * Urlserver.CancelAuthorize and then signals that listener's Handler, which toasts the reply and
 * either rechecks the toggle or removes the item.
 */
package com.velredex.askmy.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velredex.askmy.R;
import com.velredex.askmy.application.AskmyApplication;
import com.velredex.askmy.server.Urlserver;
import com.velredex.askmy.util.Contants;

import java.util.List;

/**
 * 用户自定义ArrayAdapter，数据绑定用.
*/
public class EkeyAdapter extends ArrayAdapter<String> {
	private AskmyApplication app;
	Context context;
	CancelListener cancelListener;
	SharedPreferences sp;
		public EkeyAdapter(Context context, List<String> mDataList,
				AskmyApplication app) {
			super(context, 0, mDataList);
			this.context = context;
			sp = context.getSharedPreferences(Contants.SHARE_FILL_NAME,
					Context.MODE_PRIVATE);
			this.app = app;
			cancelListener = new CancelListener();
		}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 自定义视图
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// 获取布局文件的视图
			convertView = holder.rel = (RelativeLayout) View.inflate(
					getContext(), R.layout.ekey_record_layout_device, null);
			// 获取控件对象
			holder.text1 = (TextView) holder.rel.findViewById(R.id.textView1);
			holder.text2 = (TextView) holder.rel.findViewById(R.id.textView2);
			holder.togglebtn = (ToggleButton) holder.rel
					.findViewById(R.id.togglebtn);
			// 保存到tag中
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 设置数据
		holder.text1.setText(getItem(position).split("@@")[0]);
		// Each item must hold at least three "@@"-separated parts or these splits throw; for
		// "a@@b@@c", text1 gets "a", text2 gets "b" and mac gets "c".
		holder.text2.setText(getItem(position).split("@@")[1]);
		holder.mac = getItem(position).split("@@")[2];
		// The toggle is rechecked on every bind because a recycled row may keep the unchecked
		// state from an earlier click; holder and position go on the toggle so onClick can find
		// this row.
		holder.togglebtn.setChecked(true);
		holder.togglebtn.setTag(holder);
		holder.togglebtn.setOnClickListener(cancelListener);
		holder.position = position;
		// 返回视图
		return holder.rel;
	}
	static class ViewHolder {
		private TextView text1;
		private TextView text2;
		private RelativeLayout rel;
		private ToggleButton togglebtn;
		private String mac;
		private int position;
	}

	class CancelListener implements View.OnClickListener {
		/**
		 * Each click gets its own listener with the clicked row's holder, item and reply, so the
		 * worker and the handler act on that row.
		 */
		ViewHolder holder;
		String item, reply;
		/**
		 * Runs off the UI thread and assigns reply before posting to resultHandler, so the handler
		 * always reads this request's reply.
		 */
		Runnable cancelRun = new Runnable() {

			@Override
			public void run() {
				Log.e("tag", "取消授权" + holder.text1.getText().toString() + "  "
						+ holder.mac + "  "
						+ sp.getString("phone_number", ""));
				sp.edit()
						.putString("AuthorizeMobile_Num",
								holder.text1.getText().toString()).commit();
				reply = Urlserver.CancelAuthorize(
						sp.getString("phone_number", ""), holder.text1
								.getText().toString(), holder.mac,context);
				resultHandler.sendMessage(new Message());
				// AuthorList is reloaded only after the result is posted, so the toast and the row
				// removal do not wait for this second request.
				app.AuthorList =Urlserver.getAuthorList(
						sp.getString("phone_number", ""), context);
			}

		};

		@SuppressLint("ShowToast")
		Handler resultHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Toast.makeText(context,reply,1000).show();
				// Only this exact failure text rechecks the toggle; any other reply removes the
				// item, and an exception from remove is ignored.
				if(reply.equals("取消授权失败！")){
					holder.togglebtn.setChecked(true);
				}else{
					try { 
						remove(item);
					} catch (Exception e) {
					}
				}
			};
		};

		public void onClick(View v) {
			CancelListener click = new CancelListener();
			click.holder = (ViewHolder) v.getTag();
			// The item is read at click time from the holder's position, so the later removal
			// targets the string the row showed when clicked.
			click.item = getItem(click.holder.position);
			new Thread(click.cancelRun).start();
		}
	}
}
