package com.torlabex.app;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds the two lists — starred shortcuts (chips) and your score cards — from
 * PriorityWidget's snapshot. Rows are pre-stacked three chips / two cards to a row
 * so the scroll list shows a whole number of lines, and the header is one of the rows
 * so it scrolls with the cards.
 */
public class PriorityWidgetService extends RemoteViewsService {

    /**
     * Changing either count means changing the matching row layout's slots and the CHIP or CARD
     * table with it, since the loops index those tables by slot.
     */
    private static final int PER_CHIP_ROW = 3;   // chips per starred row (one line)
    private static final int PER_CARD_ROW = 2;   // cards per score row   (one line)

    /**
     * Row kinds. getViewTypeCount must equal the number of distinct row layouts these map to.
     */
    private static final int HEAD = 0;           // starred-shortcuts header (its own row, so it scrolls)
    private static final int CHIPS = 1;          // a row of up to three starred shortcuts
    private static final int CARDS = 2;          // a row of up to two score cards

    // Card slots: [root, bar, icon, label, value, sub].
    private static final int[][] CARD = {
        {R.id.pw_k0, R.id.pw_k0_bar, R.id.pw_k0_icon, R.id.pw_k0_label, R.id.pw_k0_value, R.id.pw_k0_sub},
        {R.id.pw_k1, R.id.pw_k1_bar, R.id.pw_k1_icon, R.id.pw_k1_label, R.id.pw_k1_value, R.id.pw_k1_sub},
    };

