/*
 * Sends the amount, operator id and top-up type id over the activity's open socket, then parses
 * the server's answer into a message, a status, a cost, a cost currency and an amount. Values are
 * gathered in locals and copied to the activity only once the whole reply has parsed, so a
 * malformed reply leaves the activity's fields as they were. onPostExecute closes dialog 2. It
 * goes back through onBack3 on failure, fills the amount and cost labels when the status is "0",
 * and rebuilds and shows dialog 3 for any other status.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

final class TopupValidateTask extends AsyncTask {

    TopupValidateTask(TopupAcitivty activity) {
        this.activity = activity;
    }

    private Boolean validateRequest() {
        String amount = null;
        boolean success = false;
        try {
            byte[] buffer = new byte[1024];
            String cost = null;
            String requestMessage = null, costCurrency = null, statusMessage = null;

            int i = 0;
            int offset, length = 0, attrtype, attributelen;
            
            // Validation request: amount, operator and top-up type attributes
            i = 0;
            TopupAcitivty.writeUint16(buffer, i, 268);
            length = activity.amount.length();
            TopupAcitivty.writeUint16(buffer, i + 4, 774);
            TopupAcitivty.writeUint16(buffer, i + 6, length);
         
            System.arraycopy(activity.amount.getBytes(), 0, buffer, i + 8, length);
            // The amount attribute ends at 8 + length. With amount "10" it fills offsets 4 to 9,
            // the operator attribute 10 to 15 and the type attribute 16 to 21. i then ends at 22,
            // the body length written at offset 2 is 18, and 22 bytes are sent.
            i += 4 + length;
            i += 4;
            TopupAcitivty.writeUint16(buffer, i, 802);
            TopupAcitivty.writeUint16(buffer, i + 2, 2);
            TopupAcitivty.writeUint16(buffer, i + 4, activity.operatorIndex);
            i += 6;
            TopupAcitivty.writeUint16(buffer, i, 803);
            TopupAcitivty.writeUint16(buffer, i + 2, 2);
            TopupAcitivty.writeUint16(buffer, i + 4, activity.serviceIndex);
            i += 6;
            TopupAcitivty.writeUint16(buffer, 2, i - 4);
            activity.outputStream.write(buffer, 0, i);
            activity.outputStream.flush();
            buffer = TopupAcitivty.readReply(activity.inputStream, buffer);
            long messageType = TopupAcitivty.readUint16(buffer, 0);
            if (messageType == 524) {
                // i is reused as the end of the reply: its declared body length plus the 4-byte
                // header.
                i = TopupAcitivty.readUint16(buffer, 2) + 4;
                offset = 4;
                do {
                    if (offset >= i) {
                        success = true;
                        // The value of attribute 800 becomes statusCode for onPostExecute.
                        // activity.amount is replaced by the reply's 774 value, or by null if none
                        // came.
                        statusCode = statusMessage;
                        activity.requestMessage = requestMessage;
                        activity.costCurrency = costCurrency;
                        activity.cost = cost;
                        activity.amount = amount;
                        break;
                    }
                    String valstr;
                    attrtype = TopupAcitivty.readUint16(buffer, offset);
                    // Each known attribute is a string read by readStringAttribute and skipped by
                    // its declared length plus the 4-byte header; an unknown type throws and fails
                    // the whole reply.
                    switch (attrtype) {
                        default:
                            throw new RuntimeException(
                                    "Wrong Attribute. Expecting BALANCE_STATUS (0x0320), STATUS_MESSAGE (0x031B), SYSTEM_CURRENCY (0x0324), ORG_COST (0x030A) or TOPUP_AMOUNT (0x0306).");

                        case 795:
                            valstr = TopupAcitivty.readStringAttribute(buffer, offset);
                            attributelen = TopupAcitivty.readUint16(buffer, offset + 2);
                           requestMessage = valstr;
                            break;

                        case 800:
                            valstr = TopupAcitivty.readStringAttribute(buffer, offset);
                            attributelen = TopupAcitivty.readUint16(buffer, offset + 2);
                           statusMessage = valstr;
                            break;

                        case 778:
                            valstr = TopupAcitivty.readStringAttribute(buffer, offset);
                            attributelen = TopupAcitivty.readUint16(buffer, offset + 2);
                            cost = valstr;
                            break;

                        case 804:
                            valstr = TopupAcitivty.readStringAttribute(buffer, offset);
                            attributelen = TopupAcitivty.readUint16(buffer, offset + 2);
                            costCurrency = valstr;
                            break;

                        case 774:
                            valstr = TopupAcitivty.readStringAttribute(buffer, offset);
                            attributelen = TopupAcitivty.readUint16(buffer, offset + 2);
                            amount = valstr;
                            break;
                    }
                    offset += attributelen + 4;
                } while (true);
            }
        } catch (Exception e) {
            Log.e("MobileDialer", "Exception", e);
        }
        return success;
    }

    protected final Object doInBackground(Object[] params) {
        return validateRequest();
    }

    protected final void onPostExecute(Object result) {
        Boolean success = (Boolean) result;
        activity.dismissDialog(2);
        if (!success)
        {
            Toast.makeText(activity.getApplicationContext(), "Failed to validate the request.", Toast.LENGTH_LONG).show();
            activity.onBack3(null);
        }
        else
        {
            // equalsIgnoreCase is called on the literal, so a reply with no status attribute
            // (null) falls to the else branch rather than throwing.
            if ("0".equalsIgnoreCase(statusCode))
            {
               
                TextView t = (TextView) activity.findViewById(R.id.amount);
                t.setText(activity.amount + " " + activity.currency);
                t = (TextView) activity.findViewById(R.id.cost);
                t.setText(activity.cost + " " + activity.costCurrency);
            } else
            {
                // removeDialog discards any cached dialog 3, so showDialog creates it again
                // through onCreateDialog rather than reusing the earlier instance.
                activity.removeDialog(3);
                activity.showDialog(3);
            }
        }
    }

    /**
     * Holds the status value from the last parsed reply; it is written on the worker thread and
     * read in onPostExecute on the main thread.
     */
    private String statusCode;
    final TopupAcitivty activity;
}
