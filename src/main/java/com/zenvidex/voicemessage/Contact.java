/*
 * Holds one e-mail contact: name, id, e-mail and the fav string, each starting empty rather than
 * null, plus a photo bitmap that stays null unless set; id can be set but not read back.
 */
package com.zenvidex.voicemessage;

import android.graphics.Bitmap;

/**
 * A phone contact with an e-mail address, as loaded by MailSenderActivity.loadContacts.
 */
public class Contact {
	private String name = "";
	private String id = "";
	private String email = "";
	private String fav = "";
	public Bitmap photo;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFav() {
		return fav;
	}

	public void setFav(String fav) {
		this.fav = fav;
	}
}
