/*
 * Looks up a batch of search texts in the local dictionary and lists each one as found or missing.
 * newInstance puts the texts in the arguments, onCreate reads them and opens the database, and
 * onCreateView runs the lookups on an IO thread before building the list on the main thread. The
 * shared searchedWordItems list is filled by that coroutine, shown by the adapter, and updated
 * when a word_added action arrives. Tapping a found word shows its description through
 * componentBox; tapping a missing one asks componentBox to add it, but only when adding is
 * supported.
 */
package com.bravolor.mainmodel.dialogs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravolor.mainmodel.fb.AnalyticHelper
import com.bravolor.mainmodel.helper.Configuration
import com.bravolor.mainmodel.helper.DatabaseHelper
import com.bravolor.mainmodel.helper.DictItem
import com.bravolor.mainmodel.helper.FragmentConnection
import com.bravolor.model.databinding.BulkSearchManagerBinding
import com.google.android.material.divider.MaterialDividerItemDecoration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class BulkSearchManager: FragmentConnection(), View.OnClickListener {

    private lateinit var binding: BulkSearchManagerBinding

    lateinit var searchTextList: List<String>
    lateinit var adapter: LanguageAdapter
    /**
     * Holds one entry per search text, in input order; the adapter shows this same list, so
     * changes here appear after a notify call.
     */
    val searchedWordItems = mutableListOf<SearchedWordItem>()

    lateinit var db: DatabaseHelper
    /**
     * Read once in onAttach and decides whether tapping a missing word offers to add it.
     */
    private var isSupportAddingWords: Boolean = false
    override fun getFragmentId(): Int {
        return 1005
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        AnalyticHelper.logEvent(
            AnalyticHelper.CATEGORY.EDIT,
            AnalyticHelper.ACTION.SHOWED,
            context,
        )

        // können wir hinzufügen?
        isSupportAddingWords = Configuration.isSupportAddWord(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // searchTextList is assigned only when arguments exist, so the fragment must be created
        // through newInstance before onCreateView reads it.
        arguments?.let {
            searchTextList = it.getStringArrayList(KEY_SEARCH_TEXT) ?: listOf()
        }

        db = DatabaseHelper.newInstance(activity, null)

        AnalyticHelper.logEvent(
            AnalyticHelper.CATEGORY.EDIT_MANAGER,
            AnalyticHelper.ACTION.LAUNCH,
            context,
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val original = activity?.layoutInflater ?: LayoutInflater.from(context)
        binding = BulkSearchManagerBinding.inflate(original)

        val view = binding.root

        binding.addSelectedButton.setOnClickListener(this)
        binding.closeButton.setOnClickListener {
            dismiss()
        }

        binding.close2Button.setOnClickListener {
            dismiss()
        }

        Timber.v("bulk: onCreateDialog: {${searchTextList.size}} ${searchTextList.joinToString(", ")}")
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                searchTextList.forEach { text ->
                    var item = db.getItem(text, false, false)
                    item = db.getItem(item?.id ?: 0, false, false)
                    Timber.v("bulk: item: $text ${item?.title}")
                    // Each text adds exactly one entry, so two equal texts give two separate
                    // entries.
                    if(item != null) {
                        searchedWordItems.add(SearchedWordItem(item, text, isExist = true))
                    } else {
                        searchedWordItems.add(SearchedWordItem(null, text, isExist = false))
                    }
                }
            }

            // Once withContext returns, this code runs back on lifecycleScope's main dispatcher,
            // where touching views is allowed.
            Timber.v("bulk: onCreateDialog: searchedWordItems: ${searchedWordItems.size}")
            // adapter stays unassigned until every lookup has finished, so code that reads it must
            // run after this point.
            adapter = LanguageAdapter(requireContext(), searchedWordItems, ::onWordClicked)

            // Use a linear layout manager
            val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(
                requireContext()
            )

            val mdividerItemDecoration = MaterialDividerItemDecoration(
                binding.recyclerView.context,
                (mLayoutManager as LinearLayoutManager).orientation
            )

            binding.recyclerView.apply {
                layoutManager = mLayoutManager

                addItemDecoration(mdividerItemDecoration)

                // specify an viewAdapter
                adapter = this@BulkSearchManager.adapter
            }
        }

        return view
    }

    private fun close() {
    }

    private fun addSelectedItems() {
        // Only selected words that are not yet in the dictionary are sent through onWordClicked,
        // so nothing is added when adding is not supported.
        searchedWordItems.filter { it.isSelected && !it.isExist }.forEach(::onWordClicked)
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            binding.addSelectedButton.id -> {
                addSelectedItems()
            }
            binding.closeButton.id -> {
                dismiss()
            }
        }
    }

    /**
     * On word_added, the first item with exactly the same title is marked as existing and gets a
     * DictItem with only its id and title; the id must be an Int, or the action is ignored.
     */
    override fun onReceiveManualAction(actionType: String?, data: Map<String, Any>?) {

        if(actionType == "word_added") {
            val title = data?.get("title") as? String
            val id = data?.get("id") as? Int

            if(title != null && id != null) {
                val itemToUpdate = searchedWordItems.firstOrNull {
                    it.title == title
                }
                if(itemToUpdate != null) {
                    itemToUpdate.isExist = true
                    val dictItem = DictItem()
                    dictItem.id = id
                    dictItem.title = title
                    itemToUpdate.dictItem = dictItem
                    adapter.notifyDataSetChanged()
                }
            }

        }
    }

    /**
     * An existing word opens its description by id; a missing word starts an add with its title,
     * an empty string and 0; any other case does nothing.
     */
    fun onWordClicked(item: SearchedWordItem) {
        if(item.isExist) {
            item.dictItem?.id?.let {
                componentBox.showDescription(it)
            }
        } else {
            if(isSupportAddingWords) {
                componentBox.addWord(item.title, "", 0)
            }
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putStringArrayList(KEY_SEARCH_TEXT, searchTextList as ArrayList<String>)

    }

    private fun dismiss() {
        // The fragment is removed through componentBox rather than dismissed on its own.
        componentBox.dismissFrameLayoutDialog(this)
    }

    override fun onBackPressed() = run { dismiss(); false }

    companion object {
        const val KEY_SEARCH_TEXT = "key_search_text"

        /**
         * The list is copied into an ArrayList because a Bundle stores string lists only in that
         * form.
         */
        fun newInstance(wordList: List<String>): BulkSearchManager {
            val dialog = BulkSearchManager()
            val bundle = Bundle()
            bundle.putStringArrayList(KEY_SEARCH_TEXT, ArrayList(wordList))
            dialog.arguments = bundle

            return dialog
        }
    }
}
