/*
 * Lets the user pick a province and then a city from two NumberPickers filled from an assets text
 * file. onCreate parses the file into parallel lists, preselects the city passed in the "city"
 * extra, and rebuilds the city picker whenever the province changes. Confirming returns both names
 * with result code 100.
 */
package com.velredex.askmy.dialog.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velredex.askmy.R;
import com.velredex.askmy.numberpi.NumberPicker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 省市选择框，数据来自assets/province.txt，每行 "省:市,市,..."
 */
public class ProviceActivityDialog extends Activity {
	NumberPicker id_province, id_city;
	List<String> provinces = new ArrayList<String>();
	List<String[]> citys = new ArrayList<String[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_provice_dialog);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("province.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines without a colon are skipped. For "A:x,y" the province is A and its cities
				// are x and y, kept at the same index in both lists.
				if (line.contains(":")) {
					provinces.add(line.split(":")[0]);
					citys.add(line.split(":")[1].split(","));
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 预选传入的城市，没有找到时选第一个
		int provinceIndex = 0, cityIndex = 0;
		String city = getIntent().getStringExtra("city");
		// The scan has no break, so a city name listed under two provinces resolves to the last
		// match. With no extra or no match, both indexes stay 0.
		for (int i = 0; i < citys.size(); i++) {
			for (int j = 0; j < citys.get(i).length; j++) {
				if (citys.get(i)[j].equals(city)) {
					provinceIndex = i;
					cityIndex = j;
				}
			}
		}
		id_province = (NumberPicker) findViewById(R.id.id_province);
		id_province.setMinValue(0);
		id_province.setMaxValue(provinces.size() - 1);
		id_province.setDisplayedValues(provinces.toArray(new String[0]));
		id_province.setValue(provinceIndex);
		id_city = (NumberPicker) findViewById(R.id.id_city);
		setCity(provinceIndex, cityIndex);
		id_province.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
				setCity(newVal, 0);
			}
		});
		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("provice", provinces.get(id_province.getValue()));
				// The city index refers to the city list now shown, which setCity keeps matched to
				// the province value.
				intent.putExtra("cityName", citys.get(id_province.getValue())[id_city.getValue()]);
				// 100 表示选择了城市
				setResult(100, intent);
				finish();
			}
		});
	}

	/** 城市跟随省份 */
	void setCity(int provinceIndex, int cityIndex) {
		// Clearing the displayed values first stops the old province's array from being paired
		// with the new range, which NumberPicker can reject when the sizes differ.
		id_city.setDisplayedValues(null);
		id_city.setMinValue(0);
		id_city.setMaxValue(citys.get(provinceIndex).length - 1);
		id_city.setDisplayedValues(citys.get(provinceIndex));
		// Every province change passes 0, so the first city is shown.
		id_city.setValue(cityIndex);
	}
}
