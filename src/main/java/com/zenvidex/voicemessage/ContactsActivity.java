package com.zenvidex.voicemessage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class ContactsActivity extends Activity {
	
	/**
	 * Scrolls to the first non-favourite contact whose upper-cased name starts with the tapped
	 * view's tag. The tag must be upper case. With no match it goes to position 0.
	 */
	public void quickScroll(View v) {
		int localPosition = 0;
		String localTag = (String) v.getTag();

		Util.logDebug("pulsado: " + localTag);
		
		ListView localListView = (ListView) findViewById(R.id.list);
		
		if (Util.m_contacts != null) {
		      for (int i = 0; i < localListView.getCount(); i++) {
		        Contact localContact = (Contact) localListView.getItemAtPosition(i);
		        String localName = localContact.getName();
		        // Favourites are skipped so the jump lands among the other contacts.
		        if (localContact.getFav().equals("fav")) {
		        	continue;
		        }
		        if (localName.toUpperCase().startsWith(localTag)) {
		        	Util.logDebug("*** encontrado: " + i);
		        	localPosition = i;
		        	break;
		        }
		      }
		}
		
		localListView.setSelectionFromTop(localPosition, 0);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Util.logDebug("onResume");
		
		// Util.m_contacts must be set before this screen resumes, or this throws. The adapter is
		// rebuilt on each resume.
		Util.logDebug("Contactos: " + Util.m_contacts.size());

		Contact[] dialogosArray = new Contact[Util.m_contacts.size()];
		ContactArrayAdapter adapter = new ContactArrayAdapter(this, Util.m_contacts.toArray(dialogosArray));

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
