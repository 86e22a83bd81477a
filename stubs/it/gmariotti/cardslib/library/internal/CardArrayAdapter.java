/*
 * Stand-in for the cards library's CardArrayAdapter, which can't be had here. It draws each card as
 * its header's title, its own title, and a button that opens the header's popup menu and hands the
 * picked item to the header's listener.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

public class CardArrayAdapter extends android.widget.ArrayAdapter<Card> {

    public CardArrayAdapter(Context context, List<Card> cards) {
        super(context, 0, cards);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Card card = getItem(position);
        final CardHeader header = card.getCardHeader();
        LinearLayout row = new LinearLayout(getContext());
        row.setPadding(32, 16, 16, 16);
        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView title = new TextView(getContext());
        title.setTypeface(Typeface.DEFAULT_BOLD);
        texts.addView(title);
        TextView text = new TextView(getContext());
        text.setText(card.getTitle());
        texts.addView(text);
        if (header != null) {
            title.setText(header.getTitle());
            if (header.getPopupMenu() != 0) {
                final Button menuButton = new Button(getContext());
                menuButton.setText("菜单");
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(getContext(), menuButton);
                        popup.inflate(header.getPopupMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (header.getPopupMenuListener() != null) {
                                    header.getPopupMenuListener().onMenuItemClick(card, item);
                                }
                                return true;
                            }
                        });
                        popup.show();
                    }
                });
                row.addView(menuButton);
            }
        }
        return row;
    }
}
