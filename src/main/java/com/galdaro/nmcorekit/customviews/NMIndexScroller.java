package com.galdaro.nmcorekit.customviews;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * The section bar of an NMListView: draws the callback's section letters down the right edge and,
 * on a touch or drag over them, scrolls the list to the touched section.
 */
public class NMIndexScroller {

    public interface NMIndexScrollerCallback {
        /**
         * The section letters now (null or empty while there is no data).
         */
        String[] getSections(NMListView listview);

        /**
         * The row (header views not counted) where the section starts, or a negative value for
         * none.
         */
        int getPositionForSection(NMListView listview, int section);
    }

    private final NMListView listView;
    private final NMIndexScrollerCallback callback;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private boolean touching;

    public NMIndexScroller(NMListView listView, NMIndexScrollerCallback callback) {
        this.listView = listView;
        this.callback = callback;
        density = listView.getContext().getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void onSizeChanged(int w, int h) {
        float margin = 4 * density;
        bar.set(w - margin - 20 * density, margin, w - margin, h - margin);
    }

    public void draw(Canvas canvas) {
        String[] sections = callback.getSections(listView);
        if (sections == null || sections.length == 0 || bar.height() <= 0) {
            return;
        }
        if (touching) {
            paint.setColor(0x40000000);
            canvas.drawRoundRect(bar, 5 * density, 5 * density, paint);
        }
        float cell = bar.height() / sections.length;
        paint.setColor(touching ? Color.WHITE : Color.DKGRAY);
        paint.setTextSize(Math.min(cell * 0.8f, 12 * density));
        for (int i = 0; i < sections.length; i++) {
            float baseline = bar.top + cell * i + (cell - paint.ascent() - paint.descent()) / 2;
            canvas.drawText(sections[i], bar.centerX(), baseline, paint);
        }
    }

    /**
     * True when the event was on (or is a drag that began on) the bar.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (bar.contains(ev.getX(), ev.getY()) && hasSections()) {
                    touching = true;
                    scrollTo(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    scrollTo(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touching) {
                    touching = false;
                    listView.invalidate();
                    return true;
                }
                break;
        }
        return false;
    }

    private boolean hasSections() {
        String[] sections = callback.getSections(listView);
        return sections != null && sections.length > 0;
    }

    private void scrollTo(float y) {
        String[] sections = callback.getSections(listView);
        if (sections == null || sections.length == 0) {
            return;
        }
        int section = (int) ((y - bar.top) / bar.height() * sections.length);
        section = Math.max(0, Math.min(sections.length - 1, section));
        int position = callback.getPositionForSection(listView, section);
        if (position >= 0) {
            listView.setSelection(position + listView.getHeaderViewsCount());
        }
        listView.invalidate();
    }
}
