// Stand-in for the Google Play services app that GoogleApiAvailability asks for (this host has
// none): it reports the services present, so that the calendar client goes on to the stand-in
// sign-in (StandInAccountCredential) and the stand-in Calendar server. Everything else is the
// served GoogleApiAvailability.
package com.google.android.gms.common;

import android.content.Context;

public class StandInApiAvailability extends GoogleApiAvailability {

    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
