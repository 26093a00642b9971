/*
 * Receives a fetch outcome: the JSON body, or an error code with hasError set.
 */
package com.zalvabex.anime_berserk.b;

public interface ApiCallback {
    void onResult(String json, boolean hasError);
}
