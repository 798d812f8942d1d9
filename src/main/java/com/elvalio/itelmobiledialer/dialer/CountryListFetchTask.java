/*
 * Opens the top-up socket, sends a country-list request carrying the username, and parses the
 * reply into the activity's challenge string and countries list. The socket and its streams are
 * kept on the activity for the later requests, so this task has to succeed first. The work runs on
 * a background thread; onPostExecute closes dialog 0 and either fills the country spinner or ends
 * the activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.net.Socket;

final class CountryListFetchTask extends AsyncTask {

	CountryListFetchTask(TopupAcitivty activity) {
		this.activity = activity;
	}

	private Boolean fetchCountries() {
		boolean success = false;
		try {
			activity.socket = new Socket(activity.topupHost,
					activity.topupPort);
			// Country list request carrying the username attribute
			byte[] buffer = new byte[1024];
			TopupAcitivty.writeUint16(buffer, 0, 266);
			TopupAcitivty.writeUint16(buffer, 4, 769);
			int length = activity.username.getBytes().length;

			TopupAcitivty.writeUint16(buffer, 6, length);
			System.arraycopy(activity.username.getBytes(), 0, buffer, 8, length);
			// attroffset is the body length: one 4-byte attribute header plus the username bytes.
			// A 5-byte name gives 9, so 9 + 4 = 13 bytes go out, counting the type and length
			// words.
			int attroffset = length + 4;
			TopupAcitivty.writeUint16(buffer, 2, attroffset);
			activity.outputStream = activity.socket.getOutputStream();
			activity.outputStream.write(buffer, 0, attroffset + 4);
			activity.outputStream.flush();
			activity.inputStream = activity.socket.getInputStream();
			buffer = TopupAcitivty.readReply(activity.inputStream, buffer);

			long messageType = TopupAcitivty.readUint16(buffer, 0);
			if (messageType == 522) {
				int replyLength = TopupAcitivty.readUint16(buffer, 2) + 4;
				activity.countries.clear();
				if (TopupAcitivty.readUint16(buffer, 4) != 770) {
					throw new RuntimeException("Wrong Attribute. Expecting PASSWORD (0x0302).");
				}
				// The challenge is read as a fixed 36 bytes from offset 8, whatever length the
				// attribute declares, so the country attributes must start at 44.
				String challenge = new String(buffer, 8, 36);
				activity.challenge = challenge;
				attroffset = 44;
				do {
					// Success is set only when parsing reaches the declared end; any other reply
					// type leaves it false.
					if (attroffset >= replyLength) {
						success = true;
						break;
					}
					if (TopupAcitivty.readUint16(buffer, attroffset) != 775) {
						throw new RuntimeException("Wrong Attribute. Expecting COUNTRY_ID_NAME (0x0307).");
					}
					TopupItem item = new TopupItem(activity);
					int attrlen = TopupAcitivty.readIdNameAttribute(buffer, attroffset, item);
					attroffset += attrlen;
					activity.countries.add(item);
				} while (true);
			}
		} catch (Exception e) {
			Log.e("MobileDialer", "Exception", e);
		}
		return success;
	}

	protected final Object doInBackground(Object[] params) {
		return fetchCountries();
	}

	protected final void onPostExecute(Object result) {
		Boolean success = (Boolean) result;
		activity.dismissDialog(0);
		int count = activity.countries.size();
		// An empty list counts as failure even when the reply parsed, and failure closes the
		// activity.
		if (success && count != 0) {
			activity.populateCountrySpinner();
		} else {
			Toast.makeText(activity.getApplicationContext(),
					"Failed to fetch country list.", Toast.LENGTH_LONG).show();
			activity.finish();
		}
	}

	final TopupAcitivty activity;
}
