/*
 * Shows the contacts in Util.m_contacts as a checkable list, rebuilding the adapter on every
 * resume so checks from Util.checkList are shown afresh. Util.m_contacts must be filled before
 * onResume runs. quickScroll jumps to the first non-favorite contact whose name starts with the
 * tapped view's tag.
 */
package com.zenvidex.voicemessage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class ContactsActivity extends Activity {
	
	/**
	 * Favorites are skipped, and names are upper-cased before comparing, e.g. tag "M" matches
	 * "maria"; with no match, position stays 0 and the list goes to the top.
	 */
	public void quickScroll(View v) {
		int position = 0;
		String tag = (String) v.getTag();

		Util.logDebug("pulsado: " + tag);
		
		ListView listView = (ListView) findViewById(R.id.list);
		
		if (Util.m_contacts != null) {
		      for (int i = 0; i < listView.getCount(); i++) {
		        Contact contact = (Contact) listView.getItemAtPosition(i);
		        String name = contact.getName();
		        if (contact.getFav().equals("fav")) {
		        	continue;
		        }
		        if (name.toUpperCase().startsWith(tag)) {
		        	Util.logDebug("*** encontrado: " + i);
		        	position = i;
		        	break;
		        }
		      }
		}
		
		listView.setSelectionFromTop(position, 0);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Util.logDebug("onResume");
		
		Util.logDebug("Contactos: " + Util.m_contacts.size());

		// The array is sized to the list so toArray fills it rather than allocating another.
		Contact[] contactsArray = new Contact[Util.m_contacts.size()];
		ContactArrayAdapter adapter = new ContactArrayAdapter(this, Util.m_contacts.toArray(contactsArray));

		// Assign adapter to ListView
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Util.logDebug("onCreate");
        setContentView(R.layout.contacts);
    }
}
