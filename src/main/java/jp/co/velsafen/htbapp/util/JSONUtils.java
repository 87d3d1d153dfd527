package jp.co.velsafen.htbapp.util;

import org.json.JSONObject;

public class JSONUtils {
    /**
     * null値対応のJSONObject#optStringメソッド
     * @param jsonObject JSONObjectインスタンス
     * @param key 取り出すキー
     * @return 文字列
     */
    public static String optString(JSONObject jsonObject, String key) {
        // A missing key or a JSON null both yield null here, not the empty string that
        // JSONObject#optString returns.
        String data = null;
        if (jsonObject.isNull(key) == false) {
            data = jsonObject.optString(key);
        }
        return data;
    }

    /**
     * null値対応のJSONObject#optStringメソッド
     * @param jsonObject JSONObjectインスタンス
     * @param key 取り出すキー
     * @param default_value 未取得時の指定デフォルト値
     * @return 文字列
     */
    public static String optString(JSONObject jsonObject, String key,String default_value) {
        String data = default_value;
        // Missing or JSON-null keys fall back to default_value.
        if (jsonObject.isNull(key) == false) {
            data = jsonObject.optString(key, default_value);
        }
        return data;
    }
}
