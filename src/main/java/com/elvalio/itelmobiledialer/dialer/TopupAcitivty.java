/*
 * Walks the user through a mobile top-up on three screens: country, number and amount; then
 * operator and service type; then a summary to confirm. The first two forward steps each show a
 * progress dialog and start a background task. The server host and port come from the launching
 * intent, and the static helpers read the server's length-prefixed binary replies. currentStep
 * records the screen shown, so Back goes back one step. The chosen country, operator and service
 * names are saved to preferences and preselected on the next visit.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.CallLogFormatter;
import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopupAcitivty
extends Activity
{
    /**
     * Holds the most recently started background task; each new step overwrites it.
     */
    AsyncTask task;

    String topupHost;
    int topupPort;
    String username;
    String password;

    String challenge;

    Socket socket;

    InputStream inputStream;
    OutputStream outputStream;

    /**
     * These lists hold TopupItem records. operatorsByCountry maps an integer index to its own
     * list, created on demand by getOperatorList.
     */
    List countries = new ArrayList();
    List operators = new ArrayList();
    Map operatorsByCountry = new HashMap();
    List services = new ArrayList();

    /**
     * Reads two bytes at offset as a big-endian unsigned value. The masks stop sign extension:
     * bytes 0x01 0xF4 give 500, and 0xFF 0xFF give 65535, not -1.
     */
    static int readUint16(byte[] buf, int offset)
    {
        return ((buf[offset] << 8) & 0x0000ff00) | (buf[offset + 1] & 0x000000ff);
    }

    /** Writes value as a big-endian 16-bit number at offset. */
    static void writeUint16(byte[] buf, int offset, int value)
    {
        // Values above 65535 lose their high bits; for example, 500 is written as 0x01 then 0xF4.
        buf[offset] = (byte)(value >> 8);
        buf[offset + 1] = (byte)value;
    }

    /**
     * Reads one whole reply, however the network splits it: the 4-byte header, then the length
     * it gives. A reply longer than buf comes back in a larger copy.
     */
    static byte[] readReply(InputStream in, byte[] buf) throws IOException
    {
        DataInputStream data = new DataInputStream(in);
        // readFully blocks until all four bytes arrive and throws EOFException if the stream ends
        // first.
        data.readFully(buf, 0, 4);
        // The length in bytes 2-3 counts only the body, so the header's 4 bytes are added; a
        // header ending 0x00 0x0A gives a 14-byte reply.
        int length = readUint16(buf, 2) + 4;
        if (length > buf.length)
            buf = Arrays.copyOf(buf, length);
        data.readFully(buf, 4, length - 4);
        return buf;
    }

    /** Reads a string whose 16-bit length sits two bytes after offset. */
    static String readStringAttribute(byte[] buf, int offset)
    {
        int length = readUint16(buf, offset + 2);
        // The text starts 4 bytes after offset, after the two bytes not read here and the length
        // field. It is decoded with the platform default charset.
        return new String(buf, offset + 4, length);
    }

    /** Fills item from the record at offset and returns the number of bytes the record takes. */
    static int readIdNameAttribute(byte[] buf, int offset, TopupItem item)
    {
        int length = readUint16(buf, offset + 2);
        item.itemId = readUint16(buf, offset + 4);
        // The length covers the 2-byte id plus the name, so the name is length - 2 bytes. Adding 4
        // steps past the bytes before the body: length 7 gives a 5-byte name and an 11-byte step
        // to the next record.
        item.name = new String(buf, offset + 6, length - 2);
        return length + 4;
    }

    String currency = "";
    /**
     * An index of -1 means nothing is selected yet; onNext1 and onNext2 do nothing until their
     * index is set.
     */
    int countryIndex = -1;
    String countryName = "";

    int operatorIndex = -1;
    String operatorName = "";

    int serviceIndex = -1;
    String serviceType = "";

    private String mobileNumber = "";

    String amount = "";
    String requestMessage = "";
    String cost = "";
    String costCurrency = "";

    /**
     * Holds 1, 2 or 3 for the screen shown, and -1 until onCreate builds the first screen.
     */
    private int currentStep = -1;
    private SharedPreferences prefs;
    private InputMethodManager inputMethodManager;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        prefs = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);
        inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        Intent intent = getIntent();
        // The server address arrives as an int extra and is turned into a host string; missing
        // extras default to 0.
        topupHost = CallLogFormatter.intToIp(intent.getIntExtra("topupIP", 0));
        topupPort = intent.getIntExtra("topupPort", 0);
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");
        // onBack2 also builds the first screen, so the activity opens on the country step with
        // progress dialog 0 over it while the country list task runs.
        onBack2(null);
        showDialog(0);
        task = new CountryListFetchTask(this).execute(new Void[0]);
    }

    final List getOperatorList(int countryIndex)
    {
        // The map is keyed by the boxed index. The first call for an index stores an empty list,
        // so later callers share and can fill that same list.
        List operators = (List)operatorsByCountry.get(countryIndex);
        if (operators == null)
        {
            operators = new ArrayList();
            operatorsByCountry.put(countryIndex, operators);
        }
        return operators;
    }

    private CountrySelectionListener countrySelectListener = new CountrySelectionListener(this);

    private OperatorSelectionListener operatorSelectListener = new OperatorSelectionListener(this);

    private TopupTypeSelectionListener serviceSelectListener = new TopupTypeSelectionListener(this);

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is always consumed: from step 2 it rebuilds step 1, from step 3 it rebuilds step 2,
        // and from step 1 or -1 it closes the activity. Other keys return false and are not passed
        // to super.
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            result = true;
            switch (currentStep)
            {
            case 2:
                onBack2(null);
                break;
            case 3:
                onBack3(null);
                break;
            default:
                finish();
                break;
            }
        }
        return result;
    }

    final void populateCountrySpinner()
    {
        Spinner spinner = (Spinner)findViewById(R.id.countries);
        spinner.setAdapter(new CountryAdapter(this));
        spinner.setOnItemSelectedListener(countrySelectListener);
        // Preselects the first country whose name matches the saved one, ignoring case; with no
        // match the spinner keeps its default selection.
        String countryName = prefs.getString("country", "");
        int p = 0;
        for (int i = countries.size(); p < i; ++p)
        {
            if (((TopupItem)countries.get(p)).name.equalsIgnoreCase(countryName))
            {
            spinner.setSelection(p);
            break;
            }
        }
    }

    final void populateOperatorSpinner()
    {
        Spinner spinner = (Spinner)findViewById(R.id.operators);
        spinner.setAdapter(new OperatorAdapter(this));
        spinner.setOnItemSelectedListener(operatorSelectListener);
        String operatorName = prefs.getString("operator", "");
        int p = 0;
        for (int i = operators.size(); p < i; ++p)
        {
            if (((TopupItem)operators.get(p)).name.equalsIgnoreCase(operatorName))
            {
            spinner.setSelection(p);
            break;
            }
        }
    }

    final void populateServiceSpinner()
    {
        // services is replaced by the list stored under operatorIndex, so here the map is keyed by
        // the operator index. With operatorIndex -1 it gets an empty list created for that key.
        services = getOperatorList(operatorIndex);
        Spinner spinner = (Spinner)findViewById(R.id.service_type);
        spinner.setAdapter(new TopupTypeAdapter(this));
        spinner.setOnItemSelectedListener(serviceSelectListener);
        String serviceType = prefs.getString("topup_type", "");
        int p = 0;
        for (int i = services.size(); p < i; ++p)
        {
            if (((TopupItem)services.get(p)).name.equalsIgnoreCase(serviceType))
            {
            spinner.setSelection(p);
            break;
            }
        }
    }

    public void onBack2(View target)
    {
        // Rebuilds step 1 from the saved number and amount, so values typed before moving forward
        // reappear. The View parameter is unused, which lets onCreate and onKeyDown pass null.
        setContentView(R.layout.topup1);
        currentStep = 1;
        ((EditText)findViewById(R.id.mobile)).setText(mobileNumber);
        EditText editText = (EditText)findViewById(R.id.amount);
        editText.setText(amount);
        editText.setOnEditorActionListener(new TopupEditorActionListener(this));
        populateCountrySpinner();
    }

    public void onBack3(View target)
    {
        // Rebuilds step 2 without a new fetch, reusing the operator and service lists already
        // held.
        setContentView(R.layout.topup2);
        currentStep = 2;
        ((TextView)findViewById(R.id.mobile)).setText(mobileNumber);
        ((TextView)findViewById(R.id.amount)).setText(amount + " " + currency);



        ((TextView)findViewById(R.id.country)).setText(countryName);
        populateOperatorSpinner();
        populateServiceSpinner();
    }

    public void onCancel(View target)
    {
        finish();
    }

    public void onNext1(View target)
    {
        if (countryIndex != -1)
        {
            inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.amount).getWindowToken(), 0);
            if (countryIndex != -1)
            {
            prefs.edit().putString("country", countryName).commit();
            }
            // The number and amount are read before setContentView replaces the step 1 views they
            // come from.
            mobileNumber = ((EditText)findViewById(R.id.mobile)).getText().toString();
            amount = ((EditText)findViewById(R.id.amount)).getText().toString();
            setContentView(R.layout.topup2);
            currentStep = 2;
            ((TextView)findViewById(R.id.mobile)).setText(mobileNumber);
            ((TextView)findViewById(R.id.amount)).setText(amount + " " + currency);
            ((TextView)findViewById(R.id.country)).setText(countryName);
            // The operator spinners are not filled here; progress dialog 1 covers the screen while
            // the fetch task runs.
            showDialog(1);
            task = new OperatorListFetchTask(this).execute(new Void[0]);
        }
    }

    public void onNext2(View target)
    {
        // An operator is required. The service type is saved only when one is selected, but
        // validation starts either way.
        if (operatorIndex != -1)
        {
            if (operatorIndex != -1)
            {
            prefs.edit().putString("operator", operatorName).commit();
            }
            if (serviceIndex != -1)
            {
            prefs.edit().putString("topup_type", serviceType).commit();
            }
            setContentView(R.layout.topup3);
            currentStep = 3;
            ((TextView)findViewById(R.id.mobile)).setText(mobileNumber);
            ((TextView)findViewById(R.id.amount)).setText(amount + " " + currency);
            ((TextView)findViewById(R.id.country)).setText(countryName);
            ((TextView)findViewById(R.id.operator)).setText(operatorName);
            ((TextView)findViewById(R.id.service_type)).setText(serviceType);
            showDialog(2);
            task = new TopupValidateTask(this).execute(new Void[0]);
        }
    }

    public void onConfirm(View target)
    {
        // Only shows the progress dialog; this method starts no task itself.
        showDialog(4);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Ids 0, 1, 2 and 4 give cancelable, indeterminate progress dialogs, each with its own
        // cancel listener. Id 3 shows requestMessage with an OK button, and any other id returns
        // null.
        Dialog result = null;
        ProgressDialog progressDialog;
        switch (id)
        {
        case 0:
            progressDialog = ProgressDialog.show(this, null, getString(R.string.fetching_country_list), true, true, new TopupCancelListener(this));
            result = progressDialog;
            break;
        case 1:
            progressDialog = ProgressDialog.show(this, null, getString(R.string.fetching_operator_list), true, true, new TopupCancelBack2Listener(this));
            result = progressDialog;
            break;
        case 2:
            progressDialog = ProgressDialog.show(this, null, getString(R.string.validating_request), true, true, new TopupCancelBack3Listener(this));
            result = progressDialog;
            break;
        case 3:
            // The message is fixed when the dialog is first built. Because managed dialogs are
            // cached, a later showDialog(3) reuses the old text unless the dialog was removed.
            result = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.request_invalid).setMessage(requestMessage).setPositiveButton(
                R.string.ok, new TopupClickBack3Listener(this)).setCancelable(true).setOnCancelListener(
                new TopupCancelOperatorBackListener(this)).create();
            break;
        case 4:
            progressDialog = ProgressDialog.show(this, null, getString(R.string.requesting_topup), true, true, new TopupCancelFinishListener(this));
            result = progressDialog;
        }
        return result;
    }

}
