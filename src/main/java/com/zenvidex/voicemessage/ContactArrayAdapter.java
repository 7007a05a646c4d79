/*
 * Binds an array of Contact objects to rows with a photo and a checkbox labelled with the
 * contact's name. Each checkbox state mirrors whether the contact's email is in the shared
 * Util.checkList, and clicks add or remove that email. Rows are reused through a ViewHolder stored
 * as the row's tag.
 */
package com.zenvidex.voicemessage;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

public class ContactArrayAdapter extends ArrayAdapter<Contact> {
	private final Activity context;
	private Contact[] items;
	/**
	 * Caches the row's child views so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
	    public ImageView imageViewFoto;
	    public CheckBox cBox;
	}
	
	public ContactArrayAdapter(Activity context, Contact[] items) {
		super(context, R.layout.main_list, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
   		// reuse views
   		View rowView = convertView;
		ViewHolder holder;

		// A row is inflated only when the list has no recycled view to offer.
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.main_list, null, true);
			
			// configure view holder
			holder = new ViewHolder();
			holder.imageViewFoto = (ImageView) rowView.findViewById(R.id.photo);
			holder.cBox = (CheckBox) rowView.findViewById(R.id.row_chbox);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
  		
		Contact c = items[position];
		
		if (c != null) {
			// The checked state is set on every bind because a recycled row still shows the
			// previous contact's state.
			if (Util.checkList.contains(c.getEmail())) {
				holder.cBox.setChecked(true);
			} else {
				holder.cBox.setChecked(false);
			}
			
            // imagen foto...
            holder.imageViewFoto.setImageResource(R.drawable.ic_contact_picture);

			// The email is stored on the checkbox so the click listener knows which contact it
			// belongs to.
			holder.cBox.setTag(c.getEmail());
			holder.cBox.setText(c.getName());
            if (c.photo != null) {
	        	holder.imageViewFoto.setImageBitmap(c.photo);
            }
			
			holder.cBox.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			        // v is the clicked checkbox itself; findViewById returns the view when its own
			        // id matches.
			        CheckBox cBox = (CheckBox) v.findViewById(R.id.row_chbox);
			        String s = (String) cBox.getTag();
			        
			        if (cBox.isChecked()) {
				        // The contains checks keep each email at most once in the shared list.
				        if (!Util.checkList.contains(s)) {
				        	Util.checkList.add(s);				        		
			        	}
			        } else if (cBox.isChecked() == false) {
				        if (Util.checkList.contains(s)) {
				        	Util.checkList.remove(cBox.getTag());
				        }
			        }
			    }
			  });
		}		
		
		return rowView;
	}

}
