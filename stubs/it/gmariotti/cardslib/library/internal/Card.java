/*
 * Stand-in for the cards library's Card, which can't be had here: a title under a header.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

import it.gmariotti.cardslib.library.internal.base.BaseCard;

public class Card extends BaseCard {
    private CardHeader mCardHeader;

    public Card(Context context) {
        super(context);
    }

    public void addCardHeader(CardHeader cardHeader) {
        mCardHeader = cardHeader;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }
}
