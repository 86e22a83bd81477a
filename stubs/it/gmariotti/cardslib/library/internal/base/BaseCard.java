/*
 * Stand-in for the cards library's BaseCard, which can't be had here: an id and a title.
 */
package it.gmariotti.cardslib.library.internal.base;

import android.content.Context;

public class BaseCard {
    protected Context mContext;
    protected String mId;
    protected String mTitle;

    public BaseCard(Context context) {
        mContext = context;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
