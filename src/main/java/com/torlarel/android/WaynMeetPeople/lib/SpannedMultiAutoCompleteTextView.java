/*
 * A MultiAutoCompleteTextView that treats each SpannableContactSpan as a single unit.
 * onSelectionChanged moves a collapsed caret that lands inside a span to the span's start or end.
 * A wrapped InputConnection makes one delete key press remove a whole span. previousPosition
 * remembers the last caret position so the direction of movement can be told. selectionRecurrence
 * marks that the next selection change comes from this class's own setSelection call.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.MultiAutoCompleteTextView;

// This class is needed to manage the MultiAutoCompleteTextView with the spans so to perform autocomplete and selection on spans correctly
public class SpannedMultiAutoCompleteTextView extends MultiAutoCompleteTextView {

    /**
     * The caret position after the last handled change; it is compared with the new position to
     * find the direction of movement.
     */
    private int previousPosition = 0;
    private boolean selectionRecurrence = false;

    public SpannedMultiAutoCompleteTextView(Context context) {
        super(context);
    }

    public SpannedMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpannedMultiAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs, defStyle);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        if (selectionRecurrence) { // To avoid this function to be called again (only for spans set with setSelection)
            selectionRecurrence=false;
            // After our own jump, for example to a span end at 12, the jump target becomes the
            // reference position.
            previousPosition=selEnd;
        } else {
            int selectionToSet = -1;
            Editable buffer = getText();
            SpannableContact.SpannableContactSpan[] spans = buffer.getSpans(selStart, selEnd, SpannableContact.SpannableContactSpan.class);
            if (spans.length>0) {
                if (selStart == selEnd) {
                    SpannableContact.SpannableContactSpan span = spans[0];
                    // With a span at [4,10): moving from 5 to 6 gives +1 and jumps to 10, while
                    // moving from 9 to 8 gives -1 and jumps to 4. A tap from 20 to 7 gives -13 and
                    // goes to the span end, 10.
                    int carretOffset = selStart-previousPosition;
                    if (Math.abs(carretOffset) > 1) { // change selection on span when user clicks on it
                        selectionToSet = buffer.getSpanEnd(span);
                    } else if (carretOffset > 0) { // user is moving right: offset the caret to the right
                        selectionToSet=buffer.getSpanEnd(span);
                    } else if (carretOffset < 0) { // user is moving left: offset the caret to the left
                        selectionToSet=buffer.getSpanStart(span);
                    }
                    // Set before setSelection, so the nested onSelectionChanged call it causes
                    // takes the first branch and does not adjust again.
                    selectionRecurrence = true;
                    if (selectionToSet>=0) setSelection(selectionToSet);
                } else {
                    // Range selections are left as they are; only the end is remembered.
                    selectionToSet = selEnd;
                }
            } else {
                selectionToSet = selEnd;
            }
            previousPosition = selectionToSet;
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Wraps the framework's connection so that delete key events pass through
        // DeleteItemInputConnection first.
        return new DeleteItemInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    private class DeleteItemInputConnection extends InputConnectionWrapper {

        public DeleteItemInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only the key-down of the delete key is handled; key-up and every other key pass
            // straight through.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    &&
                    event.getKeyCode() == KeyEvent.KEYCODE_DEL)
            {
                // Delete spans correctly
                Editable buffer = getText();
                // Looks for spans touching the current selection and uses only the first one
                // found.
                SpannableContact.SpannableContactSpan[] spans = buffer.getSpans(getSelectionStart(), getSelectionEnd(), SpannableContact.SpannableContactSpan.class);
                if (spans.length > 0) {
                    SpannableContact.SpannableContactSpan span = spans[0];
                    // Acts only when the caret is past the span start. At the start itself, the
                    // normal delete runs on the text before the span.
                    if (getSelectionEnd() > buffer.getSpanStart(span)) {
                        // The text is removed before the span. The method then returns false
                        // without forwarding the event, so no extra character is deleted.
                        buffer.replace(buffer.getSpanStart(span), buffer.getSpanEnd(span), "");
                        buffer.removeSpan(span);
                        return false;
                    }
                }
            }
            return super.sendKeyEvent(event);
        }
    }
}
