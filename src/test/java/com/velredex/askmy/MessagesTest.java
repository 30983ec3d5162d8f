/*
 * Checks the message list: after login the app syncs three messages into MessageDB, MyInfoActivity
 * lists them, opening one changes its stored state, and delete mode removes the chosen rows, or
 * all of them, from both the list and the database. The helpers read the database directly, so
 * each screen action is checked against what is stored and not only against the views.
 */
package com.velredex.askmy;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velredex.askmy.activity.MainActivity;
import com.velredex.askmy.activity.MyInfoActivity;
import com.velredex.askmy.activity.MyInfoLookActivity;
import com.velredex.askmy.db.MessageDB;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The system messages the app syncs are listed, opened and deleted. */
public class MessagesTest extends MainScreen {

	static int stored() {
		// The cursor is closed before returning, so the repeated calls made by waitFor leave no
		// cursors open.
		Cursor c = MessageDB.queryStudentAll(context());
		int n = c.getCount();
		c.close();
		return n;
	}

	static String state(String id) {
		Cursor c = MessageDB.queryStudentbyid(context(), id);
		// moveToNext positions the cursor on the single matching row; column 4 holds the state,
		// which is "0" before the message is opened and "1" after, as asserted below.
		c.moveToNext();
		String s = c.getString(4);
		c.close();
		return s;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps the row and returns the title its detail screen shows. */
	static String openRow(MyInfoActivity screen, ListView rows, int i) throws Exception {
		// Position and id are both passed as the row index.
		rows.performItemClick(rows.getChildAt(i), i, i);
		MyInfoLookActivity look = Robolectric.buildActivity(MyInfoLookActivity.class,
				waitForNextActivity(screen)).setup().get();
		return text(look.getWindow().getDecorView(), R.id.textView1);
	}

	@Test
	public void syncedMessagesAreListedOpenedAndDeleted() throws Exception {
		MainActivity main = startMain();
		waitFor(() -> stored() == 3);
		MyInfoActivity screen = open(main, R.id.iVMyinfo, MyInfoActivity.class);
		ListView rows = screen.findViewById(R.id.listMyinfo);
		assertEquals(3, rows.getChildCount());
		assertEquals("欢迎使用", text(rows.getChildAt(0), R.id.tv_title));
		assertEquals("2024/3/1 9:00:00", text(rows.getChildAt(0), R.id.tvTime));
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.v).getVisibility());
		// Opening the second row sets its state to "1" while the unopened first message stays "0".
		assertEquals("电子钥匙上线", openRow(screen, rows, 1));
		assertEquals("1", state("2"));
		assertEquals("0", state("1"));

		// Delete mode shows a checkbox on each row, and a row click then selects the row instead
		// of opening it.
		click(screen, R.id.iv_delete);
		waitFor(() -> rows.getChildAt(0).findViewById(R.id.cb_chooce).getVisibility() == View.VISIBLE);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		click(screen, R.id.choocedDelete);
		waitFor(() -> rows.getChildCount() == 2);
		assertEquals(2, stored());
		// The delete bar is hidden again once the deletion is done.
		assertEquals(View.GONE, screen.findViewById(R.id.lydelete).getVisibility());
		// The former second row is now first and still opens the same message.
		assertEquals("电子钥匙上线", openRow(screen, rows, 0));

		click(screen, R.id.iv_delete);
		click(screen, R.id.choocedAll);
		click(screen, R.id.choocedDelete);
		waitFor(() -> rows.getChildCount() == 0);
		assertEquals(0, stored());
		// A fresh screen over an empty table answers the delete button with a toast.
		click(Robolectric.setupActivity(MyInfoActivity.class), R.id.iv_delete);
		waitForToast("目前暂没有消息");
	}
}
