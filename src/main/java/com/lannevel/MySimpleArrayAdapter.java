/*
 * Shows Timbratura records in a list, one custom_row per record: its id, its name, its action, its
 * date and its time. The custom name replaces the name when it is non-empty, and a non-empty
 * custom field is appended to the action. Tapping a row's details icon opens DetailsActivity with
 * that record's id as "timbIndex".
 */
package com.lannevel;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

// This adapter is used to show on a list the database records
public class MySimpleArrayAdapter extends ArrayAdapter<Timbratura> {
	private final Context context;
	private final List<Timbratura> timbList;
	private final TimbratureDataSource timbratureDB;
	
	public MySimpleArrayAdapter(Context context, List<Timbratura> tList, 
			TimbratureDataSource db) {
		super(context, R.layout.custom_row, tList);

		this.context = context;
		this.timbList = tList;
		this.timbratureDB = db;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.custom_row, parent, false);
		TextView uidTextView = (TextView) rowView.findViewById(R.id.txtUid);
		TextView nameTextView = (TextView) rowView.findViewById(R.id.txtName);
		TextView actionTextView = (TextView) rowView.findViewById(R.id.txtAction);
		TextView dateTextView = (TextView) rowView.findViewById(R.id.txtDate);
		TextView timeTextView = (TextView) rowView.findViewById(R.id.txtTime);
		ImageView image = (ImageView) rowView.findViewById(R.id.btnDetails);
		
		// get Timbratura and fill details
		Timbratura t = timbList.get(position);
		// Concatenating with "" passes a string; setText with an int would treat the number as a
		// resource id.
		uidTextView.setText(""+t.getId());
		if (t.getCustomName()!=null && !t.getCustomName().equals(""))
			nameTextView.setText(t.getCustomName());
		else
			nameTextView.setText(t.getName());
		// Example: action "IN" with custom field "X" is shown as "IN/X"; a null or empty field
		// shows just "IN".
		if (t.getCustomField1()!=null && !t.getCustomField1().equals(""))
			actionTextView.setText(t.getAction()+"/"+t.getCustomField1());
		else	
			actionTextView.setText(t.getAction());
		
		dateTextView.setText(t.getDate());
		timeTextView.setText(t.getTime());
			
		// The long id is narrowed to int and captured as final for the click listener; it is the
		// record id, not the list position.
		final int i = (int) t.getId();
		
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				details(i);
			}
		});
		
		return rowView;
	}
	
	/**
	 * Starts the activity from the context given to the constructor.
	 */
	private void details(int i) {
		// open details activity
		Intent intent = new Intent(context, DetailsActivity.class);
		intent.putExtra("timbIndex", i);
		context.startActivity(intent);
	}
		
	
}
