/*
 * Pairs two strings, exposing the first as the key and the second as the value.
 */
package jp.co.velsafen.htbapp.adapter;

import android.util.Pair;

public class KeyValuePair extends Pair<String, String> {
    public KeyValuePair(String key, String value) {
        super(key, value);
    }

    public String getKey(){
        return this.first;
    }

    public String getValue(){
        return this.second;
    }
}
