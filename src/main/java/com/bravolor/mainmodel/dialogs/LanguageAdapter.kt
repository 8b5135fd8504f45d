/*
 * Shows one row per searched word in a RecyclerView list. Each row is marked found or missing, and
 * the parent supplies a click callback. `onBindViewHolder` picks the row layout from `isExist` and
 * the two settings read from `Configuration` at construction. It also keeps each item's
 * `isSelected` in sync with its checkbox, so selections survive view recycling. `updateData` swaps
 * in a new list and redraws every row.
 */
package com.bravolor.mainmodel.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bravolor.mainmodel.helper.Configuration
import com.bravolor.model.R

import timber.log.Timber

class LanguageAdapter(
    val context: Context,
    private var items: MutableList<SearchedWordItem>,
    private val onClicked: (SearchedWordItem) -> Unit,
) : RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {

    /**
     * Read once when the adapter is built, so a later change to the setting only takes effect in a
     * new adapter.
     */
    private var isSupportAddingWords = Configuration.isSupportAddWord(context)
    private val isSupportTwoLanguage = Configuration.isTwoLanguageSupport(context)

    /**
     * Looks up the row's child views once per inflated row, so rebinding a recycled row does no
     * further `findViewById` calls.
     */
    inner class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
        val description: TextView = itemView.findViewById(R.id.description)
        val addButton: Button = itemView.findViewById(R.id.add_button)
        val foundLayout: View = itemView.findViewById(R.id.found_layout)
        val foundIcon: View = itemView.findViewById(R.id.found_icon)
        val notFoundIcon: View = itemView.findViewById(R.id.not_found_icon)
        val checkbox: CheckBox = itemView.findViewById(R.id.checkbox)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        val item = items[position]
        Timber.v("bulk: onBindViewHolder: {item: ${item.title}, exist: ${item.isExist}}")

        holder.title.text = item.title
        if (item.isExist) {

            // Only logs. `getBody` is called only when `body` is non-null, and the result never
            // reaches `holder.description`.
            item.dictItem.let {itm ->
                Timber.v("bulk: onBindViewHolder: description: ${itm?.body?.let { itm.getBody(context) }}")

            }

            holder.addButton.visibility = View.GONE
            holder.foundLayout.visibility = View.VISIBLE
            holder.foundIcon.visibility = View.VISIBLE
            // `INVISIBLE` keeps the checkbox's space in the row, while the add button above is
            // `GONE` and gives up its space.
            holder.checkbox.visibility = View.INVISIBLE
        } else {
            // the add button is only shown when adding words is supported
            holder.addButton.visibility = if (isSupportAddingWords) View.VISIBLE else View.GONE
            holder.foundLayout.visibility = View.GONE
            holder.foundIcon.visibility = View.INVISIBLE
            // The checkbox follows the add button: visible when adding is supported, `GONE`
            // otherwise.
            holder.checkbox.visibility = holder.addButton.visibility
        }
        // This is set on every bind because views are recycled. Without it, a reused row would
        // keep the previous item's tick.
        holder.checkbox.isChecked = item.isSelected

        // The listener captures this bind's `item`, so a recycled row fires for its current item
        // only after it is rebound.
        holder.itemView.setOnClickListener {
            onClicked(item)
        }

        holder.addButton.setOnClickListener {
            onClicked(item)
        }

        // The box marks a missing word for the Add selected button.
        holder.checkbox.setOnClickListener {
            item.isSelected = holder.checkbox.isChecked
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.bulk_search_item, parent, false)
        return LanguageViewHolder(view)
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list appear
     * on the next bind.
     */
    fun updateData(newItems: MutableList<SearchedWordItem>) {
        Timber.v("bulk: updateData: {${newItems.size}}")

        items = newItems
        // Redraws every row with no item-level diffing, since the whole list may have changed.
        notifyDataSetChanged()
    }
}
