/*
 * Attaches a TextWatcher to an EditText. After each edit it regroups the digits with commas every
 * three places from the right and puts the cursor back on the same digit. The static
 * formatWithSeparators applies the same grouping to any string and places a minus sign after the
 * digits.
 */
package com.quatalor.app.widgets;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.quatalor.app.util.StringUtils;

public class ThousandsSeparatorWatcher
{

    private TextWatcher watcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after){

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count){

        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            // Reads the text from the EditText rather than from the editable parameter.
            String str = editText.getText().toString();
            int cursor = editText.getSelectionStart();

            // Cursor position among digits only, ignoring existing commas
            String preStr = str.substring(0, cursor);
            int commasBeforeCursor = preStr.length() - preStr.replace(",", "").length();
            // The cursor now counts digits only. Example: in "1,234" with the cursor at 5 (the
            // end), one comma comes before it, so it becomes 4.
            cursor -= commasBeforeCursor;

            str = str.replace(",", "");

            // Shift the cursor by the number of commas that will precede it after regrouping
            int postCursor = (str.length() - cursor) % 3;
            // Example: digits "12345" with the cursor at 4. (5-4)%3 is 1, so postCursor is 1+4-1=4
            // and the cursor moves by 4/3=1 to 5. In "12,345" that is just after the 4. With the
            // cursor at 0, postCursor can be -1; Java's truncating division gives -1/3=0, so the
            // cursor stays at 0.
            postCursor += cursor;
            postCursor--;

            cursor += (postCursor) / 3;

            StringBuilder builder = new StringBuilder();
            // Three digits at a time are peeled off the right, each preceded by a comma, until 1
            // to 3 digits remain for the front. Example: "1234567" becomes "1,234,567", and an
            // empty string stays empty.
            for (; ; )
            {
                if (str.length() > 3)
                {
                    builder.insert(0, str.substring(str.length() - 3)).insert(0, ",");
                    str = str.substring(0, str.length() - 3);
                } else
                {
                    builder.insert(0, str);
                    break;
                }
            }

            // The text is set only when the grouping changed. The watcher is removed around
            // setText so that setText does not re-enter afterTextChanged.
            if(!builder.toString().equals(editable.toString()))
            {
                editText.removeTextChangedListener(watcher);
                editText.setText(builder.toString());
                editText.setSelection(cursor);
                editText.addTextChangedListener(watcher);
            }
        }
    };

    private EditText editText;

    public ThousandsSeparatorWatcher(EditText editText)
    {
        this.editText = editText;
        editText.addTextChangedListener(watcher);
    }

    public static String formatWithSeparators(String str)
    {
        // Null or empty input gives "0".
        if(StringUtils.isEmpty(str))
            return "0";

        str = str.replace(",", "");

        // A '-' anywhere marks the value negative, and every '-' is removed. Example: "-1234"
        // becomes "1,234-".
        boolean negative = str.contains("-");
        str = str.replace("-", "");

        StringBuilder builder = new StringBuilder();
        for (; ; )
        {
            if (str.length() > 3)
            {
                builder.insert(0, str.substring(str.length() - 3)).insert(0, ",");
                str = str.substring(0, str.length() - 3);
            } else
            {
                builder.insert(0, str);
                break;
            }
        }

        // The minus sign is placed after the digits
        if(negative)
            builder.insert(builder.length(), '-');

        return builder.toString();
    }

}
