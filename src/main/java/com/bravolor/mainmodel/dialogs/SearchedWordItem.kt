/*
 * Holds one searched word, its dictionary match and selection state.
 */
package com.bravolor.mainmodel.dialogs

import com.bravolor.mainmodel.helper.DictItem

data class SearchedWordItem(var dictItem: DictItem?, val title: String, var isExist: Boolean, var isSelected: Boolean = false)
