/*
 * Turns an error code produced by ApiClient into a localized string resource. Unknown codes,
 * including SOMETHING_WRONG, fall back to the network error text.
 */
package com.zalvabex.anime_berserk.b;

import android.content.Context;

import com.zalvabex.anime_berserk.R;

public class ErrorMessages {
    /**
     * Static, so it holds the message from the latest call across all callers.
     */
    static String lastMessage = "";

    public static String getErrorMessage(Context context, String errorCode) {
        // A null errorCode throws NullPointerException, because a switch on a String calls
        // hashCode on it.
        switch (errorCode) {
            case "TIME_OUT_ERROR":
                lastMessage = context.getString(R.string.TIME_OUT_ERROR);
                break;
            case "NO_CONNECTION_ERROR":
                lastMessage = context.getString(R.string.NO_CONNECTION_ERROR);
                break;
            case "AUTH_FAILURE_ERROR":
                lastMessage = context.getString(R.string.AUTH_FAILURE_ERROR);
                break;
            case "SERVER_ERROR":
                lastMessage = context.getString(R.string.SERVER_ERROR);
                break;
            case "NETWORK_ERROR":
                lastMessage = context.getString(R.string.NETWORK_ERROR);
                break;
            case "PARSE_ERROR":
                lastMessage = context.getString(R.string.PARSE_ERROR);
                break;
            default:
                lastMessage = context.getString(R.string.NETWORK_ERROR);
                break;
        }
        return lastMessage;
    }
}
