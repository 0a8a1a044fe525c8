/*
 * Runs one of two actions for a single address on an activity. Mode 0 cancels the pending setup
 * for that address through SmsFacade, and any other mode opens ListActivity with the address and
 * the "new" extra set to true.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.content.Intent;

import app.features.SmsFacade;

public final class OpenAddressRunnable implements Runnable {
    public final String address;
    public final int mode;

    public final Activity activity;

    public OpenAddressRunnable(Activity activiy, String address, int mode) {
        this.mode = mode;
        this.activity = activiy;
        this.address = address;
    }
    @Override
    public final void run() {
        int mode = this.mode;
        String address = this.address;
        Activity activity = this.activity;
        switch (mode){
            case 0:{
                SmsFacade.cancelSetup(activity, address);
            }
            break;
            default:{
                activity.startActivity(new Intent(activity, ListActivity.class).putExtra("address", address).putExtra("new", true));
            }
            break;
        }

    }
}