    // Chip slots: [root, icon, label].
    private static final int[][] CHIP = {
        {R.id.pw_c0, R.id.pw_c0_icon, R.id.pw_c0_label},
        {R.id.pw_c1, R.id.pw_c1_icon, R.id.pw_c1_label},
        {R.id.pw_c2, R.id.pw_c2_icon, R.id.pw_c2_label},
    };

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory keeps the application context, so it does not hold on to the service after
        // this call.
        return new Factory(getApplicationContext());
    }

    /** What a row shows, and where it starts: a header, a chip row, or a card row. */
    private static final class Row {
        final int kind;
        final int from;

        Row(int kind, int from) {
            this.kind = kind;
            this.from = from;
        }
    }

    private static final class Factory implements RemoteViewsFactory {

        private final Context context;
        private final List<Row> rows = new ArrayList<>();
        private PriorityWidget.Model model = new PriorityWidget.Model();

        Factory(Context ctx) {
            context = ctx;
        }

        @Override
        public void onCreate() {
            load();
        }

        @Override
        public void onDataSetChanged() {
            load();
        }

        @Override
        public void onDestroy() {
            rows.clear();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // One view type per row layout: head, chips and cards.
            return 3;
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions and do not survive a reload, which hasStableIds reports.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Read the model, then stack it into rows. One row carries the starred header,
         * chips pack three to a row under it, and the cards follow two to a row.
         */
        private void load() {
            // Rows are rebuilt from scratch on every load, so no row from an older model survives.
            model = PriorityWidget.model(context);
            rows.clear();
            // The header shows unless the preference hides it — and when starred shortcuts are not
            // forced on, it also hides whenever there are no cards to show, so an empty state never
            // leaves a hollow bar floating over the list.
            if (model.starred == PriorityWidget.STARRED_OFF
                || (model.starred != PriorityWidget.STARRED_LIST && model.cards.isEmpty())) {
                // hidden
            } else {
                rows.add(new Row(HEAD, 0));
                // Chip rows start at 0, 3, 6 and so on: seven stars give three chip rows, the last
                // holding one. Chips appear only when the header does.
                for (int i = 0; i < model.stars.size(); i += PER_CHIP_ROW) {
                    rows.add(new Row(CHIPS, i));
                }
            }
            // Cards follow whether or not the header shows. Five cards start rows at 0, 2 and 4.
            for (int i = 0; i < model.cards.size(); i += PER_CARD_ROW) {
                rows.add(new Row(CARDS, i));
            }
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // A position past the list, such as a stale request after a reload shrank it, gets a
            // bare header layout instead of an exception from rows.get.
            if (position >= rows.size()) {
                return new RemoteViews(context.getPackageName(), R.layout.widget_priority_row_head);
            }
            Row row = rows.get(position);
            if (row.kind == HEAD) {
                return head();
            }
            if (row.kind == CHIPS) {
                return chips(row.from);
            }
            return cards(row.from);
        }

        /** The starred-shortcuts header as one row — it scrolls with the cards. */
        private RemoteViews head() {
            RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_priority_row_head);
            boolean none = model.stars.isEmpty();
            // Shown only when there are no stars, and otherwise takes no space.
            v.setViewVisibility(R.id.pw_empty, none ? View.VISIBLE : View.GONE);
            if (none) {
                // With no starred shortcuts, say why the header is empty.
                v.setTextViewText(R.id.pw_empty, context.getString(
                    model.starred == PriorityWidget.STARRED_NONE ? R.string.priority_widget_starred_later : R.string.priority_widget_no_starred
                ));
            }
            return v;
        }

        /**
         * Up to three starred shortcuts in one row. A slot past the end of the list is hidden
         * and gets no tap target.
         */
        private RemoteViews chips(int from) {
            RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_priority_row_chips);
            for (int k = 0; k < PER_CHIP_ROW; k++) {
                int[] ids = CHIP[k];
                int i = from + k;
                if (i >= model.stars.size()) {
                    // Each row is a fresh RemoteViews, but the launcher may apply it to a reused
                    // view, so a slot's visibility is set either way.
                    v.setViewVisibility(ids[0], View.INVISIBLE);
                    continue;
                }
                v.setViewVisibility(ids[0], View.VISIBLE);
                PriorityWidget.Star s = model.stars.get(i);
                v.setTextViewText(ids[2], s.label);
                v.setImageViewResource(ids[1], PriorityWidget.navIconOf(context, s.icon));
                // Chip icons are drawn in the muted colour.
                PriorityWidget.tint(context, v, ids[1], R.color.widget_muted);
                // A chip is only an icon and a word, so the section says the rest: two entries
                // with the same label stop reading as one, and a screen reader hears where the tap goes.
                v.setContentDescription(ids[0], s.section.isEmpty() ? s.label : s.label + ", " + s.section);
                // The fill-in merges into the list's pending intent template, and the extra
                // carries the page to open.
                v.setOnClickFillInIntent(ids[0], new Intent().putExtra(PriorityWidget.EXTRA_OPEN_PATH, s.href));
            }
            return v;
        }

        /**
         * Up to two score cards in one row. A blank slot keeps its pixels (INVISIBLE), so the
         * incomplete last row keeps the same layout as the full ones.
         */
        private RemoteViews cards(int from) {
            RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_priority_row_cards);
            for (int k = 0; k < PER_CARD_ROW; k++) {
                int[] ids = CARD[k];
                int i = from + k;
                if (i >= model.cards.size()) {
                    v.setViewVisibility(ids[0], View.INVISIBLE);
                    continue;
                }
                v.setViewVisibility(ids[0], View.VISIBLE);
                PriorityWidget.Card c = model.cards.get(i);
                // Red cards get the alert background.
                boolean alert = c.color == R.color.widget_red;
                v.setInt(ids[0], "setBackgroundResource", alert
                    ? R.drawable.widget_prio_card_bad
                    : R.drawable.widget_prio_card
                );
                // The glance side: a full-height band coloured by the value,
                // so a row of cards reads 'two red one green' before any word is read.
                v.setInt(ids[1], "setBackgroundResource", PriorityWidget.barOf(c.color));
                v.setImageViewResource(ids[2], PriorityWidget.iconOf(c.tile.key));
                // The icon's background and ink both follow the card's colour.
                v.setInt(ids[2], "setBackgroundResource", PriorityWidget.iconBgOf(c.color));
                PriorityWidget.tint(context, v, ids[2], PriorityWidget.iconInkOf(c.color));
                v.setTextViewText(ids[3], c.tile.label);
                // The big line is the number, and a unit rides behind it smaller and fainter.
                SpannableStringBuilder value = new SpannableStringBuilder(c.value);
                if (c.suffix != null) {
                    // For example, value "12" with suffix "%" gives at = 2, and both spans cover
                    // index 2 to 3, so only the suffix shrinks and fades. EXCLUSIVE_EXCLUSIVE
                    // keeps text added at either edge outside the spans.
                    int at = value.length();
                    value.append(c.suffix);
                    value.setSpan(
                        new RelativeSizeSpan(0.45f),
                        at, value.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    value.setSpan(
                        new ForegroundColorSpan(context.getColor(R.color.widget_muted)),
                        at, value.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                }
                v.setTextViewText(ids[4], value);
                // Muted, green, amber and red values keep their colour; everything else uses the text colour.
                int ink = R.color.widget_text;
                if (c.color == R.color.widget_muted) {
                    ink = R.color.widget_muted;
                } else if (c.color == R.color.widget_green || c.color == R.color.widget_amber || alert) {
                    ink = c.color;
                }
                PriorityWidget.setColor(context, v, ids[4], ink);
                v.setTextViewText(ids[5], c.sub);
                // Cards without a path get no fill-in, so a tap on them does not open a page.
                if (c.path != null) {
                    v.setOnClickFillInIntent(ids[0], new Intent().putExtra(PriorityWidget.EXTRA_OPEN_PATH, c.path));
                }
            }
            return v;
        }
    }
}
