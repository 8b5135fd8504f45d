package com.bravolor.mainmodel.dialogs

import com.bravolor.mainmodel.helper.DictItem

/**
 * Callbacks of the add-word dialog: a word was added, the word already exists (the callback
 * answers whether to go on), or the word was removed.
 */
interface AddDialogListener {
    fun itemAdded(dictItem: DictItem)

    fun itemExists(dictItem: DictItem, callback: (Boolean) -> Unit)

    fun itemRemoved()
}
