/*
 * Holds one id and display name parsed from an id-name reply attribute.
 */
package com.elvalio.itelmobiledialer.dialer;

final class TopupItem {

    TopupItem(TopupAcitivty activity) {
        this.activity = activity;
    }
    
    final TopupAcitivty activity;
    public int itemId;

    public String name;
}
