/*
 * Holds one section header's title and total odds text for the match list.
 */
package com.brilano.kupon.Activity;

class SectionItem {
     public String title, totalOdds;

    public SectionItem(String title,String odds) {
        super();
        this.title = title;
        this.totalOdds = odds;
    }
}
