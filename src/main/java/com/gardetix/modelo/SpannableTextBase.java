/*
 * Keeps a string together with markup objects (spans), each tied to a start offset, an end offset
 * and flags, and answers the lookups of Android's Spanned interface over them. Spans live in two
 * parallel arrays: spans[i] holds the object and spanData[i*3] to spanData[i*3+2] hold its start,
 * end and flags, with spanCount giving how many slots are in use. After construction, setSpan and
 * removeSpan are the only methods that change these arrays, while getSpans, the per-tag getters
 * and nextSpanTransition scan them linearly. Adding, moving and removing a span notify the
 * SpanWatcher spans overlapping the affected range, passing this object as a Spannable; for
 * additions that happens only when the subclass implements Spannable.
 */
package com.gardetix.modelo;

import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;

import java.lang.reflect.Array;

abstract class SpannableTextBase {
    static final Object[] EMPTY_SPANS = new Object[0];
    private int[] spanData;
    private Object[] spans;
    /**
     * Slots at index spanCount and beyond carry no meaning; every scan stops at spanCount.
     */
    private int spanCount;
    private String text;

    /**
     * Copies value's characters from start to end and every span overlapping that range, clamping
     * bounds that stick out and shifting offsets so start becomes 0. For example, with start 4 and
     * end 10, a source span over 2..7 is stored as 0..3.
     */
    SpannableTextBase(CharSequence value, int start, int end) {
        text = (start == 0 && end == value.length()) ?
                value.toString() :
                value.toString().substring(start, end);

        int capacity = ArrayPool.roundUpCount(0);
        spans = new Object[capacity];
        spanData = new int[capacity * 3];

        if (value instanceof Spanned) {
            Spanned spanned = (Spanned) value;

            Object[] srcSpans = spanned.getSpans(start, end, Object.class);

            for (int i = 0; i < srcSpans.length; i++) {
                int spanStart = spanned.getSpanStart(srcSpans[i]);
                int spanEnd = spanned.getSpanEnd(srcSpans[i]);
                int spanFlags = spanned.getSpanFlags(srcSpans[i]);

                if (spanStart < start) spanStart = start;
                if (spanEnd > end) spanEnd = end;

                // Goes through setSpan, so the range and paragraph-boundary checks apply to copied
                // spans too, and a span object that is already stored is updated rather than
                // duplicated.
                setSpan(srcSpans[i], spanStart - start, spanEnd - start, spanFlags);
            }
        }
    }

    /**
     * The checks run in a fixed order, so a range that is wrong in several ways gets the first
     * matching message: end before start, then a bound past the length, then a negative bound. On
     * a length-3 text, (-1, 5) is reported as ending beyond length 3.
     */
    private void checkRange(final String operation, int start, int end) {
        if (end < start) {
            throw new IndexOutOfBoundsException(operation + " " +
                    rangeToString(start, end) + " has end before start");
        }

        int length = length();

        if (start > length || end > length) {
            throw new IndexOutOfBoundsException(operation + " " +
                    rangeToString(start, end) + " ends beyond length " + length);
        }

        if (start < 0 || end < 0) {
            throw new IndexOutOfBoundsException(operation + " " +
                    rangeToString(start, end) + " starts before 0");
        }
    }

    private static String rangeToString(int start, int end) {
        return "(" + start + " ... " + end + ")";
    }

    private void sendSpanAdded(Object what, int start, int end) {
        SpanWatcher[] recip = getSpans(start, end, SpanWatcher.class);
        for (SpanWatcher span : recip) {
            span.onSpanAdded((Spannable) this, what, start, end);
        }
    }

    private void sendSpanChanged(Object what, int s, int e, int st, int en) {
        // Watchers are looked up over the union of the old range s..e and the new range st..en, so
        // one that covers either position hears about the move.
        SpanWatcher[] recip = getSpans(Math.min(s, st), Math.max(e, en), SpanWatcher.class);
        for (SpanWatcher span : recip) {
            span.onSpanChanged((Spannable) this, what, s, e, st, en);
        }
    }

    private void sendSpanRemoved(Object what, int start, int end) {
        SpanWatcher[] recip = getSpans(start, end, SpanWatcher.class);
        for (SpanWatcher span : recip) {
            span.onSpanRemoved((Spannable) this, what, start, end);
        }
    }

