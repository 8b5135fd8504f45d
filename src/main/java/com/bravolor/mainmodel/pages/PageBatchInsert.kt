/*
 * Shows a borderless dialog built from the batch_insert layout, whose only wired control is a
 * close button. The factory stores an int array in the arguments bundle. onCreate reads that array
 * back and opens the database helper. onCreateDialog inflates the view and keeps the close button,
 * and onResume then pops that button in with a scale animation. onClick relies on onCreateDialog
 * having set closeBtn first.
 */
package com.bravolor.mainmodel.pages

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.bravolor.mainmodel.helper.DatabaseHelper
import com.bravolor.mainmodel.others.GetItemsAsysn
import com.bravolor.model.R

class PageBatchInsert : DialogFragment(), View.OnClickListener {


    var db: DatabaseHelper? = null
    var items: IntArray? = null
    var text: String = ""
    private var listener: Listener? = null
    var closeBtn: ImageView? = null

    companion object {
        var KEY_ID = "item_key_id"
        var KEY_ACTION_TYPE = "action_type"

        /**
         * Passing the ids through arguments rather than a constructor lets them survive fragment
         * recreation; a null array is stored as null.
         */
        fun newInstance(
            items: IntArray?
        ): PageBatchInsert {
            val batchInsert = PageBatchInsert()
            val bundle = Bundle()
            bundle.putIntArray(KEY_ID, items)
            batchInsert.arguments = bundle
            return batchInsert
        }
    }

    interface Listener {
        fun onAcceptedEvent()
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    private fun closeDialog() {
        dialog!!.dismiss()
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
    }

    override fun onClick(v: View) {
        // Matches by view id, so any registered view sharing the close button's id also dismisses
        // the dialog.
        if (v.id == closeBtn!!.id) {
            closeDialog()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        db = DatabaseHelper.newInstance(activity, null)
        if (arguments != null) {
            // Reads under the same key newInstance wrote; items stays null if no array was stored
            // there.
            items = requireArguments().getIntArray(KEY_ID)
        }

        object : GetItemsAsysn() {
            override fun doInBackground(vararg params: String): String? {
                return null
            }

            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)
            }
        }.execute("")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val inflater = requireActivity().layoutInflater
        val masterView = inflater.inflate(R.layout.batch_insert, null)
        closeBtn = masterView.findViewById(R.id.close_btn)
        closeBtn!!.setOnClickListener(this)
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(masterView)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation
        // The transparent window background lets the layout's own drawing show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )


        return dialog
    }


    override fun onResume() {
        super.onResume()
        // Grows from zero to full size around the button's centre, at half its own width and
        // height.
        val animation = ScaleAnimation(
            0.0f,
            1.0f,
            0.0f,
            1.0f,
            Animation.RELATIVE_TO_SELF,
            .5f,
            Animation.RELATIVE_TO_SELF,
            .5f
        )
        animation.duration = 200
        // The 400 ms wait plus 200 ms duration means the button settles 600 ms after resume, with
        // the overshoot briefly passing full size.
        animation.startOffset = 400
        animation.setInterpolator(activity, android.R.anim.overshoot_interpolator)
        closeBtn?.startAnimation(animation)
    }


}
