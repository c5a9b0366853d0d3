/*
 * Shows a fixed list of catalog reviews, one item_review row each, with the rating as a star count
 * and the review text beneath it.
 */
package cyou.alrira.alrira.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cyou.alrira.alrira.R
import cyou.alrira.alrira.models.CatalogAPI

class ReviewAdapter(private val reviewList: List<CatalogAPI.Review>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        // The cast relies on onCreateViewHolder having created a BasicViewHolder.
        val holder = holder as BasicViewHolder
        val review = reviewList[position]

        Log.d("ReviewAdapter", "$review")

        val reviewRating: TextView? = holder.itemView.findViewById(R.id.rating)
        val reviewContent: TextView? = holder.itemView.findViewById(R.id.content)

        if (reviewRating != null) {
            // For a fractional rating, toInt drops the fraction, so 4.7 would show as 4★.
            reviewRating.text = "${review.rating.toInt()}★"
        }

        if (reviewContent != null) {
            reviewContent.text = review.review
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return BasicViewHolder(
            inflater.inflate(R.layout.item_review, parent, false),
        )
    }

    override fun getItemCount(): Int {
        return reviewList.size
    }
}