    public final char charAt(int i) {
        return text.charAt(i);
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when the other object is a Spanned with the same characters and the same
        // spans, in the order other.getSpans returns them, each with matching start, end and
        // flags.
        if (o instanceof Spanned && toString().equals(o.toString())) {
            Spanned other = (Spanned) o;

            // Check span data
            Object[] otherSpans = other.getSpans(0, other.length(), Object.class);

            if (spanCount == otherSpans.length) {
                for (int i = 0; i < spanCount; ++i) {
                    Object thisSpan = spans[i];
                    Object otherSpan = otherSpans[i];

                    // A span that is this object itself is matched by identity against the other
                    // object, mirroring hashCode, which skips such a span's own hash so that it
                    // does not call itself.
                    if (thisSpan == this) {
                        if (other != otherSpan || getSpanStart(thisSpan) != other.getSpanStart(otherSpan) ||
                                getSpanEnd(thisSpan) != other.getSpanEnd(otherSpan) ||
                                getSpanFlags(thisSpan) != other.getSpanFlags(otherSpan)) {
                            return false;
                        }
                    } else if (!thisSpan.equals(otherSpan) ||
                            getSpanStart(thisSpan) != other.getSpanStart(otherSpan) ||
                            getSpanEnd(thisSpan) != other.getSpanEnd(otherSpan) ||
                            getSpanFlags(thisSpan) != other.getSpanFlags(otherSpan)) {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }

    public void setText(String text) {
        this.text = text;
    }

    public final void getChars(int start, int end, char[] destination, int destinationStart) {
        text.getChars(start, end, destination, destinationStart);
    }

    /**
     * Lookups by tag scan from the last slot down and compare by identity, so an equal but
     * distinct object is not found; a missing tag gives -1 here and in getSpanStart, and 0 from
     * getSpanFlags.
     */
    public int getSpanEnd(Object tag) {
        int count = spanCount;
        Object[] spans = this.spans;
        int[] data = spanData;

        for (int i = count - 1; i >= 0; --i) {
            if (spans[i] == tag) {
                return data[i * 3 + 1];
            }
        }

        return -1;
    }

    public int getSpanFlags(Object tag) {
        int count = spanCount;
        Object[] spans = this.spans;
        int[] data = spanData;

        for (int i = count - 1; i >= 0; --i) {
            if (spans[i] == tag) {
                return data[i * 3 + 2];
            }
        }

        return 0;
    }

    public int getSpanStart(Object tag) {
        int count = spanCount;
        Object[] spans = this.spans;
        int[] data = spanData;

        for (int i = count - 1; i >= 0; --i) {
            if (spans[i] == tag) {
                return data[i * 3];
            }
        }

        return -1;
    }

    /**
     * Collects, in one pass over the slots, every span of the given type that overlaps start..end,
     * moving spans of nonzero priority ahead of those with lower priority.
     */
    public <T> T[] getSpans(int start, int end, Class<T> type) {
        int spanResultCount = 0;
        Object[] spanResults = null;
        Object spanSingleResult = null;

        // Perform a linear search.
        int count = spanCount;
        Object[] spans = this.spans;
        int[] data = spanData;

        for (int i = 0; i < count; ++i) {
            if (type != null && !type.isInstance(spans[i])) {
                continue;
            }

            int spanStart;
            int spanEnd;
            int index = i * 3;

            spanStart = data[index];
            spanEnd = data[index + 1];

            // Overlapping spans are included, but a span that only touches the query at one edge
            // is dropped unless the span or the query is empty. With a span over 2..5, the query
            // 5..8 excludes it, while 5..5 or 0..3 includes it.
            if ((spanStart <= end) && (spanEnd >= start) && ((spanStart == spanEnd) || (start == end) ||
                    ((spanStart != end) && (spanEnd != start)))) {
                if (spanResultCount == 0) {
                    // First result only
                    spanSingleResult = spans[i];
                } else {
                    if (spanResultCount == 1) {
                        // We know now that we are returning multiple spans, create
                        // the array result with all the possible remaining results
                        spanResults = (Object[]) Array.newInstance(type, count - i + 1);
                        spanResults[0] = spanSingleResult;
                    }

                    // Move to the flags entry of this span
                    index += 2;
                    // The priority is bits 16 to 23 of the flags, compared as the masked value.
                    int spanPriority = data[index] & 0xff0000;

                    if (spanPriority == 0) {
                        // Default priority, add to the list
                        spanResults[spanResultCount] = spans[i];
                        spanResultCount++;
                    } else {
                        int j;

                        // Inserts before the first earlier result with strictly lower priority, so
                        // higher priorities come first and equal priorities keep their scan order.
                        for (j = 0; j < spanResultCount; ++j) {
                            int otherPriority = (getSpanFlags(spanResults[j]) & 0xff0000);

                            if (spanPriority > otherPriority) break;
                        }

                        System.arraycopy(spanResults, j, spanResults, j + 1, spanResultCount - j);

                        spanResults[j] = spans[i];
                        spanResultCount++;
                    }
                }
            }
        }

        if (spanResultCount == 0) {
            return ArrayPool.getPooledArray(type);
        }

        // A single match never created spanResults, so it is wrapped in a fresh one-element array.
        if (spanResultCount == 1) {
            Object[] result = (Object[]) Array.newInstance(type, 1);
            result[0] = spanSingleResult;
            return (T[]) result;
        }

        if (spanResultCount == spanResults.length) {
            return (T[]) spanResults;
        } else {
            Object[] result = (Object[]) Array.newInstance(type, spanResultCount);
            System.arraycopy(spanResults, 0, result, 0, spanResultCount);
            return (T[]) result;
        }
    }

    @Override
    public int hashCode() {
        // Mixes the text, the span count and each span's hash, start, end and flags, in slot
        // order, using the multiply-by-31 step; these are the same terms that equals compares.
        int hash = toString().hashCode();
        hash = hash * 31 + spanCount;

        for (int i = 0; i < spanCount; ++i) {
            Object span = spans[i];

            if (span != this) {
                hash = hash * 31 + span.hashCode();
            }

            hash = hash * 31 + getSpanStart(span);
            hash = hash * 31 + getSpanEnd(span);
            hash = hash * 31 + getSpanFlags(span);
        }

        return hash;
    }

    public int length() {
        return text.length();
    }

    /**
     * Returns the nearest span start or end strictly after start and before limit among spans of
     * kind, or limit itself if there is none; a null kind counts every span. With start 3, limit
     * 10 and spans over 1..6 and 4..8, the first span lowers limit to 6 and the second to 4, so 4
     * is returned.
     */
    public int nextSpanTransition(int start, int limit, Class kind) {
        int count = spanCount;
        Object[] spans = this.spans;
        int[] data = spanData;

        if (kind == null) {
            kind = Object.class;
        }

        for (int i = 0; i < count; ++i) {
            int spanStart = data[i * 3];
            int spanEnd = data[i * 3 + 1];

            if (spanStart > start && spanStart < limit && kind.isInstance(spans[i])) {
                limit = spanStart;
            }

            if (spanEnd > start && spanEnd < limit && kind.isInstance(spans[i])) {
                limit = spanEnd;
            }
        }

        return (limit);
    }

    /**
     * Removes the last slot holding this exact object, shifts later slots down one to keep both
     * arrays packed, then notifies watchers with the removed range; an absent object leaves
     * everything unchanged.
     */
    void removeSpan(Object what) {
        int count = spanCount;
        Object[] spans = this.spans;
        int[] data = spanData;

        for (int i = count - 1; i >= 0; --i) {
            if (spans[i] == what) {
                int ostart = data[i * 3];
                int oend = data[i * 3 + 1];

                int c = count - (i + 1);

                System.arraycopy(spans, i + 1, spans, i, c);
                System.arraycopy(data, (i + 1) * 3,
                        data, i * 3, c * 3);

                spanCount--;

                sendSpanRemoved(what, ostart, oend);
                return;
            }
        }
    }

    /**
     * Validates the range, then either moves an existing entry for this exact object or appends a
     * new one, growing both arrays together when needed.
     */
    void setSpan(Object what, int start, int end, int flags) {
        checkRange("setSpan", start, end);

        // A paragraph span must begin and end at 0, at the text length, or just after a newline.
        // In "ab\ncd", start 3 follows the newline and passes, while start 2 follows 'b' and
        // throws.
        if ((flags & Spannable.SPAN_PARAGRAPH) == Spannable.SPAN_PARAGRAPH) {
            if (start != 0 && start != length()) {
                char c = charAt(start - 1);

                if (c != '\n') {
                    throw new RuntimeException(
                            "PARAGRAPH span must start at paragraph boundary"
                                    + " (" + start + " follows " + c + ")");
                }
            }

            if (end != 0 && end != length()) {
                char c = charAt(end - 1);

                if (c != '\n') {
                    throw new RuntimeException(
                            "PARAGRAPH span must end at paragraph boundary"
                                    + " (" + end + " follows " + c + ")");
                }
            }
        }

        int count = spanCount;
        Object[] spans = this.spans;
        int[] data = spanData;

        // Check to see if this tag already exists and set it to the new values
        for (int i = 0; i < count; i++) {
            // Identity comparison: setting the same object again updates its offsets and flags in
            // place and reports both the old and new ranges, without adding a second slot.
            if (spans[i] == what) {
                int ostart, oend;
                int indexStart = i * 3;
                int indexEnd = i * 3 + 1;

                // Grab the old start and end before changing the indexes
                ostart = data[indexStart];
                oend = data[indexEnd];

                data[indexStart] = start;
                data[indexEnd] = end;
                data[i * 3 + 2] = flags;

                sendSpanChanged(what, ostart, oend, start, end);
                return;
            }
        }

        // Grows once the append would leave no free slot after it, so with 4 slots and 3 in use
        // the arrays are replaced before writing; the new arrays keep the one-to-three size ratio.
        if (spanCount + 1 >= spans.length) {
            int newSize = spanCount + 1;
            int pooledSize = ArrayPool.roundUpCount(newSize);

            Object[] newSpans = new Object[pooledSize];
            int[] newSpanData = new int[pooledSize * 3];

            System.arraycopy(spans, 0, newSpans, 0, spanCount);
            System.arraycopy(data, 0, newSpanData, 0, spanCount * 3);

            spans = newSpans;
            data = newSpanData;

            this.spans = newSpans;
            this.spanData = newSpanData;
        }

        spans[spanCount] = what;
        data[spanCount * 3] = start;
        data[spanCount * 3 + 1] = end;
        data[spanCount * 3 + 2] = flags;

        spanCount++;

        // Only additions check for Spannable before notifying.
        if (this instanceof Spannable) {
            sendSpanAdded(what, start, end);
        }
    }

    @Override
    public final String toString() {
        return text;
    }
}
