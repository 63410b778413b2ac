package com.belrozo.videobox.util;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/** Actions on content tapped in a chat's threads. */
public class ThreadActionHelper {
    /** Opens the dialer with the number filled in. */
    public void onClickPhoneNumber(Fragment fragment, String number) {
        if (fragment.getContext() != null && number != null && !number.isEmpty()) {
            fragment.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))));
        }
    }
}
