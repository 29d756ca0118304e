// Stand-in for the Marvell EZConnect transmitter (not served by any registry): only the members
// ACDeviceActivator calls. An AsyncTask, so execute() and cancel() behave; it sends nothing.
package com.MARVELL;

import android.os.AsyncTask;

public class xmitterTask extends AsyncTask<String, Void, Void> {
    public int passCRC;
    public byte[] passphrase;
    public int passLen;
    public String ssid;
    public int ssidLen;
    public int ssidCRC;
    public char[] mac;
    public char[] preamble;

    public void resetStateMachine() {
    }

    @Override
    protected Void doInBackground(String... params) {
        return null;
    }
}
