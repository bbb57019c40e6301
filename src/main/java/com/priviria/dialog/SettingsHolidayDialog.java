/*
 * Shows a full-screen checklist of holiday calendars. The selection is loaded from the
 * "CountryList" preference and handed back as an encoded string by getCheckedCountry. Selection
 * state lives in the dialog's checked array, indexed by list position, and the adapter binds each
 * row's checkbox from that array. A tap on a row toggles its entry and rebinds the list.
 * getCheckedCountry only builds the string and does not write the preference.
 */
package com.priviria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.R;
import com.priviria.utils.Utils;

import java.util.ArrayList;

public class SettingsHolidayDialog extends Dialog {

	private Context c;
	/**
	 * Indexed by position in holidaysArray. It is sized after the list is filled, so the indices
	 * match.
	 */
	private boolean[] checked;
	private CountryArrayAdapter countryAdapter;
	/**
	 * The saved preference and getCheckedCountry refer to entries by position, so reordering or
	 * inserting names changes the meaning of stored selections.
	 */
	private ArrayList<Country> holidaysArray = new ArrayList<>();
	private final ArrayList<Integer> selectedPos = new ArrayList<>();

	public SettingsHolidayDialog(Context context) {
		super(context, R.style.BottomPager);
		c = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate and setContentView.
		Utils.darkThemeNavigationBarColor(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_holiday);
		getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);
		initToolbar();
		initHolidayList();
	}

	private void initToolbar() {
		TextView mTitle = findViewById(R.id.toolbar_title);
		mTitle.setText(c.getString(R.string.setting_58));
		ImageView mClose = findViewById(R.id.toolbar_close);
		mClose.setImageResource(R.drawable.ic_action_back);
		mClose.setOnClickListener(onClick -> dismiss());
	}

	private void initHolidayList() {
		holidaysArray.add(new Country("Australian Holidays"));
		holidaysArray.add(new Country("Österreichische Ferien"));
		holidaysArray.add(new Country("Feriados Brasileiros"));
		holidaysArray.add(new Country("Canadian Holidays"));
		holidaysArray.add(new Country("中国节假日"));
		holidaysArray.add(new Country("Christian Holidays"));
		holidaysArray.add(new Country("Danske Helligdage"));
		holidaysArray.add(new Country("Nederlandse Feestdagen"));
		holidaysArray.add(new Country("Suomalainen Lomien"));
		holidaysArray.add(new Country("Vacances Scolaires"));
		holidaysArray.add(new Country("Deutsch Urlaub"));
		holidaysArray.add(new Country("Ελληνική διακοπές"));
		holidaysArray.add(new Country("Hong Kong Holidays"));
		holidaysArray.add(new Country("Indian Holidays"));
		holidaysArray.add(new Country("Liburan Indonesia"));
		holidaysArray.add(new Country("Laethanta saoire na hÉireann"));
		holidaysArray.add(new Country("Islamic Holidays"));
		holidaysArray.add(new Country("Vacanze Italiane"));
		holidaysArray.add(new Country("日本の祝日"));
		holidaysArray.add(new Country("Jewish Holidays"));
		holidaysArray.add(new Country("Cuti Malaysia"));
		holidaysArray.add(new Country("días festivos en México"));
		holidaysArray.add(new Country("New Zealand Holidays"));
		holidaysArray.add(new Country("Norske Helligdager"));
		holidaysArray.add(new Country("Philippines Holidays"));
		holidaysArray.add(new Country("Polskie święta"));
		holidaysArray.add(new Country("Feriados Portugueses"));
		holidaysArray.add(new Country("Российские праздники"));
		holidaysArray.add(new Country("Singapore Holidays"));
		holidaysArray.add(new Country("South Africa Holidays"));
		holidaysArray.add(new Country("대한민국 공휴일"));
		holidaysArray.add(new Country("Vacaciones en España"));
		holidaysArray.add(new Country("Svenska Helgdagar"));
		holidaysArray.add(new Country("台灣節假日"));
		holidaysArray.add(new Country("UK Holidays"));
		holidaysArray.add(new Country("US Holidays"));
		holidaysArray.add(new Country("ngày lễ việt"));
		checked = new boolean[holidaysArray.size()];
		// The format is "Holiday" followed by "_index" for each selected entry. For example,
		// "Holiday_0_35" splits into "Holiday", "0" and "35", and the loop from 1 marks entries 0
		// and 35. The default "Holiday" selects nothing. Each index must be an integer from 0 to
		// 36, or parsing or indexing throws.
		String[] storedParts = Utils.pref.getString("CountryList", "Holiday").split("_");
		for (int i = 1; i < storedParts.length; i++) {
			int pos = Integer.parseInt(storedParts[i]);
			// Toggles rather than sets, so an index stored twice ends up unchecked.
			checked[pos] ^= true;
		}
		
		RecyclerView mRecyclerView = findViewById(R.id.holidays_list);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(c));
		// Kept in a field because each row's click listener calls notifyDataSetChanged on it.
		mRecyclerView.setAdapter(countryAdapter = new CountryArrayAdapter(c, holidaysArray));
	}

	/**
	 * Holds one entry's display name, which is all the adapter reads from it. The checkbox state
	 * comes from the dialog's checked array instead.
	 */
	private class Country {
		String country;
		boolean checked = false;

		private Country() {}

		private Country(String c)
		{
			country = c;
		}

		private Country(String c, boolean s)
		{
			country = c;
			checked = s;
		}

		private String getCountry() {
			return country;
		}

		private void setCountry(String c) {
			country = c;
		}

		private boolean isChecked() {
			return checked;
		}

		private void setChecked(boolean set) {
			checked = set;
		}

		private void toggleChecked() {
			checked ^= true;
		}
	}

	private class CountryArrayAdapter extends RecyclerView.Adapter {
		Context c;
		private ArrayList<Country> items = new ArrayList<>();

		private CountryArrayAdapter(Context ctx, ArrayList<Country> mItems) {
			c = ctx;
			items = mItems;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_holiday_item, null);
			return new CountryHolder(v);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
			CountryHolder holder = (CountryHolder) vh;
			Country mCountry = items.get(position);
			holder.holidays_country.setText(mCountry.getCountry());
			// Gives each checkbox an id equal to its row position, and rebinding updates it when
			// the holder is reused.
			holder.holidays_check.setId(position);
			// Reads the shared array, so the full rebind after a tap shows the toggled state.
			holder.holidays_check.setChecked(checked[position]);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		class CountryHolder extends RecyclerView.ViewHolder {

			TextView holidays_country;
			CheckBox holidays_check;

			private CountryHolder(View v) {
				super(v);
				holidays_country = v.findViewById(R.id.holidays_country);
				holidays_check = v.findViewById(R.id.holidays_check);

				// Click Listener
				itemView.setOnClickListener(v1 -> {
					// Maps the tapped holder to its list index, flips that entry, then rebinds
					// every row.
					checked[getAbsoluteAdapterPosition()] ^= true;
					countryAdapter.notifyDataSetChanged();
				});
			}
		}
	}

	/**
	 * Builds the same format that initHolidayList reads, in ascending index order. For example,
	 * entries 3 and 20 checked give "Holiday_3_20", and no entries give "Holiday".
	 */
	public String getCheckedCountry() {
		StringBuilder country = new StringBuilder("Holiday");
		// Cleared first so repeated calls do not add the same positions twice.
		selectedPos.clear();
		for (int i=0; i<checked.length; i++) {
			if (checked[i]) selectedPos.add(i);
		}
		for (int i=0; i<selectedPos.size(); i++) {
			country.append("_").append(selectedPos.get(i));
		}
		return country.toString();
	}
}
