/*
 * Inserts pasted or dropped clip content into an editable TextView, and hands input-method
 * payloads back for default handling. Otherwise each clip item becomes text: the first replaces
 * the selection, and each later one goes after the cursor on a new line.
 */
package content;

import android.content.ClipData;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Objects;

import android.view.ContentInfo;
import android.view.OnReceiveContentListener;

public final class ContentReceiver implements OnReceiveContentListener {
    @Override
    public ContentInfo onReceiveContent(View view, ContentInfo payload) {
        if (Log.isLoggable("ReceiveContent", Log.DEBUG)) {
            Objects.toString(payload);
        }

        // payloads from source 2 are handed back unhandled
        if (payload.getSource() == ContentInfo.SOURCE_INPUT_METHOD) {
            // Returning the payload leaves all of it to the platform's default handling.
            return payload;
        }
        ClipData clip = payload.getClip();
        int flags = payload.getFlags();
        // The view must be a TextView whose text is Editable, or these casts throw.
        TextView textView = (TextView) view;
        Editable editable = (Editable) textView.getText();
        Context context = textView.getContext();
        boolean didFirst = false;
        int itemCount = clip.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            ClipData.Item item = clip.getItemAt(i);
            CharSequence itemText;
            // flag 1: insert as plain text without styling
            if ((flags & ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT) != 0) {
                itemText = item.coerceToText(context);
                if (itemText instanceof Spanned) {
                    itemText = itemText.toString();
                }
            } else {
                itemText = item.coerceToStyledText(context);
            }
            if (itemText == null) continue;
            if (!didFirst) {
                int selStart = Selection.getSelectionStart(editable);
                int selEnd = Selection.getSelectionEnd(editable);
                // Orders and clamps the selection: selStart 5 and selEnd 2 give the range 2 to 5,
                // and -1 for no selection becomes 0.
                int startOffset = Math.max(0, Math.min(selStart, selEnd));
                int endOffset = Math.max(0, Math.max(selStart, selEnd));
                Selection.setSelection(editable, endOffset);
                editable.replace(startOffset, endOffset, itemText);
                didFirst = true;
            } else {
                // Each insert at the cursor moves it past the new text, so items "a" and "b"
                // pasted into an empty field give "a", a newline, then "b".
                editable.insert(Selection.getSelectionEnd(editable), "\n");
                editable.insert(Selection.getSelectionEnd(editable), itemText);
            }
        }
        // Null tells the platform that nothing is left for default handling.
        return null;
    }
}
