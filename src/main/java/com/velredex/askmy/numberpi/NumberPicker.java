/*
 * A NumberPicker that can append a text label after every shown number; setLable installs a
 * formatter, so a value of 7 with label " x" shows "7 x".
 */
package com.velredex.askmy.numberpi;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 带单位的NumberPicker，每个数字后面显示lable（如" 年"）
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLable(final String lable) {
		setFormatter(new Formatter() {
			@Override
			public String format(int value) {
				return value + lable;
			}
		});
	}
}
