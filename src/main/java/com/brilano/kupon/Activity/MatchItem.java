/*
 * Holds one match row's thirteen values as public strings that the constructor stores unchanged
 * and in parameter order. Nothing is parsed, checked or defaulted, so a null argument stays null.
 * All the parameters are Strings passed by position, so swapping two of them, such as home and
 * away, still compiles.
 */
package com.brilano.kupon.Activity;

/**
 * Match row in the main list; every value is shown as the string received, and its description
 * is the row's only child.
 */
class MatchItem {
     public String home, away, type, code, odds, rate, date, time, tip, status, member, description, flag;

    public MatchItem(String home,String away,String type,String code,String odds,String rate,String date,
                     String time,String tip,String status,String member,String description,String flag) {
        super();
        this.home = home;
        this.away = away;
        this.type = type;
        this.code = code;
        this.odds = odds;
        this.rate = rate;
        this.date = date;
        this.time = time;
        this.tip = tip;
        this.status = status;
        this.member = member;
        this.description = description;
        this.flag = flag;
    }
}
