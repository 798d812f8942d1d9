package com.elvalio.itelmobiledialer.dialer;

final class TopupItem {

    private TopupItem(TopupAcitivty topupactivity) {
        activity = topupactivity;
    }

    TopupItem(TopupAcitivty topupactivity, byte paramByte) {
        this(topupactivity);
    }
    
    final TopupAcitivty activity;
    public int itemId;

    public String name;
}
