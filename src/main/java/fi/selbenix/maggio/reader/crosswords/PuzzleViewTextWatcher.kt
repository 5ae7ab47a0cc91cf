package fi.selbenix.maggio.reader.crosswords

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import java.lang.ref.WeakReference

class PuzzleViewTextWatcher(edit: AppCompatEditText, private val textChangedCallback: (String) -> Unit) : TextWatcher {

    private val editText = WeakReference(edit)

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    /**
     * Changes while the field lacks focus, such as text set programmatically, are ignored.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        editText.get()?.let {
            if (!it.hasFocus()) {
                return
            }
        }
        if (s == null) return
        // Input should always be one char long so this means
        // that the user has added a new char and we should
        // just take the last char and show that. The watcher
        // is detached while the text is replaced so the
        // replacement doesn't call back into it.
        if (s.length >= 2) {
            editText.get()?.removeTextChangedListener(this)
            editText.get()?.let {
                it.setText(s.toString().substring(s.length - 1, s.length))
            }
            editText.get()?.setSelection(1)
            editText.get()?.addTextChangedListener(this)
        }
        // Reports the full field text after any trimming, which may be empty after a deletion.
        textChangedCallback(editText.get()?.text.toString())
    }
}
