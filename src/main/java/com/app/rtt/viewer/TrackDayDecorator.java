/*
 * Tints days in a Material date picker. For valid, unselected days, membership in selectedDates
 * gives the button tint colour and membership in myDates the tertiary container colour, with
 * selectedDates checked first; other days get null, the picker's default. setDates and
 * setSelectedDates swap a list and call notifyAll on this object, waking any thread waiting on it.
 */
package com.app.rtt.viewer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Parcel;

import com.google.android.material.datepicker.DayViewDecorator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TrackDayDecorator extends DayViewDecorator {
	private List<Calendar> selectedDates;
	private List<Calendar> myDates;

	private ColorStateList backgroundHighlightColor;
	private ColorStateList selectedHighlightColor;

	public TrackDayDecorator(final Context context, final List<Calendar> dates) {
		super();
		myDates = dates;
		initialize(context);
		// selectedDates starts empty, so until it is set only myDates produce highlights.
		selectedDates=new ArrayList<>();
	}

	@Override
	public void initialize(Context context) {
		// Both colours are resolved once here and wrapped as single-state lists.
		int color_highlight=context.getResources().getColor(R.color.md_theme_tertiaryContainer);
		int color_highlight_selected=context.getResources().getColor(R.color.colorButtonTint);
		backgroundHighlightColor = ColorStateList.valueOf(color_highlight);
		selectedHighlightColor = ColorStateList.valueOf(color_highlight_selected);
	}

	public List<Calendar> getSelectedDates() {
		return selectedDates;
	}

	public void setSelectedDates(List<Calendar> dates) {
		selectedDates=dates;
		try {
			// notifyAll must run while holding this object's monitor, which the synchronized block
			// provides.
			synchronized (this) { this.notifyAll(); }
		} catch (IllegalMonitorStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ColorStateList getBackgroundColor(Context context, int year, int month, int day, boolean valid, boolean selected) {
		// A day in both lists gets the selected colour because this check comes first.
		if(valid && !selected && shouldShowHighlightSelected(year,month ,day)) {
			return selectedHighlightColor;
		}
		if(valid && !selected && shouldShowHighlight(year,month ,day)) {
			return backgroundHighlightColor;
		}
		return null;
	}

	private boolean shouldShowHighlight(int year, int month, int day) {
		boolean shouldShow = false;
		for (Calendar date : myDates) {
			// month is compared directly with Calendar.MONTH, which counts January as 0, so
			// callers must use the same numbering.
			if (date.get(Calendar.MONTH) == month && date.get(Calendar.DAY_OF_MONTH) == day && date.get(Calendar.YEAR) == year) {
				shouldShow = true;
			}
		}
		return shouldShow;
	}

	private boolean shouldShowHighlightSelected(int year, int month, int day) {
		boolean shouldShow = false;
		for (Calendar date : selectedDates) {
			if (date.get(Calendar.MONTH) == month && date.get(Calendar.DAY_OF_MONTH) == day && date.get(Calendar.YEAR) == year) {
				shouldShow = true;
			}
		}
		return shouldShow;
	}


	public void setDates(final List<Calendar> dates) {
		myDates = dates;
		try {
			synchronized (this) { this.notifyAll(); }
		} catch (IllegalMonitorStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes nothing, so a parcelled copy carries neither dates nor colours.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		
	}
}
