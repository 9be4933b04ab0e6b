package com.lorvirix.axon.flask.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Observes [liveData] for the lifetime of this owner; null values are skipped.
 */
@JvmName("observeOwn")
fun <T> LifecycleOwner.observe(liveData: LiveData<T>, body: (T) -> Unit) =
    observe(this, liveData, body)

fun <T> observe(owner: LifecycleOwner, liveData: LiveData<T>, body: (T) -> Unit) {
    liveData.observe(owner, Observer { value ->
        if (value != null) {
            body(value)
        }
    })
}

/**
 * Calls [block] with the whole text after every change.
 */
fun EditText.afterTextChanged(block: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            block(s?.toString().orEmpty())
        }
    })
}
