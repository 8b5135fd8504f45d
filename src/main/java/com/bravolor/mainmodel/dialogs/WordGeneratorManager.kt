package com.bravolor.mainmodel.dialogs

/**
 * Steps through the words of the chosen sources (DatabaseHelper.generateId).
 */
class WordGeneratorManager {
    /** Which word comes after the current one: the next, the previous or any other at random. */
    enum class ACTION_TYPE {
        TYPE_NEXT, TYPE_PREVIOUS, TYPE_RANDOM
    }
}
