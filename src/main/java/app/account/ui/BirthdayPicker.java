/*
 * Shows a three-wheel dialog for choosing a birth date no later than today, prefilled from the
 * birthday saved in AppSettings or else from today's date. The constructor finds the views and
 * loads that date; onResume then fills the year list (current year down to 1900), the month list
 * up to maxMonth and the day list up to maxDay, places each wheel, and only then attaches the
 * wheel listeners. maxMonth and maxDay are shared strings written as side effects of setDate,
 * getYearPosition and updateDays, so one of those must run before the matching list is filled.
 * Picking a year rebuilds the months, picking a month rebuilds the days, and submit reports the
 * choice as year-month-day.
 */
package app.account.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.timepop.WheelView;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.DialogManager;
import com.ralvivo.pad.android.utils.Logger;

import listener.AccountEditListener;
import wheel.OnWheelChangeListener;
import wheel.OnWheelScrollListener;
import wheel.WheelArrayAdapter;
import dialog.BaseDialog;

import java.util.ArrayList;
import java.util.Calendar;

public class BirthdayPicker extends BaseDialog {
	private TextView submitButton;
	private WheelView yearWheel;
	private NumberWheelAdapter yearAdapter;
	private WheelView monthWheel;
	private NumberWheelAdapter monthAdapter;
	private WheelView dayWheel;
	private NumberWheelAdapter dayAdapter;
	/**
	 * Backing lists for the three wheels; each fill method clears and refills its list in place,
	 * and a new adapter is then built over the same list.
	 */
	private ArrayList<String> years = new ArrayList<String>();
	private ArrayList<String> months = new ArrayList<String>();
	private ArrayList<String> days = new ArrayList<String>();

	/**
	 * The current choice that submit reports; loadSavedDate fills any empty part with today's
	 * value.
	 */
	private String selectedYear;
	private String selectedMonth;
	private String selectedDay;
	/**
	 * Upper bounds kept as decimal strings: maxMonth is 12, or the current month when the chosen
	 * year is this year; maxDay is the month's length, or today's day in the current month.
	 */
	private String maxDay;
	private String maxMonth;
	/**
	 * Positions the wheels return to; the year listener keeps defaultYear current so that month
	 * changes count days in the chosen year.
	 */
	private String defaultYear = getCurrentYear();
	private String defaultMonth = getCurrentMonth();
	private String defaultDay = getCurrentDay();
	private int selectedTextSize = 20;
	private int normalTextSize = 14;
	private AccountEditListener editListener;

	public BirthdayPicker(Activity activity, boolean dim, int layoutID) {
		super(activity, dim, layoutID);
		initViews();
	}

	/**
	 * Falls back to today for each empty part, then replaces all three with the saved birthday,
	 * which must be three numbers joined by '-', the same form onClick sends.
	 */
	private void loadSavedDate() {
		if (TextUtils.isEmpty(selectedYear)) {
			selectedYear = getCurrentYear();
		}
		if (TextUtils.isEmpty(selectedMonth)) {
			selectedMonth = getCurrentMonth();
		}
		if (TextUtils.isEmpty(selectedDay)) {
			selectedDay = getCurrentDay();
		}
		String birthString = AppSettings.getInstance().getBirthday();
		if (!birthString.isEmpty()) {
			String[] strings = birthString.split("-");
			setDate(strings[0], strings[1], strings[2]);
		}
	}

	/**
	 * Returns the month with no leading zero, so it matches the entries fillMonths creates.
	 */
	public String getCurrentMonth() {
		// Calendar.MONTH is zero based
		return "" + (Calendar.getInstance().get(Calendar.MONTH) + 1);
	}

	public String getCurrentYear() {
		return "" + Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * Replaces the list with "1" through size; a size of 0 or less leaves it empty.
	 */
	public void fillDays(int size) {
		days.clear();
		for (int i = 1; i <= size; i++) {
			days.add("" + i);
		}
	}

	/**
	 * Shows a string list on a wheel; the count and the text come straight from the list, so
	 * refilling the list changes what a new adapter shows.
	 */
	private class NumberWheelAdapter extends WheelArrayAdapter {
		ArrayList<String> items;

		protected NumberWheelAdapter(Context context,
				ArrayList<String> items,
				int currentItem, int txtSize, int txtColor) {
			super(context,
					R.layout.me_change_birth_year_item,
					0, currentItem, txtSize, txtColor);
			this.items = items;
			this.setItemTextResource(R.id.tempValue);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			{
				View view = super.getItem(index, cachedView, parent);
				return view;
			}

		}

		@Override
		public int getItemsCount() {
			return items.size();
		}

		/**
		 * Returns a String, which the listeners rely on when they cast the result.
		 */
		@Override
		protected CharSequence getItemText(int index) {
			return "" + items.get(index);
		}

	}

	/**
	 * Called at the end of onResume, after all three adapters exist, since every handler reads an
	 * adapter field.
	 */
	public void setListeners() {

		yearWheel.addChangingListener(new OnWheelChangeListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String year = (String) yearAdapter.getItemText(wheel.getCurrentItem());
				BirthdayPicker.this.selectedYear = year;
				updateTextSizes(year, yearAdapter);
				// Month changes read defaultYear, so their day count follows the newly picked
				// year.
				defaultYear = year;
				Logger.logError("mira", defaultYear);
				// updates maxMonth for the chosen year
				getYearPosition(defaultYear);
				// Example: picking the current year when it is in its fourth month leaves months 1
				// to 4; any other year gives 1 to 12. The month wheel then restarts at month 1.
				fillMonths(Integer.parseInt(maxMonth));

				monthAdapter = new NumberWheelAdapter(activity,
						months,
						0, selectedTextSize, normalTextSize);
				monthWheel.setVisibleItems(5);
				monthWheel.setViewAdapter(monthAdapter);
				monthWheel.setCurrentItem(0);
				updateDays(defaultYear, maxMonth);

			}
		});

		yearWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// When scrolling ends, the highlight is redone for the item that became current.
				String itemString = (String) yearAdapter.getItemText(wheel
						.getCurrentItem());
				updateTextSizes(itemString, yearAdapter);
			}
		});

		monthWheel.addChangingListener(new OnWheelChangeListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String month = (String) monthAdapter.getItemText(wheel.getCurrentItem());
				BirthdayPicker.this.selectedMonth = month;
				updateTextSizes(month, monthAdapter);
				// recomputes maxDay for the chosen month
				getMonthPosition(month);
				// Days come from the bound for the chosen month, e.g. month 2 gives 28 days in
				// 1900 and 29 in 2000.
				fillDays(Integer.parseInt(maxDay));
				dayAdapter = new NumberWheelAdapter(activity,
						days, 0,
						selectedTextSize, normalTextSize);
				dayWheel.setVisibleItems(5);
				dayWheel.setViewAdapter(dayAdapter);
				dayWheel.setCurrentItem(0);
				// Runs after fillDays, so it changes maxDay without touching the list already
				// shown.
				updateDays(defaultYear, maxMonth);
			}
		});

		monthWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				String itemString = (String) monthAdapter.getItemText(wheel
						.getCurrentItem());
				updateTextSizes(itemString, monthAdapter);
			}
		});

		dayWheel.addChangingListener(new OnWheelChangeListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String day = (String) dayAdapter.getItemText(wheel.getCurrentItem());
				updateTextSizes(day, dayAdapter);
				// Only records the day; no other wheel depends on it.
				selectedDay = day;
			}
		});

		dayWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				String itemString = (String) dayAdapter.getItemText(wheel
						.getCurrentItem());
				updateTextSizes(itemString, dayAdapter);
			}
		});

	}

	/**
	 * Same as fillDays but for months; onResume and the year listener pass maxMonth.
	 */
	public void fillMonths(int size) {
		months.clear();
		for (int i = 1; i <= size; i++) {
			months.add("" + i);
		}
	}

	/**
	 * Called from the constructor; it also loads the saved date so the selected and default fields
	 * hold values before onResume.
	 */
	public void initViews() {

		submitButton = (TextView) dialog
				.findViewById(R.id.brith_submit);
		yearWheel = (WheelView) dialog
				.findViewById(R.id.birth_year);
		monthWheel = (WheelView) dialog
				.findViewById(R.id.birth_month);
		dayWheel = (WheelView) dialog
				.findViewById(R.id.birth_day);

		submitButton.setOnClickListener(this);
		loadSavedDate();
	}

	/**
	 * Lists years newest first: with current year Y the list holds Y−1899 entries and year y sits
	 * at index Y−y, which is what getYearPosition returns.
	 */
	public void fillYears() {
		years.clear();
		int start_year = Integer.parseInt(getCurrentYear());
		for (int i = start_year; i >= 1900; i--) {
			years.add("" + i);
		}
	}

	/**
	 * Sets both the selected and the default values, then derives maxMonth, and through updateDays
	 * maxDay, for that year and month.
	 */
	public void setDate(String year, String month, String day) {
		selectedYear = year;
		selectedMonth = month;
		selectedDay = day;
		defaultYear = year;
		defaultMonth = month;
		defaultDay = day;
		maxMonth = year.equals(getCurrentYear()) ? getCurrentMonth() : "12";
		updateDays(year, month);
	}

	/**
	 * Index of month in the month list, capped at the last allowed one, e.g. month 5 with maxMonth
	 * 12 gives 4, and month 12 gives 11 because the loop stops at 11; maxMonth must be set
	 * beforehand.
	 */
	public int getMonthPosition(String month) {
		Logger.logDebug("mira", "setMonth=>" + month);
		int position = 0;
		// Side effect: maxDay becomes this month's length in defaultYear, which the month listener
		// and onResume rely on.
		updateDays(defaultYear, month);
		for (int i = 1; i < Integer.parseInt(maxMonth); i++) {

			if (Integer.parseInt(month) == i) {
				break;
			}
			position++;
		}

		return position;
	}

	/**
	 * Enlarges each item view whose text equals itemString and shrinks the rest; every item view
	 * must be a TextView.
	 */
	public void updateTextSizes(String itemString, NumberWheelAdapter adapter) {
		ArrayList<View> items = adapter.getItemViews();
		int itemLen = items.size();
		for (int i = 0; i < itemLen; i++) {
			TextView textView = (TextView) items.get(i);
			textView.setTextSize(itemString.equals(textView.getText()
					.toString()) ? selectedTextSize
					: normalTextSize);
		}
	}

	/**
	 * Also sets maxMonth. For a year from 1900 on, returns how many years it lies below the current
	 * year.
	 */
	public int getYearPosition(String year) {
		// The current year allows months only up to today's month; any other year allows all 12.
		maxMonth = year.equals(getCurrentYear()) ? getCurrentMonth() : "12";
		int position = 0;
		int startYear = Integer.parseInt(getCurrentYear());
		for (int i = startYear; i >= 1900; i--) {

			if (i == Integer.parseInt(year)) {
				break;
			}
			position++;
		}
		return position;
	}

	@Override
	public void onPause() {
		// Unregisters under the same class-name key that onResume registers.
		DialogManager.getInstance().removeDialog(BirthdayPicker.class.getName());
	}

	@Override
	public void onResume() {
		// With no saved birthday, this is the call that first sets maxMonth and maxDay, which the
		// fills below parse.
		if (!selectedMonth.isEmpty()) {
			setDate(selectedYear, selectedMonth, selectedDay);
		}
		fillYears();
		// getYearPosition gives the start index and also refreshes maxMonth for fillMonths below.
		yearAdapter = new NumberWheelAdapter(activity,
				years, getYearPosition(defaultYear),
				selectedTextSize, normalTextSize);
		yearWheel.setVisibleItems(5);
		yearWheel.setViewAdapter(yearAdapter);
		yearWheel.setCurrentItem(getYearPosition(defaultYear));

		fillMonths(Integer.parseInt(maxMonth));
		monthAdapter = new NumberWheelAdapter(activity,
				months,
				this.getMonthPosition(defaultMonth),
				selectedTextSize, normalTextSize);
		monthWheel.setVisibleItems(5);
		monthWheel.setViewAdapter(monthAdapter);
		// getMonthPosition also leaves maxDay set for defaultMonth, so fillDays below uses that
		// month's length.
		monthWheel.setCurrentItem(getMonthPosition(defaultMonth));

		fillDays(Integer.parseInt(maxDay));
		dayAdapter = new NumberWheelAdapter(activity,
				days,
				Integer.parseInt(defaultDay)-1,
				selectedTextSize, normalTextSize);
		dayWheel.setVisibleItems(5);
		dayWheel.setViewAdapter(dayAdapter);
		// Days are one-based, so day d sits at index d−1.
		dayWheel.setCurrentItem(Integer.parseInt(defaultDay)-1);

		setListeners();
		DialogManager.getInstance().addDialog(BirthdayPicker.class.getName(), dialog);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// The string has no zero padding and matches the form loadSavedDate splits; every click
		// dismisses, with or without a listener.
		if (v == submitButton && editListener != null) {
			editListener.setBirth(this.selectedYear
					+ "-" + this.selectedMonth
					+ "-" + this.selectedDay);
		}
		dismiss();
	}

	/**
	 * Sets maxDay to the length of month in year, e.g. 1900 is not a leap year (divisible by 100
	 * but not 400) while 2000 is; a month outside 1 to 12 leaves maxDay unchanged.
	 */
	public void updateDays(String year, String month) {
		boolean leap_year = false;
		if ((Integer.parseInt(year) % 4) == 0) {
			if ((Integer.parseInt(year) % 100) != 0) {
				leap_year = true;
			} else {
				leap_year = (Integer.parseInt(year) % 400) == 0;
			}
		} else {
			leap_year = false;
		}

		for (int i = 1; i <= 12; i++) {
			switch (Integer.parseInt(month)) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
				maxDay = "31";

				break;
			case 4:
			case 6:
			case 9:
			case 11:
				maxDay = "30";

				break;
			case 2:
				if (leap_year) {
					maxDay = "29";

				} else {
					maxDay = "28";

				}
				break;

			}
		}
		// In the current month, no day later than today can be chosen.
		if (year.equals(getCurrentYear()) && month.equals(getCurrentMonth())) {
			maxDay = getCurrentDay();
		}
	}

	public String getCurrentDay() {
		return "" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Without a listener, submit only closes the dialog.
	 */
	public void setListener(AccountEditListener listener) {
		this.editListener = listener;
	}
}
