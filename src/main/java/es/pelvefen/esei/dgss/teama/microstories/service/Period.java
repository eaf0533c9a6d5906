package es.pelvefen.esei.dgss.teama.microstories.service;

import java.util.Calendar;

public enum Period {
	TODAY(Calendar.DAY_OF_MONTH), WEEK(Calendar.WEEK_OF_YEAR), MONTH(Calendar.MONTH), YEAR(Calendar.YEAR);

	// The Calendar field that one unit of the period is stepped back on
	private final int period;

	Period(int period) {
		this.period = period;
	}

	public int getPeriod() {
		return period;
	}
}
