/*
 * One scheduled notification in the list that PushService stores with Java serialization.
 */
package com.lanlalix.service;

import java.io.Serializable;

class pushinfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String context;
    /**
     * Once: ms after addTime; daily: ms into the local day; weekly: day * 1000000 + seconds into
     * the local day.
     */
    public long time;
    public long addTime;        //添加时间
    public int type; // 0 once 1 repeat day 2 repeat week
    public long lastTime;       //上一次推送的时间。

    @Override
    public String toString() {
        return "pushinfo[" + id + "," + context + "," + time + "," + addTime + "]";
    }
}
