/*
 * Holds one program that a movie can be posted to: id, name, TV/radio kind and day of week, all
 * strings that start as "" rather than null. It is Serializable with a fixed serialVersionUID of
 * 1, so it can travel in Intents and Bundles while the fields stay unchanged.
 */
package jp.co.velsafen.htbapp.bean;

import java.io.Serializable;

/**
 * 動画投稿先の番組1件分
 */
public class MoviePgData implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id = "";          // sys_program_id
    public String name = "";
    public String tv_rd = "";       // テレビ／ラジオの区分
    public String dayofweek = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTv_rd() {
        return tv_rd;
    }

    public void setTv_rd(String tv_rd) {
        this.tv_rd = tv_rd;
    }

    public String getDayofweek() {
        return dayofweek;
    }

    public void setDayofweek(String dayofweek) {
        this.dayofweek = dayofweek;
    }
}
