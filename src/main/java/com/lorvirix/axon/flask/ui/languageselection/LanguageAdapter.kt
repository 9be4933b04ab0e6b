package com.lorvirix.axon.flask.ui.languageselection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.toLocale

class LanguageAdapter(
    private val languages: List<String>,
    private val currentLocaleSelected: String?,
    private val localeChangeListener: (String) -> Unit
) : RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {

    /**
     * selectedPosition is the row last tapped. -1 means not yet.
     */
    private var selectedPosition = -1
    private var initialPosition = -1

    override fun getItemCount(): Int {
        return languages.size
    }

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        holder.bind(languages[position], localeChangeListener, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.language_item_row, parent, false)
        return LanguageViewHolder(view)
    }

    inner class LanguageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val languageInDefaultLocaleView: TextView =
            view.findViewById(R.id.languageInDefaultLocale)
        private val languageView: TextView = view.findViewById(R.id.language)
        private val checkmarkView: ImageView = view.findViewById(R.id.checkmark)

        fun bind(
            languageCode: String,
            changeListener: (String) -> Unit,
            position: Int
        ) {
            val locale = languageCode.toLocale()

            languageInDefaultLocaleView.text =
                locale.displayName.capitalize()
            languageView.text =
                locale.getDisplayName(locale).capitalize()

            // The current locale is checked until a row is tapped
            initialPosition = if (currentLocaleSelected != null
                && languageCode == currentLocaleSelected
                && selectedPosition == -1
            ) {
                position
            } else {
                -1
            }

            // The checkmark shows on the tapped row and, before any tap, on the current-locale
            // row. Every other row hides it.
            checkmarkView.visibility =
                if (position != selectedPosition && initialPosition == -1) View.GONE else View.VISIBLE

            // notifyDataSetChanged rebinds every row. Once a row is tapped the current-locale row
            // gets initialPosition -1, so only the tapped row stays checked.
            itemView.setOnClickListener {
                // adapterPosition is read at tap time because this holder may since have been
                // rebound to another row.
                selectedPosition = adapterPosition
                changeListener(languageCode)
                notifyDataSetChanged()
            }
        }
    }
}
