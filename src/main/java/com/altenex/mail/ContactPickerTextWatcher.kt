/*
 * Re-filters the contact picker as the user types: each edit of the search box passes the current
 * query, together with all the picker state this watcher holds, to
 * ComposeScreen.renderContactChoices.
 */
package com.altenex.mail

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * 搜索框内容变化时，按输入的关键字重新渲染联系人列表。
 */
internal class ContactPickerTextWatcher(
    private val search: EditText,
    private val rows: LinearLayout,
    private val choices: List<ComposeScreen.ContactChoice>,
    private val caption: TextView,
    private val screen: ComposeScreen,
    private val existing: Set<String>,
    private val selected: LinkedHashSet<String>,
    private val dialog: Ref.ObjectRef<AlertDialog?>,
) : TextWatcher {
    /**
     * The before and after hooks do nothing, because only the changed text is needed.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable?) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A null sequence is passed on as an empty query string.
        ComposeScreen.renderContactChoices(
            search, rows, choices, caption, screen, existing, selected, dialog, s?.toString().orEmpty()
        )
    }
}
