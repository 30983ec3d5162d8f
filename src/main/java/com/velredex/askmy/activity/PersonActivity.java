/*
 * Shows the signed-in user's profile and lets the user edit it. The text fields are filled first
 * from the local student row for the "phone_number" preference, and app.UserInfo overrides them
 * when it is set. Each tap either opens an edit dialog that changes only the on-screen text, or
 * launches a picker (date, city, gallery, camera, crop) whose answer comes back through
 * onActivityResult. The crop step writes the avatar file that onCreate and the crop result read
 * back. Edits reach app.UserInfo and app.upmy() only when the user leaves, through the back button
 * or the back key.
 */
package com.velredex.askmy.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velredex.askmy.R;
import com.velredex.askmy.application.AskmyApplication;
import com.velredex.askmy.db.Opendb;
import com.velredex.askmy.db.StudentDB;
import com.velredex.askmy.dialog.activity.DialogSetDate;
import com.velredex.askmy.dialog.activity.ProviceActivityDialog;
import com.velredex.askmy.numberpi.DateUtil;
import com.velredex.askmy.util.Contants;
import com.velredex.askmy.util.Tools;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * One onClick handles the page's own views and also the buttons of the picture dialog, because
 * showGetPictureDialog registers this activity as their listener.
 */
public class PersonActivity extends Activity implements OnClickListener{
	private ImageView ivPhoto;
	private TextView edNick,edPhone,edEmail,edRealName,edSex,edAge,ed_city;
	AskmyApplication app;
	/**
	 * dialog is built once and then reused. The other dialogs are rebuilt each time their show
	 * method runs.
	 */
	Dialog dialog,phoneDialog,emailDialog,nickDialog,reallyNameDialog,sexDialog;
	/**
	 * Request codes: 1 is the gallery pick, CAMERA_REQUEST_CODE is the camera, RESULT_REQUEST_CODE
	 * is the crop, and 200 is used by both the age picker and the city picker.
	 */
	private static final int RESULT_REQUEST_CODE = 3;
	private static final int CAMERA_REQUEST_CODE = 2;
	/**
	 * Only storeImageToFile reads this field and appends to it.
	 */
	String path = null;
	SharedPreferences share;
	Editor edit;
	Intent intent;
	/**
	 * After init this refers to the same array as app.UserInfo, not a copy.
	 */
	String[] isenter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// share must be assigned before init(), because init queries the student table with the
		// "phone_number" preference.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person);
		app=((AskmyApplication)getApplication());
		share = this.getSharedPreferences(Contants.SHARE_FILL_NAME,
				Context.MODE_PRIVATE);
		edit = share.edit();
		init();
		// The saved avatar is keyed by the "phone_number" preference. When nothing can be decoded
		// there, the placeholder image is shown.
		bitmap=BitmapFactory.decodeFile(Opendb.head_portrait+share.getString("phone_number", ""));
		if(bitmap!=null){
			ivPhoto.setImageBitmap(bitmap);
		}else{
			ivPhoto.setImageResource(R.drawable.user_phone);
		}
	}
	 /**
	  * Holds the most recently decoded avatar. It is set in onCreate and again when the crop
	  * result arrives.
	  */
	 private Bitmap bitmap;
	 /**
	  * Picks a sample size from the file's byte length, so larger files decode smaller. For
	  * example, a 100 KB file is 102400 bytes, which is under 307200, so the size is 4 and each
	  * side shrinks about four times. BitmapFactory rounds a size that is not a power of two down
	  * to one, so 6 acts as 4 and 10 acts as 8.
	  */
	 public static Bitmap file2Bitmap(File file) {
	        BitmapFactory.Options opts = new BitmapFactory.Options();
	        if (file.length() < 20480) { // 0-20k
	            opts.inSampleSize = 1;
	        } else if (file.length() < 51200) { // 20-50k
	            opts.inSampleSize = 2;
	        } else if (file.length() < 307200) { // 50-300k
	            opts.inSampleSize = 4;
	        } else if (file.length() < 819200) { // 300-800k
	            opts.inSampleSize = 6;
	        } else if (file.length() < 1048576) { // 800-1024k
	            opts.inSampleSize = 8;
	        } else {
	            opts.inSampleSize = 10;
	        }
	        return BitmapFactory.decodeFile(file.getPath(), opts);
	 }

	/**
	 * Binds the views, routes every click to onClick, then fills the fields. The local row is
	 * applied first and app.UserInfo second, so the in-memory values win.
	 */
	public void init(){
		ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
		ivPhoto.setOnClickListener(this);
		edNick = (TextView) findViewById(R.id.tvnick);
		edPhone = (TextView) findViewById(R.id.edPhone);
		edEmail = (TextView) findViewById(R.id.ed_email);
		edRealName =  (TextView) findViewById(R.id.ed_real_name);
		edSex =  (TextView) findViewById(R.id.ed_sex);
		edAge =  (TextView) findViewById(R.id.ed_age);
		ed_city =  (TextView) findViewById(R.id.ed_city);
		edNick.setOnClickListener(this);
		edPhone.setOnClickListener(this);
		edEmail.setOnClickListener(this);
		edRealName.setOnClickListener(this);
		edSex.setOnClickListener(this);
		edAge.setOnClickListener(this);
		ed_city.setOnClickListener(this);
		findViewById(R.id.ivBtnBack).setOnClickListener(this);
		findViewById(R.id.ly_update_psw).setOnClickListener(this);
		findViewById(R.id.ly_my_info).setOnClickListener(this);
		// Cursor column order: 0 phone, 2 nick, 3 email, 4 real name, 5 sex, 6 age, 7 city. Only
		// the first row is read, and an empty cursor leaves the fields untouched.
		Cursor cu = StudentDB.queryStudent(this, share.getString("phone_number", ""));
		if (cu.getCount()>0) {
			cu.moveToNext();
			edNick.setText(cu.getString(2));
			edPhone.setText(cu.getString(0));
			edEmail.setText(cu.getString(3));
			edRealName.setText(cu.getString(4));
			edSex.setText(cu.getString(5));
			edAge.setText(cu.getString(6));
			ed_city.setText(cu.getString(7));
		}
		cu.close();
           // UserInfo uses a different index order from the cursor: 0 nick, 1 phone, 2 email, 3
           // real name, 4 sex, 5 age, 6 city. When it is null, a toast is shown and the database
           // values remain.
           if(app.UserInfo!=null)
           {
           	isenter=app.UserInfo;
           	edNick.setText(isenter[0]);
			edPhone.setText(isenter[1]);
			edEmail.setText(isenter[2]);
			edRealName.setText(isenter[3]);
			edSex.setText(isenter[4]);
			edAge.setText(isenter[5]);
			ed_city.setText(isenter[6]);
           }else{
        	   Toast.makeText(this, "网络错误", 1000).show();
           }	
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Copies the field texts back into UserInfo in the order init reads them. If UserInfo is
		// null or shorter than 8 entries, the exception is swallowed, and upmy() and finish()
		// still run.
		case R.id.ivBtnBack:
			try{
				      app.UserInfo[0] = edNick.getText().toString();
				      app.UserInfo[1] = edPhone.getText().toString();
				      app.UserInfo[2] = edEmail.getText().toString();
				      app.UserInfo[3] = edRealName.getText().toString();
				      app.UserInfo[4] = edSex.getText().toString();
				      app.UserInfo[5] = edAge.getText().toString();
				      app.UserInfo[6] = ed_city.getText().toString();
				      // The avatar path in slot 7 is built from the "phone_number" preference, as the
				      // head portrait file is, but in another folder and with ".png".
				      app.UserInfo[7] = "/storage/sdcard0/askmy/"+share.getString("phone_number", "")+".png";
			}
				catch(Exception e)
				{
					
				}	 
			app.upmy();
			finish();
			break;
		case R.id.ivPhoto:
			showGetPictureDialog();
			break;
		case R.id.tvnick:
			showNickDialog();
			break;
		case R.id.edPhone:
			showPhoneDialog();
			break;
		case R.id.ed_email:
			showEmailDialog();
			break;
		case R.id.ed_real_name:
			showReallyNameDialog();
			break;
		case R.id.ed_sex:
			showSexDialog();
			break;
		case R.id.ed_age:
			// Passes the current age text to the date picker. Its answer comes back with result
			// code 40, which onActivityResult checks instead of the shared request code 200.
			intent = new Intent(this,DialogSetDate.class);
			intent.putExtra("date",edAge.getText().toString().trim());
			startActivityForResult(intent, 200);
			break;
		// The city picker also uses request code 200, and its answer arrives with result code 100.
		case R.id.ed_city:
			Intent in = new Intent(this,ProviceActivityDialog.class);
			in.putExtra("city",ed_city.getText().toString());
			startActivityForResult(in, 200);
			break;
		case R.id.ly_update_psw:
			Intent i = new Intent(this,UpdatePswActivity.class);
			startActivity(i);
			break;
		case R.id.ly_my_info:
			Intent myinfo = new Intent(this,MyInfoActivity.class);
			startActivity(myinfo);
			break;
		// Closes the picture dialog before leaving for the gallery. The chosen image returns under
		// request code 1.
		case R.id.btn_check_local:
			Toast.makeText(this, "选择图片", 1000).show();
			dialog.dismiss();
			Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
			intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intentFromGallery, 1);
			break;
		// The camera writes the full photo to DCIM/Camera/tar.jpg, and the CAMERA_REQUEST_CODE
		// branch reopens that same path. With no SD card, the tap does nothing beyond the toast.
		case R.id.btn_check_take:
			Toast.makeText(this, "照相", 1000).show();
			if (Tools.hasSdcard()) {
				Log.e("Tools.hasSdcard()", Tools.hasSdcard()+"     Tools.hasSdcard()");
				Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(
						new File(Environment.getExternalStorageDirectory()+"/DCIM/Camera", "/" + "tar" + ".jpg")));
				startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
			}
			break;
		case R.id.dialog_cancle:
			dialog.cancel();
			break;

		}
	}
	/**
	 * Dispatches twice: first on resultCode for the age and city pickers, then on requestCode for
	 * the photo steps. A picker result with request code 200 still reaches the second chain and
	 * returns early at its final else.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("abc", "resultCode "+resultCode);
		if (40 == resultCode) { 
			String uyear = data.getExtras().getString("year");
			String umonth = data.getExtras().getString("month");
			String uday = data.getExtras().getString("day");
			int	yearnow = DateUtil.getYear(new Date());
			Log.e("abc", uyear + "-" + umonth + "-" + uday+"  yearnow  "+yearnow);
			// Age is counted in whole calendar years only. A birth year Y with a current year of
			// Y+25 shows 25. A birth year equal to or later than the current year leaves the field
			// unchanged.
			if(yearnow>Integer.valueOf(uyear)){
				int n	= yearnow-Integer.valueOf(uyear);
				edAge.setText(n+"");
			}
		}
		else if(100==resultCode){
			String provice = data.getExtras().getString("provice");
			// Only the city name is shown in the field.
			String city =data.getExtras().getString("cityName");
			ed_city.setText(city);
		}
		if (CAMERA_REQUEST_CODE == requestCode) {
			// 判断存储卡是否可用，存储照片文件
			if (resultCode != RESULT_CANCELED) {
				if (Tools.hasSdcard()) {
					File temp = new File(Environment.getExternalStorageDirectory()+"/DCIM/Camera" + "/tar.jpg");
					startPhotoZoom(Uri.fromFile(temp));
				} else {
					Toast.makeText(this, "未找到存储卡，无法存储照片！", 3000).show();
				}
			}

		} else if (1 == requestCode) {
			if (data != null) {
				// A gallery pick hands its content Uri to the same crop step as the camera.
				startPhotoZoom(data.getData());
			}
		} else if (RESULT_REQUEST_CODE == requestCode) {
			if (data != null) {
				// The crop wrote its output to this file through EXTRA_OUTPUT, so the avatar is
				// reloaded from disk rather than taken from the returned intent. A failed decode
				// shows defaulticon, which is not the placeholder onCreate uses.
				bitmap=BitmapFactory.decodeFile(Opendb.head_portrait+share.getString("phone_number", ""));
				if(bitmap!=null){
					ivPhoto.setImageBitmap(bitmap);
				}else{
					ivPhoto.setImageResource(R.drawable.defaulticon);
				}
			}
		} else {
			// Any other request code returns here without calling super.
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Overwrites the file at spath, because append is false, with a JPEG at full quality. Any
	 * failure is printed and otherwise ignored.
	 */
	public static void saveImage(Bitmap photo, String  spath) {
            try {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(spath, false));
                photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	/**
	 * Asks the system crop activity for a square, 1:1 crop scaled to 206 by 206. The result comes
	 * back under RESULT_REQUEST_CODE.
	 */
	public void startPhotoZoom(Uri uri) { 
		Intent intent = new Intent("com.android.camera.action.CROP");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 206);
		intent.putExtra("outputY", 206);
		intent.putExtra("return-data", true);
		// The crop result is written to Opendb.head_portrait plus the "phone_number" preference.
		// onCreate and the RESULT_REQUEST_CODE branch read that same path, so all three must build
		// it the same way.
		new File(Opendb.head_portrait).mkdirs();
		intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Opendb.head_portrait+share.getString("phone_number", "")))); 
		intent.putExtra("outputFormat","JPEG");
		startActivityForResult(intent, RESULT_REQUEST_CODE);
    }
	/**
	 * Builds the bottom-anchored, full-width chooser only on first use, then just shows it again.
	 * Its three buttons are handled in onClick.
	 */
	public void showGetPictureDialog(){
		if (dialog == null) {
			View layout = getLayoutInflater().inflate(R.layout.dialog_get_picture_layout, null);
			layout.findViewById(R.id.btn_check_local).setOnClickListener(this);
			layout.findViewById(R.id.btn_check_take).setOnClickListener(this);
			layout.findViewById(R.id.dialog_cancle).setOnClickListener(this);
			dialog = new Dialog(this, R.style.MyDialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(layout);
			Window window = dialog.getWindow();
			window.setGravity(Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
			window.setAttributes(lp);
		}
		dialog.show();
	}
	public void showNickDialog(){
		// The dialog edits a copy of the nickname. Commit writes it back only to the on-screen
		// field, and it is saved when the page is left.
		View layout = getLayoutInflater().inflate(R.layout.edit_nick_dialog, null);
		final EditText ednick = (EditText) layout.findViewById(R.id.ed_nick);
		ednick.setText(edNick.getText());
		layout.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				nickDialog.dismiss();
			}
		});
		layout.findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				edNick.setText(ednick.getText());
				nickDialog.dismiss();
			}
		});
		nickDialog = new Dialog(this, R.style.WarmRemindDialog);
		nickDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		nickDialog.setContentView(layout);
		Window window = nickDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
		window.setAttributes(lp);
		nickDialog.show();
	}
	public void showPhoneDialog(){
		// Reuses the nickname layout with a new title. Its text box keeps the ed_nick id.
		View layout = getLayoutInflater().inflate(R.layout.edit_nick_dialog, null);
		((TextView)layout.findViewById(R.id.tvDialogTitle)).setText("修改手机号");
		final EditText edphone = (EditText) layout.findViewById(R.id.ed_nick);
		edphone.setText(edPhone.getText());
		layout.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				phoneDialog.dismiss();
			}
		});
		layout.findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				edPhone.setText(edphone.getText());
				phoneDialog.dismiss();
			}
		});
		phoneDialog = new Dialog(this, R.style.WarmRemindDialog);
		phoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		phoneDialog.setContentView(layout);
		Window window = phoneDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
		window.setAttributes(lp);
		phoneDialog.show();
	}
	public void showEmailDialog(){
		// Kept in the phoneDialog field, which this dialog's own cancel and commit buttons
		// dismiss.
		View layout = getLayoutInflater().inflate(R.layout.edit_nick_dialog, null);
		((TextView)layout.findViewById(R.id.tvDialogTitle)).setText("修改邮箱号");
		final EditText edemail = (EditText) layout.findViewById(R.id.ed_nick);
		edemail.setText(edEmail.getText());
		layout.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				phoneDialog.dismiss();
			}
		});
		layout.findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				edEmail.setText(edemail.getText());
				phoneDialog.dismiss();
			}
		});
		phoneDialog = new Dialog(this, R.style.WarmRemindDialog);
		phoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		phoneDialog.setContentView(layout);
		Window window = phoneDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
		window.setAttributes(lp);
		phoneDialog.show();
	}
	/**
	 * 修改真实姓名
	 * */
	public void showReallyNameDialog(){
		// Follows the same pattern as the phone dialog: the same layout, a new title, and the same
		// phoneDialog field.
		View layout = getLayoutInflater().inflate(R.layout.edit_nick_dialog, null);
		((TextView)layout.findViewById(R.id.tvDialogTitle)).setText("修改真实姓名");
		final EditText edrealname = (EditText) layout.findViewById(R.id.ed_nick);
		edrealname.setText(edRealName.getText());
		layout.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				phoneDialog.dismiss();
			}
		});
		layout.findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				edRealName.setText(edrealname.getText());
				phoneDialog.dismiss();
			}
		});
		phoneDialog = new Dialog(this, R.style.WarmRemindDialog);
		phoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		phoneDialog.setContentView(layout);
		Window window = phoneDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
		window.setAttributes(lp);
		phoneDialog.show();
	}
	/**
	 * 修改性别
	 * */
	@SuppressLint("ResourceAsColor")
	public void showSexDialog(){
		View layout = getLayoutInflater().inflate(R.layout.sex_dialog, null);
		final TextView man = (TextView) layout.findViewById(R.id.tv_man);
		final TextView women = (TextView) layout.findViewById(R.id.tv_women);
		// The initial colours only reflect the current value. Selected state is set only by
		// tapping an option, so committing without a tap leaves edSex unchanged.
		if(edSex.getText().equals("男")){
			man.setTextColor(getResources().getColor(R.color.tv_sex_checked));
			women.setTextColor(getResources().getColor(R.color.tv_sex_unchecked));
		}else{
			women.setTextColor(getResources().getColor(R.color.tv_sex_checked));
			man.setTextColor(getResources().getColor(R.color.tv_sex_unchecked));
		}
		man.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				man.setSelected(true);
				women.setSelected(false);
				man.setTextColor(getResources().getColor(R.color.tv_sex_checked));
				women.setTextColor(getResources().getColor(R.color.tv_sex_unchecked));
			}
		});
		women.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				women.setTextColor(getResources().getColor(R.color.tv_sex_checked));
				man.setTextColor(getResources().getColor(R.color.tv_sex_unchecked));
				women.setSelected(true);
				man.setSelected(false);
			}
		});
		layout.findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sexDialog.dismiss();
			}
		});
		layout.findViewById(R.id.btn_commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(man.isSelected()){
					edSex.setText("男");
				}else if(women.isSelected()){
					edSex.setText("女");
				}
				sexDialog.dismiss();
			}
		});
		sexDialog = new Dialog(this, R.style.WarmRemindDialog);
		sexDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		sexDialog.setContentView(layout);
		Window window = sexDialog.getWindow();
		// Anchored to the bottom and stretched to the full screen width, like the picture chooser.
		window.setGravity(Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
		window.setAttributes(lp);
		sexDialog.show();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key saves in the same way as the back button. The method returns false for
		// every key, so the framework's default handling still runs afterward.
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK)
		{
			try{
				  app.UserInfo[0] = edNick.getText().toString();
			      app.UserInfo[1] = edPhone.getText().toString();
			      app.UserInfo[2] = edEmail.getText().toString();
			      app.UserInfo[3] = edRealName.getText().toString();
			      app.UserInfo[4] = edSex.getText().toString();
			      app.UserInfo[5] = edAge.getText().toString();
			      app.UserInfo[6] = ed_city.getText().toString();
			      app.UserInfo[7] = "/storage/sdcard0/askmy/"+share.getString("phone_number", "")+".png";
			}
			catch(Exception e)
			{
				
			}	 
			app.upmy();
			finish();
		}
		return false;
	}
	/**
	 * Encodes the bitmap as PNG, which is lossless, so the quality argument of 100 does not change
	 * the output.
	 */
	public byte[] Bitmap2Bytes(Bitmap bm) {  
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);  
        return baos.toByteArray();  
    }
	public Bitmap Bytes2Bitmap(byte[] b) {  
        // An empty array gives null. A null array throws NullPointerException when its length is
        // read.
        if(b.length != 0){    
           return BitmapFactory.decodeByteArray(b, 0, b.length); 
        }    
        else {  
           return null;  
        }  
     }  
    /**
     * Returns null for a null bitmap or when the write fails. Otherwise it returns the path it
     * wrote to.
     */
    private String storeImageToFile(Bitmap bitmap) {  
        String str = null;  
        File file = null;  
    if (null != bitmap) {  
        do{    
            path+= "/" + share.getString("phone_number", "") + ".png";  
            file = new File(path);    
        }while(!file.exists());
           
        // Compresses to PNG in memory, then writes those bytes to the file, starting at its
        // beginning, through a RandomAccessFile opened in "rw" mode.
        ByteArrayOutputStream steam = new ByteArrayOutputStream();  
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, steam);  
          
        byte[] buffer = steam.toByteArray();  
        RandomAccessFile accessFile;  
       try {    
            accessFile = new RandomAccessFile(file, "rw");  
            accessFile.write(buffer);  
        } catch (Exception e) {  
           return null;  
        }  
        try {   
            steam.close();  
            accessFile.close();  
        } catch (IOException e) {    
        }  
        str = path;  
    }  
        return str;  
    }  
}
