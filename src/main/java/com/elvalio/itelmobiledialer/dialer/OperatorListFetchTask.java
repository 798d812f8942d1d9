/*
 * Sends a credentials digest and the chosen country over the socket that the country-list task
 * opened, then parses the reply into the currency, the operators list and each operator's top-up
 * types. The activity's challenge, username, password, countryIndex and open streams must all be
 * set before it runs. onPostExecute closes dialog 1. On success it shows the amount with the
 * currency and refills the operator and service spinners; otherwise it shows a toast and calls
 * onBack2.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.ByteArray;
import com.elvalio.itelmobiledialer.ByteArrayCoder;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

final class OperatorListFetchTask extends AsyncTask {

    OperatorListFetchTask(TopupAcitivty activity) {
        this.activity = activity;
    }

    private Boolean fetchOperators() {
        boolean success = false;
        try {
            byte[] buffer = new byte[1024];
            TopupAcitivty.writeUint16(buffer, 0, 267);
            // Body length 42 covers two attributes: the 32-byte digest (4 + 32 = 36 bytes at
            // offsets 4 to 39) and the 2-byte country id (4 + 2 = 6 bytes at 40 to 45), so 46
            // bytes are written in all.
            TopupAcitivty.writeUint16(buffer, 2, 42);
            // Digest of the server value, username and password
            ByteArray digestInput = new ByteArray(130);
            ByteArray digest = new ByteArray(35);
            digestInput.append(activity.challenge);
            digestInput.append(activity.username);
            digestInput.append(activity.password);
            // The digest input is the challenge, username and password joined in that order, so
            // changing the order changes the digest. Only the first 32 bytes of the digest buffer
            // are sent.
            ByteArrayCoder.md5(digest, digestInput);
            TopupAcitivty.writeUint16(buffer, 4, 770);
            TopupAcitivty.writeUint16(buffer, 6, 32);
            System.arraycopy(digest.arr, 0, buffer, 8, 32);
            TopupAcitivty.writeUint16(buffer, 40, 799);
            TopupAcitivty.writeUint16(buffer, 42, 2);
            TopupAcitivty.writeUint16(buffer, 44, activity.countryIndex);
            activity.outputStream.write(buffer, 0, 46);
            activity.outputStream.flush();
            buffer = TopupAcitivty.readReply(activity.inputStream, buffer);
            long messageType = TopupAcitivty.readUint16(buffer, 0);
            if (messageType == 523) {
                int replyLength = TopupAcitivty.readUint16(buffer, 2) + 4;
                // Both collections are cleared before parsing, so a repeat fetch for another
                // country does not mix in old entries.
                activity.operators.clear();
                activity.operatorsByCountry.clear();
                if (TopupAcitivty.readUint16(buffer, 4) != 776) {
                    throw new RuntimeException("Wrong Attribute. Expecting CURRENCY (0x0308).");
                }
                int currencyLength = TopupAcitivty.readUint16(buffer, 6);
                // The currency value starts at offset 8 and runs for its declared length, so the
                // next attribute begins at currencyLength + 8; a 3-byte code puts it at 11.
                activity.currency = new String(buffer, 8, currencyLength);
                int offset = currencyLength + 8;
                TopupItem item = null;

                do {
                    if (offset >= replyLength) {
                        success = true;
                        Log.e("MobileDialer",
                                "operators.size(): " + activity.operators.size());
                        break;
                    }
                    long attrType = TopupAcitivty.readUint16(buffer, offset);
                    if (attrType == 772L) {
                        // Each operator attribute becomes the current item, and the top-up type
                        // attributes after it attach to that item until the next operator appears.
                        item = new TopupItem(activity);
                        int attrLength = TopupAcitivty.readIdNameAttribute(buffer, offset, item);
                        offset += attrLength;
                        activity.operators.add(item);
                    } else if (attrType == 787L) {
                        // Top-up types belong to the last operator read
                        TopupItem topupType = new TopupItem(activity);
                        int attrLength = TopupAcitivty.readIdNameAttribute(buffer, offset, topupType);
                        offset += attrLength;
                        activity.getOperatorList(item.itemId).add(topupType);
                    } else {
                        throw new RuntimeException(
                                "Wrong Attribute. Expecting OPERATOR_ID_NAME (0x0304) or TOPUP_TYPE_ID_NAME (0x0313).");
                    }
                } while (true);
            }
        } catch (Exception e) {
            Log.e("MobileDialer", "Exception", e);
        }
        return success;
    }

    protected final Object doInBackground(Object[] params) {
        return fetchOperators();
    }

    protected final void onPostExecute(Object result) {
        Boolean success = (Boolean) result;
        activity.dismissDialog(1);
        int count = activity.operators.size();
        if (success && count != 0) {
            TextView amountView = (TextView) activity.findViewById(R.id.amount);
            amountView.setText(activity.amount + " " + activity.currency);

            activity.populateOperatorSpinner();
            activity.populateServiceSpinner();
        } else {
            Toast.makeText(activity.getApplicationContext(),
                    "Failed to fetch operator list.", Toast.LENGTH_LONG)
                    .show();
            activity.onBack2(null);
        }
    }

    final TopupAcitivty activity;
}
