/*
 * Part of the pen stand-in (registered in robolectric.properties): Robolectric's Bluetooth adapter, but with the
 * pen's headset proxy held as on a phone. Robolectric hands every getProfileProxy caller the one headset that
 * PenStandIn registers, and its closeProfileProxy takes that headset from the adapter and tells every caller it is
 * gone. On a phone each caller holds a proxy of its own, and closing one touches no other; so here closing the
 * headset proxy only counts the caller off, and a later getProfileProxy still answers with the pen's headset.
 */
package com.caltadex.jwdsvr268.pen;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowPenBluetoothAdapter extends ShadowBluetoothAdapter {
    private int headsetHolders;

    @Implementation
    @Override
    protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        boolean answered = super.getProfileProxy(context, listener, profile);
        if (answered && profile == BluetoothProfile.HEADSET) {
            headsetHolders++;
        }
        return answered;
    }

    @Implementation
    @Override
    protected void closeProfileProxy(int profile, BluetoothProfile proxy) {
        if (profile == BluetoothProfile.HEADSET && proxy != null && hasActiveProfileProxy(profile)) {
            headsetHolders--;
        } else {
            super.closeProfileProxy(profile, proxy);
        }
    }

    /** The callers that got the headset proxy and have not closed it yet. */
    public int headsetHolders() {
        return headsetHolders;
    }
}
