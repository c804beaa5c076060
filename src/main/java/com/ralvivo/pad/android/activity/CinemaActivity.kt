/*
 * Shows a grid of content in an activity that swaps between two levels of CinemaFragment. The
 * activity starts a level-1 fragment with no content id. Choosing a series there replaces it with
 * a level-2 fragment for that series' id, added to the back stack, so the back button returns to
 * level 1 before leaving the activity. Each fragment asks MeViewModel for the list of its content
 * id and feeds the observed list into a CinemaAdapter laid out as a four-column grid. Choosing a
 * vod (or a series on level 2) opens the detail screen, and choosing a live item returns to
 * HomeActivity with the channel id.
 */
package com.ralvivo.pad.android.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.GridLayoutManager
import app.account.ui.IntentExtras
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralvivo.pad.android.R
import com.ralvivo.pad.android.adapter.CinemaAdapter
import com.ralvivo.pad.android.auth.MeViewModel
import com.ralvivo.pad.android.auth.TVodListData
import decoration.GridSpacingItemDecoration
import databinding.ActivityCinemaBinding
import databinding.FragmentCinemaBinding

class CinemaActivity : BaseActivity() {

    /**
     * Holds one level of the content grid; its level and content id come from the arguments
     * written by newInstance.
     */
    class CinemaFragment : Fragment() {
        private var binding: FragmentCinemaBinding? = null
        /**
         * Guards onResume so the grid setup, the list request and the observer run once per
         * fragment instance, not on every resume.
         */
        private var initialized: Boolean = false
        private val viewModel: MeViewModel = MeViewModel()
        private var level: Int = 1
        private var contentId = ""
        private val adapter = CinemaAdapter()

        /**
         * Reads the item through this fragment's adapter field rather than the listener's
         * parameter; both refer to the same CinemaAdapter.
         */
        private fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            val item = this.adapter.data[position]
            // A series on the first level opens its own list of contents
            if (item.type == "series" && this.level == 1) {
                val fragment = newInstance(2, item.contentId)
                (activity as CinemaActivity).replaceFragment(fragment, true)
                return
            }
            // Reached for every type on level 2 and for non-series types on level 1; any other
            // type is ignored.
            when (item.type) {
                "vod", "series" -> {
                    val intent = Intent(activity, VodDetailsActivity::class.java)
                    intent.putExtra("contentId", item.contentId)
                    // The sort value is sent as a string extra.
                    intent.putExtra("playsort", item.sort.toString())
                    startActivity(intent)
                }

                "live" -> {
                    val intent = Intent(context, HomeActivity::class.java)
                    intent.putExtra(IntentExtras.IS_LIVE, true)
                    intent.putExtra(IntentExtras.CHANNEL_ID, item.contentId)
                    // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
                    // HomeActivity in the task, so that instance comes back to the front.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                }

                else -> {}
            }
        }

        private fun onListChanged(list: List<TVodListData.Content>?) {
            adapter.setList(list)
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // The binding outlives the view, so a fragment coming back from the back stack reuses
            // its first view instead of inflating a new one. It is inflated with no parent, so the
            // container's layout params are not applied.
            if (binding == null) {
                binding = DataBindingUtil.inflate(inflater, R.layout.fragment_cinema, null, false)
            }
            // When an argument is absent the defaults are level 1 and an empty id;
            // requireArguments throws if the fragment has no bundle.
            level = requireArguments().getInt("level", 1)
            contentId = requireArguments().getString("content", "")
            return binding?.root
        }

        override fun onResume() {
            super.onResume()
            if (!initialized) {
                // Adding the decoration only inside the once-only block keeps the spacing from
                // stacking on later resumes.
                binding?.recyclerView?.addItemDecoration(GridSpacingItemDecoration(60, true))
                binding?.recyclerView?.layoutManager = GridLayoutManager(context, 4)
                binding?.recyclerView?.adapter = adapter
                // The level is passed on so each row's binding can vary by level.
                adapter.setLevel(level)
                adapter.setOnItemClickListener { adapter, view, position ->
                    onItemClick(adapter, view, position)
                }
                // The observer is tied to the fragment's own lifecycle rather than to its view.
                viewModel.getTVodList(contentId)
                viewModel.tvodList.observe(this) {
                    onListChanged(it)
                }
                initialized = true
            }
        }

        companion object {
            /**
             * contentId defaults to empty, which is what the level-1 fragment from onCreate gets.
             */
            fun newInstance(level: Int, contentId: String = ""): CinemaFragment {
                val fragment = CinemaFragment()
                val bundle = Bundle()
                bundle.putInt("level", level)
                bundle.putString("content", contentId)
                fragment.setArguments(bundle)
                return fragment
            }
        }
    }

    private lateinit var binding: ActivityCinemaBinding

    override fun getLayoutId(): Int {
        return R.layout.activity_cinema
    }

    override fun onClick(view: View) {

    }

    private fun onBackClick(view: View) {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set through data binding so the back button can be reached on the binding.
        binding = DataBindingUtil.setContentView(this, this.getLayoutId())
        binding.backButton.setOnClickListener {
            onBackClick(it)
        }
        val fragment = CinemaFragment.newInstance(1)
        // This fragment is not added to the back stack, so there is nothing to pop while level 1
        // is showing.
        replaceFragment(fragment, false)
    }

    override fun onBackPressed() {
        // Pops the latest level-2 fragment if there is one; only an empty back stack falls through
        // to the default behaviour.
        if (supportFragmentManager.popBackStackImmediate()) {

        } else {
            super.onBackPressed()
        }
    }

    override fun initViews() {
    }

    override fun initData() {
    }

    override fun initListeners() {
    }

    private fun replaceFragment(fragment: Fragment, addToBackStack: Boolean) {
        // Each fragment is tagged with its class name, so both levels share one tag inside
        // fragmentLayout.
        val transaction: FragmentTransaction =
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentLayout, fragment, fragment.javaClass.getName())
                .setReorderingAllowed(true)

        if (addToBackStack) {
            transaction.addToBackStack(null)
        }

        transaction.commit()
    }
}
