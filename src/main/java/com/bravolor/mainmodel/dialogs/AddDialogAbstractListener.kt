/*
 * Empty bodies for three AddDialogListener callbacks, so subclasses override only what they need;
 * itemExists never invokes its callback.
 */
package com.bravolor.mainmodel.dialogs

import com.bravolor.mainmodel.helper.DictItem

abstract class AddDialogAbstractListener: AddDialogListener {
    override fun itemAdded(dictItem: DictItem) {

    }

    override fun itemExists(dictItem: DictItem, callback: (Boolean) -> Unit) {

    }

    override fun itemRemoved() {

    }
}
