/*
 * Lists the study's resources by title and opens a tapped one's content in ResearchStack's web
 * document activity. The titles come from the activity-shared ResourcesViewModel, and each new
 * list rebuilds the rows.
 */
package com.lorvirix.axon.flask.ui.resources

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.observe
import kotlinx.android.synthetic.main.page_list.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.researchstack.backbone.ui.ViewWebDocumentActivity

/** The Resources tab: the study's resources; a tapped one opens as a document. */
class ResourcesFragment : Fragment() {

    private val viewModel: ResourcesViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.page_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each new list replaces both the adapter and the click listener, so a tapped position
        // always indexes the same list that the rows were built from.
        observe(viewLifecycleOwner, viewModel.resources) { resources ->
            val titles = resources.map { it.stringValueWithPropertyName("c_title").orEmpty() }
            pageList.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, titles)
            pageList.setOnItemClickListener { _, _, position, _ ->
                val content = resources[position].stringValueWithPropertyName("c_content").orEmpty()
                startActivity(ViewWebDocumentActivity.newIntentForContent(requireContext(), titles[position], content))
            }
        }
    }
}
