/*
 * Carries one notice shown as a ticker on the top screen: its id, message, link target, thumbnail
 * file name and all-thumbnail flag. Each field is a String that starts as "", so readers need no
 * null checks unless a setter stores null. Fields are public and also have plain getters and
 * setters, and Serializable lets an instance be passed between screens.
 */
package jp.co.velsafen.htbapp.bean;

import java.io.Serializable;

/**
 * トップ画面のテロップ1件分（お知らせ配信）
 */
public class TelopData implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id = "";          // info_id
    public String message = "";
    public String linkUrl = "";     // link_url
    public String thumbFile = "";   // thumb_file
    public String allthumb = "";    // is_allthumb ("1" = 全面サムネイル)

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getThumbFile() {
        return thumbFile;
    }

    public void setThumbFile(String thumbFile) {
        this.thumbFile = thumbFile;
    }

    public String getAllthumb() {
        return allthumb;
    }

    public void setAllthumb(String allthumb) {
        this.allthumb = allthumb;
    }
}
