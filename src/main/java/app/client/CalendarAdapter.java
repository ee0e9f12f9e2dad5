/*
 * Converts Calendar values to and from a flat JSON object of six integer fields (year, month,
 * dayOfMonth, hourOfDay, minute, second), and maps JSON null to Java null in both directions.
 * write takes those fields from the Calendar and read builds a new GregorianCalendar from them, so
 * time zone, milliseconds and every other calendar field are not carried across.
 */
package app.client;

import java.io.IOException;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Adapter for serializing {@link Calendar}s.
 */
final class CalendarAdapter extends TypeAdapter<Object> {

	@Override
	public final Object read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.skipValue();
			return null;
		}

		// Read the object
		in.beginObject();
		// Fields missing from the JSON stay 0 and unknown names are read and ignored, but every
		// value is read with nextInt, so each one has to be an integer.
		int year = 0, month = 0, dayOfMonth = 0, hourOfDay = 0, minute = 0, second = 0;
		while (in.peek() != JsonToken.END_OBJECT) {
			String name = in.nextName();
			int value = in.nextInt();
			if ("year".equals(name)) {
				year = value;
			} else if ("month".equals(name)) {
				month = value;
			} else if ("dayOfMonth".equals(name)) {
				dayOfMonth = value;
			} else if ("hourOfDay".equals(name)) {
				hourOfDay = value;
			} else if ("minute".equals(name)) {
				minute = value;
			} else if ("second".equals(name)) {
				second = value;
			}
		}
		in.endObject();
		// month goes straight into the constructor, so it keeps Calendar's zero-based MONTH as
		// written by write: 0 is January, 11 is December.
		return new GregorianCalendar(year, month, dayOfMonth, hourOfDay, minute, second);
	}

	@Override
	public final void write(JsonWriter out, Object value) throws IOException {
		Calendar calendar = (Calendar) value;
		if (calendar == null) {
			out.nullValue();
			return;
		}
		out.beginObject();
		out.name("year");
		out.value(calendar.get(Calendar.YEAR));
		out.name("month");
		out.value(calendar.get(Calendar.MONTH));
		out.name("dayOfMonth");
		out.value(calendar.get(Calendar.DAY_OF_MONTH));
		out.name("hourOfDay");
		out.value(calendar.get(Calendar.HOUR_OF_DAY));
		out.name("minute");
		out.value(calendar.get(Calendar.MINUTE));
		out.name("second");
		out.value(calendar.get(Calendar.SECOND));
		out.endObject();
	}
}
